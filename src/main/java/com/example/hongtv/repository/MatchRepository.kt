package com.example.hongtv.repository

import com.example.hongtv.model.Match
import org.json.JSONArray
import org.json.JSONObject

class MatchRepository {
    fun parseXoiche(body: String): List<Match> = emptyList()
    fun parseXoicheSources(html: String): Map<String, String>? = null
    fun parseGavang(body: String, source: String): List<Match> = emptyList()
    fun parseGavang33(body: String, source: String = "Gavang33"): List<Match> = emptyList()
    fun parseVuasanco(body: String): List<Match> = emptyList()
    fun parseCola(body: String): List<Match> = emptyList()
    fun parseGiovang(body: String): List<Match> = emptyList()
    fun parseChuoiChien(body: String): List<Match> = emptyList()
    fun parseSaoke(body: String): List<Match> = emptyList()
    fun parseBiaom(body: String): List<Match> = emptyList()
    fun parseXoilac(html: String, baseUrl: String, sport: String): List<Match> = emptyList()
    fun parseXoilacJson(body: String, baseUrl: String, sport: String): List<Match> = emptyList()
    fun parseXoilacVnFb(body: String): List<Match> = emptyList()
    fun parseS8(body: String, scores: Map<String, JSONObject>): List<Match> = emptyList()
    fun parseSocoLiveNew(room: String, matches: JSONArray, roomInfo: JSONObject, detail: JSONObject?): List<Match> = emptyList()
}
