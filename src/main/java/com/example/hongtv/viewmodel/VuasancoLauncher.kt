/*
 * Starts the Vuasanco fetch as a coroutine on the IO dispatcher in the caller's scope and returns
 * its Job, so the caller can wait for it or cancel it.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.network.SourceConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VuasancoLauncher(private val cur: kotlin.jvm.internal.Ref.ObjectRef<SourceConfig>, private val viewModel: MainViewModel, private val today: String) {
    fun run(scope: CoroutineScope): kotlinx.coroutines.Job {
        return scope.launch(Dispatchers.IO) { VuasancoFetchTask(cur, viewModel, today).run() }
    }
}
