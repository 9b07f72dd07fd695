/*
 * Invoking this class reports an empty film detail by passing null to the callback.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.model.FilmDetail
import kotlinx.coroutines.CoroutineScope

internal class FilmDetailEmptyResult(
   private val onResult: (FilmDetail?) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Every call delivers null, whatever scope is given.
        onResult(null)
    }
}
