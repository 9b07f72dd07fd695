/*
 * Reports a failed Soco stream fetch by handing null to the callback.
 */
package com.example.hongtv.viewmodel

private suspend fun MainViewModel.reportSocoStreamsFailure(
    onResult: (Map<String, String>?) -> Unit
) {
    onResult(null)
}
