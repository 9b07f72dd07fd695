/*
 * Signals failure by calling the callback with null instead of a map.
 */
package com.example.hongtv.viewmodel

private suspend fun MainViewModel.reportSocoStreamsFailureNested(
    onResult: (Map<String, String>?) -> Unit
) {
    onResult(null)
}
