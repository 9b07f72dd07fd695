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

    r2m: Map<String, JSONArray>,

    dMap: ConcurrentHashMap<String, JSONObject>

) = coroutineScope {

    // One request per room runs concurrently on IO, and awaitAll returns only after every room has
    // finished.
    r2m.keys.map { rn ->

        async(Dispatchers.IO) {

            // Catching here keeps one failed room from failing its sibling requests in this scope.
            try {

                val req = Request.Builder().url(SportsApi.getSocoDetailUrl(rn))

                    .header("User-Agent", "Mozilla/5.0").header("Referer", "https://socolivedz.com/").build()

                val b = client.newCall(req).execute().use { it.body.string() }

                // A concurrent map is needed because several requests can write to it at once.
                dMap[rn] = JSONObject(cleanJsonp(b))

            } catch (e: Exception) {
                // Rooms whose details fail to load are skipped
            }

        }

    }.awaitAll()

}
