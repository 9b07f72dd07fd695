/*
 * Renders one TV channel as a fixed-size, clickable card for remote-control focus navigation. The
 * channel logo fills the card, and the channel name sits in a translucent strip along the bottom
 * edge. Focus enlarges the card and draws a yellow outline, and a click calls the caller's onClick
 * directly.
 */
package com.example.hongtv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.hongtv.model.TvChannel

@Composable
fun TvItem(
    channel: TvChannel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes first, with 4 dp padding and the fixed 180 by 110 dp size
    // chained after it. A focusedScale of 1.1 grows the card to about 198 by 121 dp when focused.
    // The border reuses the 12 dp corner radius so the yellow outline follows the card's corners.
    Card(
        onClick = onClick,
        modifier = modifier
            .padding(4.dp)
            .width(180.dp)
            .height(110.dp),
        shape = CardDefaults.shape(RoundedCornerShape(12.dp)),
        colors = CardDefaults.colors(
            containerColor = Color.Black,
            contentColor = Color.White
        ),
        scale = CardDefaults.scale(focusedScale = 1.1f),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(3.dp, Color.Yellow),
                shape = RoundedCornerShape(12.dp)
            )
        )
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // ImageRequest.Builder needs a Context, so it is read here inside the composition.
            val context = LocalContext.current
            // This request is rebuilt on every recomposition, and channel.logo is passed to it
            // unchanged as the data. Crossfade fades the logo in once it has loaded.
            val imageRequest = ImageRequest.Builder(context)
                .data(channel.logo)
                .crossfade(true)
                .build()
            // ContentScale.Fit keeps the whole logo visible inside the 4 dp inset. The description
            // is null because the name text labels the card.
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit
            )

            // Bỏ vừa tên
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 0.dp, vertical = 2.dp)
            ) {
                // One line with no wrapping and an ellipsis keeps the strip's height the same for
                // long names, so it never covers more of the logo.
                Text(
                    text = channel.name,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}
