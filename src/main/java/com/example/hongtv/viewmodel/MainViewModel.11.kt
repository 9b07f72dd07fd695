package com.example.hongtv.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hongtv.model.Film
import com.example.hongtv.model.Match
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class MainViewModel : ViewModel() {

    sealed class UiState {
        object Loading : UiState()
        data class Success(val matches: List<Match>) : UiState()
    }

    sealed class FilmUiState {
        object Loading : FilmUiState()
        data class Success(val films: List<Film>) : FilmUiState()
        data class Error(val message: String) : FilmUiState()
    }

    enum class Category { SPORTS, TV, FILMS }

    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)

    private val allMatchesMap = ConcurrentHashMap<String, List<Match>>()

    private var liveScoreJob: Job? = null
    private var emitJob: Job? = null

    private fun fetchLiveScores() {
        // Only one live-score poll runs at a time, and a new call restarts the 2 s wait.
        liveScoreJob?.cancel()
        liveScoreJob = viewModelScope.launch(Dispatchers.IO) {
            delay(2000)
            val currentMatches = allMatchesMap.values.flatten()
            val livescoreIds = currentMatches.mapNotNull { it.referenceId }
                .filter { it.isNotEmpty() }
                .distinct()

            if (livescoreIds.isEmpty()) return@launch

            try {
                // Ids are joined with '-', for example "12-34-56".
                Request.Builder()
                    .url("https://data.livestats.online/api/v1/fixtures?by=ids&value=${livescoreIds.joinToString("-")}")
                    .header("User-Agent", "Mozilla/5.0")
                    .build()
                    .let { getClient().newCall(it).execute() }
                    .use { response ->
                        if (!response.isSuccessful) return@launch
                        val body = response.body?.string() ?: return@launch
                        val data = JSONObject(body).optJSONArray("results") ?: return@launch

                        val liveMap = mutableMapOf<String, JSONObject>()
                        for (i in 0 until data.length()) {
                            data.getJSONObject(i).let {
                                // When several results share a fixture id, the later one replaces
                                // the earlier one.
                                val fid = it.optJSONObject("fixture")?.optString("id") ?: ""
                                liveMap[fid] = it
                            }
                        }

                        var changed = false
                        for (key in allMatchesMap.keys) {
                            val updated = allMatchesMap[key]?.map { match ->
                                val refId = match.referenceId ?: return@map match
                                val result = liveMap[refId] ?: return@map match
                                val goals = result.optJSONObject("goals")
                                val fixture = result.optJSONObject("fixture")
                                val status = fixture?.optJSONObject("status")
                                val score = "${goals?.optInt("home", 0)} - ${goals?.optInt("away", 0)}"
                                val statusShort = status?.optString("short") ?: ""
                                // Any other short status, including an empty one, counts as live.
                                val isLive = statusShort !in listOf("NS","FT","AET","PEN","CANC")
                                // An unchanged match keeps its instance and leaves changed false,
                                // so an identical poll triggers no emission.
                                if (match.score == score && match.isLive == isLive) return@map match
                                changed = true
                                match.copy(
                                    score = score,
                                    isLive = isLive,
                                    elapsed = status?.let { s ->
                                        val e = s.optInt("elapsed", 0)
                                        // For example, elapsed 67 becomes "67'". A zero or missing
                                        // value gives null.
                                        if (e > 0) "$e'" else null
                                    }
                                )
                            } ?: emptyList()
                            // Each source's list is replaced as a whole. ConcurrentHashMap allows
                            // writing back while iterating its keys.
                            allMatchesMap[key] = updated
                        }
                        if (changed) emitCurrentState()
                    }
            } catch (e: Exception) {
                // Network or parse failure: skip this refresh
            }
        }
    }

    // Strips a JSONP wrapper, keeping the text between the first '(' and the last ')'
    private fun cleanJsonp(raw: String): String {
        var s = raw.trim()
        val a = s.indexOf("(")
        val b = s.lastIndexOf(")")
        // Without a parenthesised wrapper, the trimmed input is returned unchanged.
        if (a != -1 && b != -1 && b > a) s = s.substring(a + 1, b)
        return s
    }

    private fun updateMatchesForSource(source: String, matches: List<Match>) {
        allMatchesMap[source] = matches
        emitCurrentState()
    }

    private fun emitCurrentState() {
        // Cancelling the pending emit and waiting 600 ms merges bursts of source and score updates
        // into one emission. Only the last call within the window publishes.
        emitJob?.cancel()
        emitJob = viewModelScope.launch(Dispatchers.Default) {
            delay(600)

            val nowMillis = System.currentTimeMillis()
            val vnTimezone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh")
            val calendar = Calendar.getInstance(vnTimezone).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val todayStartMillis = calendar.timeInMillis

            val flatList = allMatchesMap.values.flatten()
            // Nothing is published while the first load is still empty, so the UI stays in Loading
            // rather than showing an empty list.
            if (flatList.isEmpty() && _uiState.value is UiState.Loading) return@launch

            // Keep live matches and unfinished ones that did not start more than 3 hours ago
            val filteredOnSale = flatList.filter { match ->
                if (match.isLive) return@filter true

                // Upper-casing lets the finish markers match regardless of the source's casing.
                val startStr = (match.startTime ?: "").uppercase()
                
                val isFinished = startStr.contains("FT") ||
                        startStr.contains("KẾT THÚC") ||
                        startStr.contains("HẾT GIỜ") ||
                        startStr.contains("FINISHED") ||
                        startStr.contains("HẾT HIỆP")
                if (isFinished) return@filter false

                val matchStartTimestamp = match.timestamp
                // This equals 10,800,000 ms.
                val timeWindowMs = 3 * 60 * 60 * 1000L // 3 hours
                // A timestamp of 0 or less is treated as unknown, so such matches are never
                // dropped for age.
                if (matchStartTimestamp > 0 && nowMillis - matchStartTimestamp > timeWindowMs) return@filter false

                return@filter true
            }

            // The first occurrence of each id wins, following the map's value order.
            val deduplicatedList = filteredOnSale.distinctBy { it.id }

            // Sort order:
            // 1. Live matches, then today's (Vietnam time) or already started ones, then later ones,
            //    then those without a timestamp
            // 2. Live matches by descending timestamp
            // 3. Other matches by ascending timestamp
            val sortedList = deduplicatedList.sortedWith(
                compareBy<Match> { match ->
                    when {
                        match.isLive -> 0
                        match.timestamp <= 0L -> 3
                        else -> {
                            val matchDayStart = Calendar.getInstance(vnTimezone).apply {
                                timeInMillis = match.timestamp
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)
                            }.timeInMillis
                            // For example, a match later today gets 1, one that started yesterday
                            // also gets 1, and one tomorrow gets 2.
                            if (matchDayStart == todayStartMillis || match.timestamp <= nowMillis) 1 else 2
                        }
                    }
                }
                .thenByDescending { if (it.isLive) it.timestamp else 0L }
                .thenBy { if (it.isLive) 0L else it.timestamp.takeIf { t -> t > 0 } ?: Long.MAX_VALUE }
                .thenBy { it.startTime ?: "" }
            )

            // The state is published on the main thread.
            withContext(Dispatchers.Main) {
                _uiState.value = UiState.Success(sortedList)
            }
        }
    }

}
