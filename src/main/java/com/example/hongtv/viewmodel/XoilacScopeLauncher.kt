/*
 * Launches a XoilacSportWorker for each of the same seven sports on the IO dispatcher. Unlike
 * XoilacLauncher, it tracks no success flag.
 */
package com.example.hongtv.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class XoilacScopeLauncher(private val base: String, private val viewModel: MainViewModel) {
    fun run(scope: CoroutineScope) {
        listOf("all", "football", "basketball", "tennis", "volleyball", "badminton", "esports").forEach { sport ->
            scope.launch(Dispatchers.IO) { XoilacSportWorker(base, sport, viewModel).run() }
        }
    }
}
