/*
 * Watches a list's layout and hands each new last-visible index to a CategoryLoadMoreCollector,
 * which decides whether to load more of the given category.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

suspend fun collectCategoryLoadMore(
    hState: LazyListState,
    onLoadMoreCategory: (String, Boolean) -> Unit,
    category: String
) {
    // Null from an empty layout is dropped and repeated indices are skipped, so the collector sees
    // each change once.
    snapshotFlow { hState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
        .filterNotNull()
        .distinctUntilChanged()
        .collect(
            CategoryLoadMoreCollector(
                hState,
                onLoadMoreCategory,
                category
            )
        )
}
