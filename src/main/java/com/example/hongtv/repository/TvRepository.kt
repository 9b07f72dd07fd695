package com.example.hongtv.repository

import com.example.hongtv.model.TvChannel

/**
 * The TV channels that ship with the app. A channel shows in each of its groups; userAgent is
 * sent with its stream and key (ClearKey "kid:key", hex) unlocks it.
 */
class TvRepository {
    fun getChannels(): List<TvChannel> = listOf(
        TvChannel("VTV1", "$HOST/vtv1/index.m3u8", "$HOST/logo/vtv1.png", listOf("VTV", "TIN TỨC")),
        TvChannel("VTV2", "$HOST/vtv2/index.m3u8", "$HOST/logo/vtv2.png", listOf("VTV", "KHÁM PHÁ")),
        TvChannel("VTV3", "$HOST/vtv3/index.m3u8", "$HOST/logo/vtv3.png", listOf("VTV", "PHIM TRUYỆN")),
        TvChannel("VTV5", "$HOST/vtv5/index.m3u8", "$HOST/logo/vtv5.png", listOf("VTV"), userAgent = "VLC/3.0.20 LibVLC/3.0.20"),
        TvChannel("VTVcab Thể Thao", "$HOST/vtvcab-thethao/index.m3u8", "$HOST/logo/vtvcab-thethao.png", listOf("THỂ THAO"),
            key = "0a1b2c3d4e5f60718293a4b5c6d7e8f9:f9e8d7c6b5a4938271605f4e3d2c1b0a"),
        TvChannel("HTV Thể Thao", "$HOST/htv-thethao/index.m3u8", "$HOST/logo/htv-thethao.png", listOf("THỂ THAO", "HTV"),
            userAgent = "VLC/3.0.20 LibVLC/3.0.20"),
        TvChannel("HTV7", "$HOST/htv7/index.m3u8", "$HOST/logo/htv7.png", listOf("HTV")),
        TvChannel("HTV9", "$HOST/htv9/index.m3u8", "$HOST/logo/htv9.png", listOf("HTV", "TIN TỨC")),
        TvChannel("VTV7", "$HOST/vtv7/index.m3u8", "$HOST/logo/vtv7.png", listOf("VTV", "THIẾU NHI"))
    )

    private companion object {
        const val HOST = "https://live.tv.example"
    }
}
