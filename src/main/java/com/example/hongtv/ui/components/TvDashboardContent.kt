/*
 * Renders TV channel groups as a vertical list of headers, each followed by a horizontal row of
 * channel tiles, and restores focus and scroll position to a remembered channel. Groups are
 * ordered once per channel map, and every group adds exactly two column items, which the index
 * math depends on. A launched effect finds the focused channel, scrolls the column and then that
 * group's row, and after a pause requests focus through the restore requester, falling back to the
 * first-item requester. Row scroll states are shared between composition, which creates them, and
 * the effect, which reads them.
 */
package com.example.hongtv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.hongtv.model.TvChannel
import kotlinx.coroutines.delay

@Composable
fun TvDashboardContent(
    tvChannels: Map<String, List<TvChannel>>,
    lazyListState: LazyListState,
    focusRequester: FocusRequester,
    restoreFocusRequester: FocusRequester,
    focusedChannel: TvChannel?,
    focusedGroup: String?,
    onChannelFocus: (TvChannel, String) -> Unit,
    onChannelClick: (TvChannel, String) -> Unit,
    canRequestFocus: Boolean = true
) {
    // Groups named in priorityOrder come first in list order, and the rest follow alphabetically;
    // for groups {"Zeta", "VTV", "Alpha"} the result is VTV, Alpha, Zeta. toMap keeps this order.
    val sortedTvChannels = remember(tvChannels) {
        val priorityOrder = listOf("Vừa xem", "VTV", "THỂ THAO", "THỂ THAO QUỐC TẾ", "PHIM TRUYỆN", "TIN TỨC", "THIẾU NHI", "KHÁM PHÁ", "SCTV", "HTV", "HTVC", "TRUNG QUỐC", "HÀN QUỐC", "QUỐC TẾ", "THVL", "ĐỊA PHƯƠNG", "ÂM NHẠC", "RADIO")
        tvChannels.toList().sortedWith { a, b ->
            val idxA = priorityOrder.indexOf(a.first)
            val idxB = priorityOrder.indexOf(b.first)
            when {
                idxA != -1 && idxB != -1 -> idxA.compareTo(idxB)
                // Only a is listed, so a sorts before any unlisted group.
                idxA != -1 -> -1
                idxB != -1 -> 1
                else -> a.first.compareTo(b.first)
            }
        }.toMap()
    }

    // Limits the scroll to the focused channel to once each time focus is enabled; the
    // LaunchedEffect(canRequestFocus) below re-arms it.
    var shouldScroll by remember { mutableStateOf(true) }
    // A plain map, not observable state, filled as each row composes, so the effect can only
    // scroll rows that have already been composed.
    val groupListStates = remember { mutableMapOf<String, LazyListState>() }

    LaunchedEffect(canRequestFocus) {
        if (canRequestFocus) shouldScroll = true
    }

    // Restarts only when the map or canRequestFocus changes; focusedChannel and focusedGroup are
    // read as they were when the effect launched.
    LaunchedEffect(tvChannels, canRequestFocus) {
        if (tvChannels.isNotEmpty() && canRequestFocus) {
            if (focusedChannel != null && shouldScroll) {
                var targetLazyIndex = -1
                var targetGroupName = ""
                var targetInnerIndex = -1
                
                // Each group takes two items in the column: a header and a row
                var currentIdx = 0
                // The first pass matches by name and url within focusedGroup, or in any group if
                // it is null. A match in the fourth group gives index 6, which is that group's
                // header, so the header scrolls into view above the row.
                for ((group, streams) in sortedTvChannels) {
                    val groupMatch = focusedGroup == null || group == focusedGroup
                    val streamIdx = streams.indexOfFirst { it.name == focusedChannel.name && it.url == focusedChannel.url }
                    if (streamIdx != -1 && groupMatch) {
                        targetLazyIndex = currentIdx
                        targetGroupName = group
                        targetInnerIndex = streamIdx
                        break
                    }
                    currentIdx += 2
                }
                
                // The second pass ignores the group, for when focusedGroup no longer holds the
                // channel.
                if (targetLazyIndex == -1) {
                    currentIdx = 0
                    for ((group, streams) in sortedTvChannels) {
                        val streamIdx = streams.indexOfFirst { it.name == focusedChannel.name && it.url == focusedChannel.url }
                        if (streamIdx != -1) {
                            targetLazyIndex = currentIdx
                            targetGroupName = group
                            targetInnerIndex = streamIdx
                            break
                        }
                        currentIdx += 2
                    }
                }

                if (targetLazyIndex != -1) {
                    try {
                        lazyListState.scrollToItem(targetLazyIndex)
                        // Gives the row item time to compose and register its LazyListState; if it
                        // is still missing, the safe call skips the inner scroll.
                        delay(100)
                        groupListStates[targetGroupName]?.scrollToItem(targetInnerIndex)
                    } catch (e: Exception) {}
                }
                shouldScroll = false
            }
            // Waits before requesting focus, including when no channel is remembered.
            delay(500)

            try {
                // If the restore requester reports failure, focus goes to the first-item
                // requester; a throw from an unattached requester falls through to the same
                // fallback.
                if (!restoreFocusRequester.requestFocus()) focusRequester.requestFocus()
            } catch (e: Exception) {
                try { focusRequester.requestFocus() } catch (ex: Exception) {}
            }
            // With no remembered channel, scrolling stays off until canRequestFocus turns true
            // again.
            if (focusedChannel == null) shouldScroll = false
        }
    }

    LazyColumn(
        state = lazyListState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 48.dp, end = 48.dp, top = 24.dp, bottom = 32.dp)
    ) {
        // Emits the header then the row, in the two-per-group layout the scroll index assumes.
        sortedTvChannels.forEach { (groupName, streams) ->
            item(key = "tv_header_$groupName") {
                Text(
                    text = groupName.uppercase(),
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.Yellow,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                    modifier = Modifier.padding(top = 24.dp, bottom = 8.dp)
                )
            }
            item(key = "tv_row_$groupName") {
                // getOrPut reuses the same state per group name, so a row's scroll position
                // survives recomposition and the effect can reach it.
                val horizontalState = groupListStates.getOrPut(groupName) { LazyListState() }
                LazyRow(
                    state = horizontalState,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    items(streams.size, key = { i -> "${groupName}_${streams[i].name}_${streams[i].url}" }) { i ->
                        val tv = streams[i]
                        // Marks the tile that matches the remembered channel, using the same group
                        // rule as the first pass; with no remembered channel, it marks the first
                        // tile of the first group.
                        val isRestoration = remember(focusedChannel, focusedGroup, tv, groupName) {
                            if (focusedChannel != null) {
                                val groupMatch = focusedGroup == null || groupName == focusedGroup
                                groupMatch && tv.name == focusedChannel.name && tv.url == focusedChannel.url
                            } else {
                                groupName == sortedTvChannels.keys.firstOrNull() && i == 0
                            }
                        }
                        TvItem(
                            channel = tv,
                            modifier = (if (i == 0) Modifier.focusProperties { left = FocusRequester.Cancel } else Modifier)
                                .onFocusChanged { f -> if (f.isFocused) onChannelFocus(tv, groupName) }
                                .then(if (isRestoration) Modifier.focusRequester(restoreFocusRequester) else Modifier)
                                .then(if (groupName == sortedTvChannels.keys.firstOrNull() && i == 0 && focusedChannel == null) Modifier.focusRequester(focusRequester) else Modifier),
                            onClick = { onChannelClick(tv, groupName) }
                        )
                    }
                }
            }
        }
        // An empty keyed item after the last row, so it does not shift any group's index.
        item(key = "tv_spacer_bottom") {}
    }
}
