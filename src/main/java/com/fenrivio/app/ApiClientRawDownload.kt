/*
 * Streams a GET response into a local file on the IO dispatcher and sends the client's cookie.
 * Error statuses become the exception built by parseError, and successful bodies are copied in 32
 * KB chunks with throttled progress.
 */
package com.fenrivio.app

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把 URL 内容流式写入 [dest]，边读边按节流回调进度。
 * 相对路径拼上 [client] 的 baseUrl，并带上它的 cookie；非 2xx 时交给 parseError 抛出。
 */
internal suspend fun rawDownloadBody(
    client: ApiClient, path: String, dest: File,
    onProgress: (done: Long, total: Long) -> Unit,
) = withContext(Dispatchers.IO) {
    // Only absolute http(s) URLs skip baseUrl; any other path is appended to it verbatim.
    val abs = if (path.startsWith("http://") || path.startsWith("https://")) path
              else client.baseUrl + path
    val conn = (URL(abs).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 15_000
        readTimeout = 30_000
        doInput = true
        client.cookie?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
    }
    val code = conn.responseCode
    if (code !in 200..299) {
        val text = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        throw client.parseError(ApiClient.Resp(code, text, null))
    }
    // Content length is -1 when the server omits it, so callers can receive total = -1.
    val total = conn.contentLengthLong
    dest.parentFile?.mkdirs()
    var done = 0L
    var lastFire = 0L
    conn.inputStream.use { input ->
        FileOutputStream(dest).use { output ->
            val buf = ByteArray(32 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                output.write(buf, 0, n)
                done += n
                val now = System.nanoTime()
                // Allows at most one callback per 100 ms of nanoTime, however many chunks arrive
                // in that time.
                if (now - lastFire >= 100_000_000L) { // ~100ms 节流
                    lastFire = now
                    onProgress(done, total)
                }
            }
        }
    }
    conn.disconnect()
    // Always reports the final byte count, because the last chunks may fall inside the throttle
    // window.
    onProgress(done, total)
}
