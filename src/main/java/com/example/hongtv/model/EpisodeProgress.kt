/*
 * Holds a playback position and a duration in milliseconds, plus an update timestamp. It decides
 * whether an episode counts as watched, formats the position as a clock string, and round-trips
 * itself through compact JSON.
 */
package com.example.hongtv.model

import org.json.JSONObject

data class EpisodeProgress(
    val position: Long,
    val duration: Long,
    val lastUpdated: Long = System.currentTimeMillis()
) {
    /**
     * Watched means at least 80 percent played: 48000 of 60000 gives 0.8 and returns true. An
     * unknown or zero duration never counts as watched.
     */
    fun isFinished(): Boolean {
        if (duration <= 0) return false
        return position.toFloat() / duration >= 0.8f
    }

    /**
     * Drops the milliseconds, then shows hours only when nonzero: 3725000 gives 01:02:05 and 65000
     * gives 01:05.
     */
    fun formatTime(): String {
        val s = position / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, sec)
        else String.format("%02d:%02d", m, sec)
    }

    /**
     * The single-letter keys p, d and t are exactly the ones fromJson reads back.
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("p", position)
        json.put("d", duration)
        json.put("t", lastUpdated)
        return json.toString()
    }

    companion object {
        /**
         * Malformed JSON, or a missing p or d, yields null instead of throwing. A missing t falls
         * back to the current time.
         */
        fun fromJson(json: String): EpisodeProgress? {
            return try {
                val obj = JSONObject(json)
                EpisodeProgress(
                    obj.getLong("p"),
                    obj.getLong("d"),
                    obj.optLong("t", System.currentTimeMillis())
                )
            } catch (_: Exception) { null }
        }
    }
}
