// Stand-in for androidx.tv.material3 (androidx.tv:tv-material is not served by the registry):
// hands on to androidx.compose.material3.MaterialTheme.
package androidx.tv.material3

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Holds only typography, from compose material3; the library's object also has colorScheme and
 * shapes.
 */
object MaterialTheme {
    val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = androidx.compose.material3.MaterialTheme.typography
}
