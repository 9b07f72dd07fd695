// Stand-in for androidx.tv.material3 (androidx.tv:tv-material is not served by the registry):
// a stroke plus the shape it is drawn in, drawn by Card with compose foundation's Modifier.border.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Shape

/**
 * Holds no inset, which the library's Border also takes.
 */
class Border(
    val border: BorderStroke,
    val shape: Shape
)
