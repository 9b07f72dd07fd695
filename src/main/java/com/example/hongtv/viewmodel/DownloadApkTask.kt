/*
 * Downloads an APK to destinationFile and reports its progress through the view model's state.
 * download() makes one blocking request with the shared client and streams the body in 8 KB
 * chunks. It publishes a fraction from 0 to 1, or -1 when the length is unknown. On success and on
 * every failure it clears _isDownloadingApk on the main dispatcher before calling the callback.
 */
package com.example.hongtv.viewmodel

import android.util.Log
import com.example.hongtv.network.SportsApi
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal class DownloadApkTask(
    private val url: String,
    private val model: MainViewModel,
    private val destinationFile: File,
    private val onComplete: (File) -> Unit,
    private val onError: (String) -> Unit
) {
    suspend fun download() {
        try {
            Log.d("DownloadApk", "Starting download from: $url")
            // Reset first so progress from an earlier run is not shown.
            model._downloadProgress.value = 0f
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", SportsApi.USER_AGENT_COMMON)
                .header("Accept", "application/vnd.android.package-archive, */*")
                .header("Connection", "keep-alive")
                .build()

            // execute() blocks the calling thread, and use closes the response even when an
            // exception is thrown inside.
            model.client.newCall(request).execute().use { response ->
                Log.d("DownloadApk", "Response code: ${response.code}")
                if (!response.isSuccessful) {
                    // Failed HTTP codes become an IOException so they share the catch block's
                    // reset and onError path.
                    val errorMessage = if (response.code == 403) {
                        "Bị từ chối (403). Vui lòng kiểm tra link tải hoặc User-Agent."
                    } else {
                        "Lỗi server: ${response.code}"
                    }
                    throw IOException(errorMessage)
                }

                val body = response.body
                // OkHttp reports -1 when the length is unknown, which selects the indeterminate
                // branch.
                val totalLength = body.contentLength()
                Log.d("DownloadApk", "Content length: $totalLength")

                body.byteStream().use { input ->
                    FileOutputStream(destinationFile).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var bytesRead: Int
                        var totalBytesRead = 0L
                        var lastProgress = -1
                        
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                            if (totalLength > 0) {
                                // Progress is published only when the whole percent changes. For a
                                // 10,000,000-byte body, 12 chunks of 8,192 bytes (98,304 bytes)
                                // still give 0, and the 13th chunk gives 1.
                                val progressInt = ((totalBytesRead * 100) / totalLength).toInt()
                                if (progressInt != lastProgress) {
                                    lastProgress = progressInt
                                    model._downloadProgress.value = totalBytesRead.toFloat() / totalLength
                                }
                            } else {
                                model._downloadProgress.value = -1f // indeterminate
                            }
                        }
                    }
                }
                
                // Runs only after both streams have closed, so the file is complete before
                // onComplete sees it.
                withContext(Dispatchers.Main) {
                    model._isDownloadingApk.value = false
                    model._downloadProgress.value = 1f
                    Log.d("DownloadApk", "Download completed: ${destinationFile.absolutePath}")
                    onComplete(destinationFile)
                }
            }
        } catch (e: Exception) {
            // Catches the status IOException as well as network and file errors, resets progress
            // to 0 and falls back to a default message.
            Log.e("DownloadApk", "Error: ${e.message}", e)
            withContext(Dispatchers.Main) {
                model._isDownloadingApk.value = false
                model._downloadProgress.value = 0f
                onError(e.message ?: "Đã xảy ra lỗi khi tải bản cập nhật")
            }
        }
    }
}
