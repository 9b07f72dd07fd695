package com.example.hongtv.model

/**
 * isMandatory defaults to true, so an update is required unless stated otherwise.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val updateUrl: String,
    val updateMessage: String,
    val isMandatory: Boolean = true // true: Bắt buộc cập nhật, false: Tùy chọn
)
