/*
 * Fetches a detail record for every room key in parallel on the IO dispatcher and stores each
 * parsed JSON object in the shared concurrent map under its room number. Only the keys of
 * roomMatches are used. coroutineScope with awaitAll returns only after every request has finished
 * or failed.
 */
package com.example.hongtv.viewmodel

import com.example.hongtv.network.SportsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal suspend fun MainViewModel.fetchSocoLiveAll(

    roomMatches: Map<String, JSONArray>,

    roomDetails: ConcurrentHashMap<String, JSONObject>

) = coroutineScope {

    roomMatches.keys.map { roomNum ->

        async(Dispatchers.IO) {

            try {

                val req = Request.Builder().url(SportsApi.getSocoDetailUrl(roomNum))

                    .header("User-Agent", SportsApi.USER_AGENT_MOZILLA).header("Referer", SportsApi.SOCOLIVE_REFERER).build()

                // use closes the response once the body has been read.
                val body = client.newCall(req).execute().use { it.body.string() }

                // The response body goes through cleanJsonp before it is parsed as JSON.
                roomDetails[roomNum] = JSONObject(cleanJsonp(body))

            } catch (e: Exception) {
                // Rooms whose details fail to load are skipped
            }

        }

    }.awaitAll()

}
