/*
 * Passes the stream map to the callback, or null when the map is empty.
 */
package com.example.hongtv.viewmodel

suspend fun MainViewModel.fetchSocoLiveStreamsResult(



    onResult: (Map<String, String>?) -> Unit,

    streamMap: Map<String, String>

) {



    onResult(if (streamMap.isEmpty()) null else streamMap)

}
