/*
 * Calls onLoadMoreSearch whenever a reported last-visible index lies within five items of the
 * list's end.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

class SearchLoadMoreCollector(
    private val hState: LazyListState,
    private val onLoadMoreSearch: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 12 items, indices 7 and up trigger a load.
        if (value >= hState.layoutInfo.totalItemsCount - 5) onLoadMoreSearch() // Load more search when near the end
    }
}
