package com.example.hongtv.ui.components

class VideoQualityHeightComparator<T> : Comparator<VideoQuality> {
    override fun compare(a: VideoQuality, b: VideoQuality): Int = b.height.compareTo(a.height)
}
