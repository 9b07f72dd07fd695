/*
 * Tracks a list's last visible row and passes each distinct index to SearchLoadMoreCollector,
 * which decides when to load more search results.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

suspend fun collectSearchLoadMore(
    hState: LazyListState,
    onLoadMoreSearch: () -> Unit
) {
    // Empty layouts give null, which is filtered out.
    snapshotFlow { hState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
        .filterNotNull()
        .distinctUntilChanged()
        .collect(SearchLoadMoreCollector(hState, onLoadMoreSearch))
}
