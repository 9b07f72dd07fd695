package com.example.hongtv.viewmodel

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.EpisodeProgress
import com.example.hongtv.model.TvChannel
import com.example.hongtv.model.UpdateInfo
import com.example.hongtv.repository.TvRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel : ViewModel() {
    private val tvRepository = TvRepository()

    enum class Category {
        SPORTS, TV, FILMS
    }

    private val _currentCategory = MutableStateFlow(Category.SPORTS)
    private val _tvChannels = MutableStateFlow<Map<String, List<TvChannel>>>(emptyMap())
    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    private val _episodeProgress = MutableStateFlow<Map<String, EpisodeProgress>>(emptyMap())
    private val _recentTvChannels = MutableStateFlow<List<TvChannel>>(emptyList())

    fun addTvHistory(context: Context, channel: TvChannel) {
        viewModelScope.launch(Dispatchers.IO) {
            val currentList = _recentTvChannels.value.toMutableList()
            // Remove old entry if same name
            currentList.removeAll { it.name == channel.name }
            // Add to the front
            currentList.add(0, channel)
            // Limit to 10 items
            if (currentList.size > 10) {
                currentList.removeAt(currentList.size - 1)
            }

            _recentTvChannels.value = currentList

            // Save to SharedPreferences
            val jsonArray = JSONArray()
            currentList.forEach { ch ->
                val obj = JSONObject().apply {
                    put("n", ch.name)
                    put("u", ch.url)
                    put("l", ch.logo)
                    val gArray = JSONArray()
                    ch.group.forEach { gArray.put(it) }
                    put("g", gArray)
                    put("k", ch.key ?: "")
                    put("ua", ch.userAgent ?: "")
                }
                jsonArray.put(obj)
            }
            val prefs = context.getSharedPreferences("hongtv_tv_history", Context.MODE_PRIVATE)
            prefs.edit { putString("recent_channels", jsonArray.toString()) }

            // Refresh channels list to put the "Vừa xem" category first
            loadTvChannels()
        }
    }

    fun updateEpisodeProgress(context: Context, filmSlug: String, episodeSlug: String, serverName: String, position: Long, duration: Long) {
        val key = "${filmSlug}_${serverName}_${episodeSlug}"
        val currentSaved = _episodeProgress.value[key]
        // Ignore a jump back into the first 10s within 30s of the last save
        if (currentSaved == null || 
            position >= currentSaved.position || 
            position >= 10000 || 
            System.currentTimeMillis() - currentSaved.lastUpdated >= 30000) {
            
            // avoid overwriting saved progress with an empty init progress
            if (position <= 0 && duration <= 0 && _episodeProgress.value.containsKey(key)) return
            
            val newProgress = EpisodeProgress(position = position, duration = duration)
            val newMap = _episodeProgress.value.toMutableMap()
            newMap[key] = newProgress
            _episodeProgress.value = newMap
            viewModelScope.launch(Dispatchers.IO) {
                updateEpisodeProgressRemote(context, key, newProgress, this@MainViewModel)
            }
        }
    }

    private fun loadTvChannels() {
        viewModelScope.launch(Dispatchers.Default) {
            val grouped = mutableMapOf<String, MutableList<TvChannel>>()
            
            // Add recently watched first
            val recent = _recentTvChannels.value
            if (recent.isNotEmpty()) {
                grouped["Vừa xem"] = recent.toMutableList()
            }

            tvRepository.getChannels().forEach { channel ->
                channel.group.forEach { groupName ->
                    grouped.getOrPut(groupName) { mutableListOf() }.add(channel)
                }
            }
            _tvChannels.value = grouped
        }
    }

    fun checkForUpdates(currentVersionCode: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val updateUrl =
                    "https://updates.example/app/update.json"
                val request = Request.Builder().url(updateUrl).header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36"
                ).build()
                client.newCall(request).execute().use { response ->
                    Log.d("UpdateCheck", "Response code: ${response.code}")
                    if (response.isSuccessful) {
                        val jsonStr = response.body.string()
                        Log.d("UpdateCheck", "JSON: $jsonStr")
                        val json = JSONObject(jsonStr)
                        val remoteVersionCode = json.optInt("versionCode")
                        val updateUrlApk = json.optString("updateUrl")
                        val updateMessage = json.optString("updateMessage")
                        val remoteVersionName = json.optString("versionName")
                        val isMandatory = json.optBoolean("isMandatory", true)

                        if (remoteVersionCode > currentVersionCode) {
                            Log.d("UpdateCheck", "New version found: $remoteVersionCode")
                            withContext(Dispatchers.Main) {
                                _updateInfo.value = UpdateInfo(
                                    versionCode = remoteVersionCode,
                                    versionName = remoteVersionName,
                                    updateUrl = updateUrlApk,
                                    updateMessage = updateMessage,
                                    isMandatory = isMandatory
                                )
                            }
                        } else {
                            Log.d(
                                "UpdateCheck",
                                "App is up to date: $currentVersionCode >= $remoteVersionCode"
                            )
                        }
                    } else {
                        Log.e("UpdateCheck", "Failed with code: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e("UpdateCheck", "Error: ${e.message}", e)
            }
        }
    }

    fun clearUpdateInfo() {
        _updateInfo.value = null
    }

    fun setCategory(category: Category) {
        _currentCategory.value = category
    }

    fun downloadApk(
        url: String, destinationFile: File, onComplete: (File) -> Unit, onError: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            downloadApkFile(url, this@MainViewModel, destinationFile, onComplete, onError)
        }
    }

}
