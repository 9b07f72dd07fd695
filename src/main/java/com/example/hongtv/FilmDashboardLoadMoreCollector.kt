/*
 * Calls onLoadMore once the last visible index is within two items of the vertical list's end, but
 * only while the film state is Success.
 */
package com.example.hongtv

import androidx.compose.foundation.lazy.LazyListState

import com.example.hongtv.viewmodel.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

class FilmDashboardLoadMoreCollector(
    private val state: MainViewModel.FilmUiState,
    private val verticalLazyListState: LazyListState,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The state is fixed at construction, so a new state needs a new collector; with 10 items,
        // index 8 qualifies.
        if (state is MainViewModel.FilmUiState.Success &&
            value >= verticalLazyListState.layoutInfo.totalItemsCount - 2
        ) onLoadMore()
    }
}
