// Stand-in for androidx.tv.material3 (androidx.tv:tv-material is not served by the registry):
// a focusable, clickable card built on compose foundation, with colors taken from
// androidx.compose.material3. When focused it is scaled by CardScale.focusedScale, drawn with
// CardColors.focusedContainerColor and outlined with CardBorder.focusedBorder.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

class CardShape(val shape: Shape)

class CardColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color
)

class CardScale(val focusedScale: Float)

class CardBorder(val focusedBorder: Border?)

object CardDefaults {
    /**
     * Takes one shape for every state, where the library's CardDefaults.shape also takes focused
     * and pressed shapes.
     */
    fun shape(shape: Shape = RoundedCornerShape(8.dp)): CardShape = CardShape(shape)

    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = contentColorFor(containerColor),
        focusedContainerColor: Color = containerColor
    ): CardColors = CardColors(containerColor, contentColor, focusedContainerColor)

    fun scale(focusedScale: Float = 1.1f): CardScale = CardScale(focusedScale)

    fun border(focusedBorder: Border? = null): CardBorder = CardBorder(focusedBorder)
}

/**
 * Shows focus only: unlike the library's Card, it has no pressed scale, colour or shape, no glow,
 * and no onLongClick or interactionSource parameter.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    content: @Composable ColumnScope.() -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val cardScale = if (focused) scale.focusedScale else 1f
    val focusedBorder = border.focusedBorder
    Column(
        modifier = modifier
            // Drawing-only scale around the centre; layout size is unchanged.
            .graphicsLayer {
                scaleX = cardScale
                scaleY = cardScale
            }
            // Drawn over the content, since border draws after what it wraps.
            .then(
                if (focused && focusedBorder != null) {
                    Modifier.border(focusedBorder.border, focusedBorder.shape)
                } else {
                    Modifier
                }
            )
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor)
            // Sees the focus target of clickable below, which is what D-pad focus lands on.
            .onFocusChanged { focused = it.isFocused }
            // Focusable, and clicked by tap or by Enter / D-pad centre while focused.
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        // Content colour stays the same when focused, where the library's CardColors also holds
        // focused and pressed content colours.
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
            content()
        }
    }
}
