/*
 * Launches a XoilacFetchTask for each sport in a fixed list of seven, each on the IO dispatcher.
 * All of them share one success flag, which becomes true if any sport yields matches, and no Jobs
 * are returned.
 */
package com.example.hongtv.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class XoilacLauncher(private val base: String, private val viewModel: MainViewModel, private val xoilacSuccess: kotlin.jvm.internal.Ref.BooleanRef) {
    fun run(scope: CoroutineScope) {
        listOf("all", "football", "basketball", "tennis", "volleyball", "badminton", "esports").forEach { sport ->
            scope.launch(Dispatchers.IO) { XoilacFetchTask(base, sport, viewModel, xoilacSuccess).run() }
        }
    }
}
