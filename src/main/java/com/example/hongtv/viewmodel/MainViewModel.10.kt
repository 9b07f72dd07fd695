package com.example.hongtv.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.example.hongtv.model.Match
import com.example.hongtv.network.SourceConfig
import com.example.hongtv.network.SportsApi
import com.example.hongtv.repository.MatchRepository
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MainViewModel : ViewModel() {
    private val repository = MatchRepository()
    private val client: OkHttpClient = createUnsafeOkHttpClient()

    private fun fetchGiovangDynamicConfig(c: SourceConfig): SourceConfig? {
        val originBase = "https://giovang.org"
        try {
            val originClient = client.newBuilder().followRedirects(true).connectTimeout(5, TimeUnit.SECONDS).build()
            val originReq = Request.Builder().url(originBase).header("User-Agent", "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Mobile Safari/537.36").build()
            
            originClient.newCall(originReq).execute().use { resp ->
                val dynamicUrl = resp.request.url.toString()
                if (resp.isSuccessful) {
                    val dynamic = dynamicUrl.trimEnd('/')
                    // Reduce the resolved URL to scheme and host for the Origin header
                    val domain = try {
                        val parsed = java.net.URI(dynamic)
                        if (parsed.host != null) "${parsed.scheme}://${parsed.host}" else dynamic
                    } catch (e: Exception) { dynamic }
                    
                    if (domain.isNotEmpty() && !domain.contains("default") && !domain.contains("parking")) {
                        com.example.hongtv.network.SportsApi.GIOVANG_ORIGIN = domain
                        com.example.hongtv.network.SportsApi.GIOVANG_REFERER = if (dynamic.endsWith("/")) dynamic else "$dynamic/"
                        return c.copy(origin = domain, referer = com.example.hongtv.network.SportsApi.GIOVANG_REFERER)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HongTV_Giovang", "Failed to resolve redirector $originBase: ${e.message}")
        }
        return null
    }

    private fun fetchS8(c: SourceConfig, body: String): List<Match> {
        val scoresMap = mutableMapOf<String, JSONObject>()
        // First fetch scores
        val idsToFetch = mutableListOf<String>()
        try {
            val jTemp = JSONObject(body)
            val dataArr = jTemp.optJSONArray("data")
            if (dataArr != null && dataArr.length() > 0) {
                for (i in 0 until dataArr.length()) {
                    val m = dataArr.getJSONObject(i)
                    val fid = m.optJSONObject("score_reference_id")?.optString("provider_fixture_id")
                    if (!fid.isNullOrEmpty()) idsToFetch.add(fid)
                }
                if (idsToFetch.isNotEmpty()) {
                    val scoreUrl = SportsApi.getS8ScoresUrl(idsToFetch.distinct())
                    val scoreReqObj = Request.Builder().url(scoreUrl).header("User-Agent", c.userAgent)
                    val sOrigin = c.origin ?: SportsApi.S8_ORIGIN
                    if (sOrigin.isNotEmpty()) scoreReqObj.header("Origin", sOrigin)
                    val sReferer = c.referer ?: SportsApi.S8_REFERER
                    if (sReferer.isNotEmpty()) scoreReqObj.header("Referer", sReferer)
                    
                    client.newCall(scoreReqObj.build()).execute().use { sResp ->
                        if (sResp.isSuccessful) {
                            val sBody = sResp.body.string()
                            val sObj = JSONObject(sBody)
                            sObj.optJSONArray("data")?.let { sArr ->
                                for (i in 0 until sArr.length()) {
                                    val o = sArr.getJSONObject(i)
                                    val pid = o.optString("providerMatchId")
                                    if (pid.isNotEmpty()) scoresMap[pid] = o
                                }
                            }
                        }
                    }
                }
            }
        } catch (scoreEx: Exception) { }

        return repository.parseS8(body, scoresMap)
    }

    // ── NEW SOCOLIVEDZ API ──
    private suspend fun fetchSocoLive(): List<Match> {
        val h = mapOf("User-Agent" to "Mozilla/5.0", "Referer" to "https://socolivedz.com/")
        return try {
            // Fetch all matches
            val req = Request.Builder().url(SportsApi.getSocoLiveMatchesUrl())
            h.forEach { (k, v) -> req.header(k, v) }
            val body = client.newCall(req.build()).execute().use { it.body.string() }
            val data = cleanJsonp(body)
            val j = JSONObject(data)
            val arr = j.optJSONArray("data") ?: throw Exception()
            
            // Group matches by roomNum (anchors)
            val r2m = mutableMapOf<String, org.json.JSONArray>()
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                val anchors = m.optJSONArray("anchors") ?: continue
                for (j in 0 until anchors.length()) {
                    val a = anchors.getJSONObject(j)
                    val anchor = a.optJSONObject("anchor") ?: continue
                    val rn = anchor.optString("roomNum")
                    if (rn.isNotEmpty() && a.optString("nickName").trim().isNotEmpty()) {
                        r2m.getOrPut(rn) { org.json.JSONArray() }.put(m)
                    }
                }
            }
            
            // Fetch the live room list, keyed by roomNum
            val rItems = mutableMapOf<String, JSONObject>()
            try {
                val rReq = Request.Builder().url("https://json.vnres.co/all_live_rooms.json")
                h.forEach { (k, v) -> rReq.header(k, v) }
                val rBody = client.newCall(rReq.build()).execute().use { it.body.string() }
                val rJ = JSONObject(cleanJsonp(rBody))
                val rData = rJ.optJSONObject("data")
                if (rData != null) {
                    val keys = rData.keys()
                    while(keys.hasNext()) {
                        val item = rData.optJSONArray(keys.next())
                        if (item != null) {
                            for (k in 0 until item.length()) {
                                val iObj = item.getJSONObject(k)
                                val n = iObj.optString("roomNum")
                                if (n.isNotEmpty()) rItems[n] = iObj
                            }
                        }
                    }
                }
            } catch (e: Exception) { }
            
            val dMap = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()
            kotlinx.coroutines.coroutineScope {
                fetchSocoLiveDetails(r2m, dMap)
            }
            
            val l = mutableListOf<Match>()
            for (r in r2m.keys) l.addAll(repository.parseSocoLiveNew(r, r2m[r]!!, rItems[r]?: JSONObject(), dMap[r]))
            l
        } catch (e: Exception) { emptyList() }
    }
}
