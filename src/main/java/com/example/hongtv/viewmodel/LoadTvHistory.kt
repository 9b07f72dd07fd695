/*
 * Restores recently watched TV channels from private shared preferences, stored as a JSON array of
 * short-keyed objects. It publishes them to the model's recent-channel state and then starts
 * loading the channel list.
 */
package com.example.hongtv.viewmodel

import android.content.Context
import com.example.hongtv.model.TvChannel
import org.json.JSONArray

class LoadTvHistory(private val context: Context,
                    private val model: MainViewModel) {

    fun run() {
        val prefs = context.getSharedPreferences("hongtv_tv_history", Context.MODE_PRIVATE)
        // A missing entry falls back to an empty array, giving an empty history.
        val json = prefs.getString("recent_channels", "[]") ?: "[]"
        try {
            val arr = JSONArray(json)
            val list = mutableListOf<TvChannel>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)

                // getString throws on a missing field, so one bad entry lands in the empty catch.
                // The whole history is then skipped and loadTvChannels is not called.
                val name: String      = obj.getString("n")
                val url: String       = obj.getString("u")
                val label: String     = obj.getString("l")
                val groupsArr = obj.optJSONArray("g")
                val groups: List<String> = if (groupsArr != null) {
                    MutableList(groupsArr.length()) { groupsArr.getString(it) }
                } else {
                    emptyList()
                }
                // Empty or absent k and ua values become null.
                val licenseKey        = obj.optString("k").takeIf { it.isNotEmpty() }
                val userAgent         = obj.optString("ua").takeIf { it.isNotEmpty() }
                list.add(TvChannel(name, url, label, groups, licenseKey, userAgent))
            }
            model._recentTvChannels.value = list

            // Tải danh sách kênh sau khi có lịch sử
            model.loadTvChannels()
        } catch (_: Exception) {}
    }
}
