/*
 * Uses the same near-end check as the category collector, but the load request carries an empty
 * category name and true.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

class LatestLoadMoreCollector(
    private val hState: LazyListState,
    private val onLoadMoreCategory: (String, Boolean) -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The threshold is totalItemsCount minus five.
        if (value >= hState.layoutInfo.totalItemsCount - 5) onLoadMoreCategory(
            "",
            true
        ) // Load more when near the end
    }
}
