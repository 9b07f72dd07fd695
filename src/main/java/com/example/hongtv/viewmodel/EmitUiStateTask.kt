/*
 * Replaces the view model's UI state with a Success that holds the processed match list.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.Match

internal class EmitUiStateTask(
    private val model: MainViewModel,
    private val processedMatches: List<Match>
) {
    fun publish() {
        model._uiState.value = MainViewModel.UiState.Success(processedMatches)
    }
}
