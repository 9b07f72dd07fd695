package com.example.hongtv.repository

import com.example.hongtv.model.TvChannel

class TvRepository {
    fun getChannels(): List<TvChannel> = emptyList()
}
