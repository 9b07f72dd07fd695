/*
 * Requests another page for one category whenever a reported last-visible index comes near the end
 * of its list, passing false as the flag.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

class CategoryLoadMoreCollector(
    private val hState: LazyListState,
    private val onLoadMoreCategory: (String, Boolean) -> Unit,
    private val category: String
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: with 20 items, indices 15 and above trigger the call.
        if (value >= hState.layoutInfo.totalItemsCount - 5) onLoadMoreCategory(
            category,
            false
        ) // Load more when near the end
    }
}
