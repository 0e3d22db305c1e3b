/*
 * Sends requests to the mihomo controller listening on localhost port 19090. Both calls switch to
 * the IO dispatcher, share one OkHttpClient and turn any exception into false or null, so callers
 * only check the return value.
 */
package com.ralberio.free.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * mihomo REST API 客户端（127.0.0.1:19090）。
 * 用于：
 * - 切换代理模式
 * - 读取版本号
 */
object MihomoApi {
    private const val BASE = "http://127.0.0.1:19090"
    /**
     * The 3-second connect and read timeouts bound how long a call waits when nothing answers on
     * the port.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 切换代理模式，成功返回 true。 */
    suspend fun setMode(mode: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The body is the JSON object {"mode": mode}, sent as a PATCH to /configs.
            val body = JSONObject().put("mode", mode).toString().toRequestBody(JSON)
            val req = Request.Builder().url("$BASE/configs").patch(body).build()
            // use closes the response; the result is true only for a 2xx status.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }

    /** 获取版本，失败返回 null。 */
    suspend fun getVersion(): String? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE/version").build()
            // Returns the raw body text without parsing; any non-2xx status yields null.
            client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (_: Exception) { null }
    }
}
