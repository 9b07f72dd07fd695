package com.example.hongtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.hongtv.model.Match
import com.example.hongtv.viewmodel.MainViewModel

suspend fun loadXoilacRooms(viewModel: MainViewModel, match: Match, availableRooms: SnapshotStateMap<String,String>, extractedStreamUrl: MutableState<String?>, isExtracting: MutableState<Boolean>, selectedMatch: MutableState<Match?>) {
    val streams = viewModel.fetchXoilacStreams(match)

    // A null or empty result skips straight to the fallback check below.
    if (streams != null && streams.isNotEmpty()) {
        // CẬP NHẬT DANH SÁCH PHÒNG
        if (availableRooms.isEmpty()) {
           // Rooms are filled only when empty, so an existing list is never replaced or merged.
           availableRooms.putAll(streams)
        }

        // Tự động phát luồng tốt nhất
        val bestUrl = streams.entries.find { it.key.contains("FHD", true) || it.value.contains("fhd", true) }?.value
                      ?: streams.values.firstOrNull()

        if (bestUrl != null) {
            extractedStreamUrl.value = bestUrl
            // isExtracting is cleared only when a URL is picked; otherwise it keeps its old value.
            isExtracting.value = false
        }
    }

    // Nếu không có luồng gốc, không có phòng và không có link trận đấu -> Quay về lưới trận đấu
    if (extractedStreamUrl.value == null && availableRooms.isEmpty() && match.matchUrl == null) {
        // A URL set by an earlier call keeps the match selected.
        selectedMatch.value = null
    }
}
