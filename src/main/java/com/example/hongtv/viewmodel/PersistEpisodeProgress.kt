/*
 * Saves one episode's progress as JSON in a private preferences file, then keeps the file bounded:
 * when more than 500 non-history entries exist, the oldest parsed ones by lastUpdated are removed
 * down to 300 and the same keys are dropped from the in-memory progress map on Main. Writes and
 * pruning run on the caller's context.
 */
package com.example.hongtv.viewmodel

import android.content.Context
import androidx.core.content.edit
import com.example.hongtv.model.EpisodeProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The new entry is written before counting, so it is itself a pruning candidate if its lastUpdated
 * is among the oldest.
 */
internal suspend fun MainViewModel.persistEpisodeProgress(
        context: Context,
        key: String,
        progress: EpisodeProgress
    ) {
        val prefs = context.getSharedPreferences("hongtv_watched_v2", Context.MODE_PRIVATE)
        prefs.edit { putString(key, progress.toJson()) }

        // Prune old entries to prevent unbounded growth
        val allEntries = prefs.all
        val filmHistoryKeys = allEntries.keys.filter { it.startsWith("history_list_") }
        // Keys starting with "history_list_" are exempt from pruning and from the size count.
        val episodicEntries = allEntries.filterKeys { it !in filmHistoryKeys }
        
        if (episodicEntries.size > 500) {
            // Values that are not Strings or fail to parse are dropped here. They still count
            // toward the size but are never removed.
            val parsedEntries = episodicEntries.mapNotNull { (k, v) ->
                if (v is String) EpisodeProgress.fromJson(v)?.let { k to it } else null
            }
            // Removes the oldest entries so that 300 remain. For example, 520 entries leads to the
            // 220 with the smallest lastUpdated being removed.
            val oldest = parsedEntries.sortedBy { it.second.lastUpdated }.take(episodicEntries.size - 300)
            if (oldest.isNotEmpty()) {
                // All removals go into one edit, so the file is rewritten once rather than once
                // per key.
                prefs.edit { oldest.forEach { remove(it.first) } }
                withContext(Dispatchers.Main) {
                    // The in-memory map is updated to match the removed keys, so the UI doesn't
                    // show pruned progress.
                    val cur = _episodeProgress.value.toMutableMap()
                    oldest.forEach { cur.remove(it.first) }
                    _episodeProgress.value = cur
                }
            }
        }
    }
