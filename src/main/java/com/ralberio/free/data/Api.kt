/*
 * Sends requests to the app's backend at BASE, the build's API_BASE setting. Both calls switch to
 * the IO dispatcher and share one OkHttpClient. A token goes as a Bearer header, and the dynamic
 * API key of the signed remote config, once set, goes with every request. A 401 throws
 * ApiAuthError; any other answer with a JSON body is returned; a network failure or a body that
 * isn't JSON throws.
 */
package com.ralberio.free.data

import com.ralberio.free.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 后端 API 客户端 */
object Api {
    val BASE: String = BuildConfig.API_BASE
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    @Volatile private var secret = ""

    /** 动态 API 密钥（来自签名远程配置），未设置时为空 */
    val apiSecret: String get() = secret

    fun setApiSecret(s: String) { secret = s }

    suspend fun get(path: String, token: String? = null): JSONObject = call(path, null, token)

    suspend fun post(path: String, body: String, token: String? = null): JSONObject =
        call(path, body.toRequestBody(JSON), token)

    private suspend fun call(path: String, body: RequestBody?, token: String?): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(BASE + path).apply {
                if (body != null) post(body)
                if (token != null) header("Authorization", "Bearer $token")
                if (secret.isNotEmpty()) header("X-Api-Key", secret)
            }.build()
            client.newCall(req).execute().use { r ->
                val text = r.body?.string().orEmpty()
                // 401 = token 无效或已被吊销
                if (r.code == 401) throw ApiAuthError(text)
                JSONObject(text)
            }
        }
}
