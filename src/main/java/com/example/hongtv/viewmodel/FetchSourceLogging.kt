/*
 * Runs fetchApiSource for one source config and logs any Exception with the source name instead of
 * rethrowing it.
 */
package com.example.hongtv.viewmodel

import android.util.Log

import com.example.hongtv.network.SourceConfig

internal suspend fun MainViewModel.fetchSourceLogging(config: SourceConfig) {
    try { fetchApiSource(config) }
    catch (e: Exception) { Log.e("MainViewModel", "Error fetching ${config.name}: ${e.message}") }
}
