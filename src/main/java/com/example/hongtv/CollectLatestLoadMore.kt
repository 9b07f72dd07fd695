/*
 * Runs the same scroll watch as for categories but feeds a LatestLoadMoreCollector, which needs no
 * category name.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

suspend fun collectLatestLoadMore(
    hState: LazyListState,
    onLoadMoreCategory: (String, Boolean) -> Unit
) {
    // Collection suspends until the calling coroutine is cancelled, because snapshotFlow never
    // completes on its own.
    snapshotFlow { hState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
        .filterNotNull()
        .distinctUntilChanged()
        .collect(
            LatestLoadMoreCollector(
                hState,
                onLoadMoreCategory
            )
        )
}
