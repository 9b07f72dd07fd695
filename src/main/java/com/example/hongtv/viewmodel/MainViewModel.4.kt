package com.example.hongtv.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.Match
import com.example.hongtv.network.SportsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class MainViewModel : ViewModel() {

    fun fetchXoicheStreams(match: Match, onResult: (Map<String, String>?) -> Unit) {
        // A null referenceId returns without ever invoking onResult.
        val url = match.referenceId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            xoicheStreams(url, match, this@MainViewModel, onResult)
        }
    }

    fun fetchSocoLiveStreams(match: Match, onResult: (Map<String, String>?) -> Unit) {
        // A null matchUrl calls onResult(null) at once, on the caller's thread.
        val url = match.matchUrl ?: return onResult(null)
        // The room number is the last path segment of the match URL
        val streamerId = url.trimEnd('/').substringAfterLast("/")
        // A URL ending in "/room" has no room number after it.
        if (streamerId.isEmpty() || streamerId == "room") return onResult(null)

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(SportsApi.getSocoDetailUrl(streamerId))
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Referer", "https://socolivedz.com/")
                    .build()
                
                getClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body!!.string()
                        val cleanJson = cleanJsonp(body)
                        val json = JSONObject(cleanJson)
                        val data = json.optJSONObject("data")
                        val stream = data?.optJSONObject("stream")
                        
                        val streams = mutableMapOf<String, String>()
                        // Both maps keep insertion order, so the result lists FHD, HD, HD_FLV,
                        // SD_FLV, skipping absent or empty keys.
                        val qualityMap = mapOf(
                            "hdM3u8" to "FHD",
                            "m3u8" to "HD",
                            "hdFlv" to "HD_FLV",
                            "flv" to "SD_FLV"
                        )

                        qualityMap.forEach { (key, label) ->
                            stream?.optString(key)?.let { if (it.isNotEmpty()) streams[label] = it }
                        }
                        
                        // A successful reply with no stream entries still yields an empty map, not
                        // null.
                        withContext(Dispatchers.Main) { onResult(streams) }
                    } else {
                        withContext(Dispatchers.Main) { onResult(null) }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    }

    fun fetchGiovangStreams(match: Match, onResult: (Map<String, String>?) -> Unit) {
        val url = match.matchUrl ?: return onResult(null)
        viewModelScope.launch(Dispatchers.IO) {
            giovangStreams(url, this@MainViewModel, onResult)
        }
    }

}
