/*
 * Holds one selectable video track: its group, its index in that group, its height and its display
 * label.
 */
package com.example.hongtv.ui.components

import androidx.media3.common.Tracks

data class VideoQuality(
    val label: String,
    val group: Tracks.Group,
    val trackIndex: Int,
    val height: Int
)
