/*
 * Fetches a signed configuration from the server, checks its SHA256withRSA signature against a
 * built-in public key, and turns the JSON payload into a Cfg. load tries the network first and
 * caches a verified payload with its signature in private SharedPreferences. If the fetch,
 * decoding or check fails, it re-verifies the cached pair instead. Any config that parses pushes
 * its apiSecret into Api before being returned, and null means neither source gave a verified,
 * parseable config.
 */
package com.ralberio.free.security

import android.content.Context
import android.util.Base64
import com.ralberio.free.data.Api
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object RemoteConfig {
    /**
     * Preference file and keys for the cached payload and signature, both stored as the Base64
     * strings the server sent.
     */
    private const val PREF = "remote_cfg"
    private const val KEY_PAYLOAD = "payload"
    private const val KEY_SIGN = "signature"
    private const val KEY_TS = "ts"

    /**
     * Base64 X.509 public key that verify decodes on every call; a server signature must match it
     * for any payload to be used.
     */
    private const val PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtc/806/zfIr8/+N78je5\nJVaKMFymZharTETUz1wonwOrfj4h7nK4SRdFcbTO9O3NFUHl8l18CI5mXxxscPN5\nTZTWplFB35ysB/HWw7fQlKrZcLKofvgaRg0s/d+g78AtuQEWJdXilRI1LRVTj3Lg\nNmTzCjHjb8nswEv4nbiBaEPuqlqmRXClbUHlMh/A4iDD/OBryE3uBX7r7WqL7vRg\nh5S1AjzNylrmvSfaWHxC8k0eHTz841e2XwPUlxw51kgFWmvof212K6R1manqDxJM\nvlY3d43ob7OpZF7Cq1zof/9LaO0aMFQNZS1RBclTFq+WluDOrcJhPGKSL1/x0rKs\nfQIDAQAB"

    /**
     * Built only by parse, so every field has a default when its JSON key is missing or mistyped.
     */
    data class Cfg(
        val sigSha256: String,
        val enforceSig: Boolean,
        val enforceHook: Boolean,
        val banStrikes: Int,
        val maxDevices: Int,
        val minVersionCode: Int,
        val apiBase: String,
        val updateUrl: String,
        val ts: Long,
        // 动态 API 密钥
        val apiSecret: String,
        // 全局前端配置（远程可改）
        val appName: String,
        val features: Map<String, Boolean>,
        val modes: List<String>,
        val modeLabels: Map<String, String>,
        val links: Map<String, String>,
        val pricePerGb: Double,
        val minRecharge: Double,
        val nodes: List<NodeInfo>,
    )

    data class NodeInfo(val id: Int, val name: String, val host: String, val port: Int, val protocol: String)

    /**
     * Suspends on the network call; returns the fresh config, else the cached one, else null.
     */
    suspend fun load(ctx: Context): Cfg? {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        try {
            // A response that isn't a JSON object throws, and a missing payload or sig is empty;
            // both lead to the cache path.
            val res = Api.get("/api/config/security")
            val payload = res.optString("payload")
            val sig = res.optString("signature")
            if (payload.isNotEmpty() && sig.isNotEmpty()) {
                val pb = Base64.decode(payload, Base64.NO_WRAP)
                val sb = Base64.decode(sig, Base64.NO_WRAP)
                if (verify(pb, sb)) {
                    // The cache is written only after the signature checks out, and before parse
                    // runs, so a verified but unparseable payload still replaces the previous
                    // cache.
                    sp.edit().putString(KEY_PAYLOAD, payload).putString(KEY_SIGN, sig).apply()
                    // A null from parse is returned as is; the cache path is not tried in that
                    // case.
                    return parse(String(pb, Charsets.UTF_8))?.also { Api.setApiSecret(it.apiSecret) }
                }
            }
        } catch (_: Exception) {}
        // 兜底：使用本地上次可信配置
        val p = sp.getString(KEY_PAYLOAD, null)
        val s = sp.getString(KEY_SIGN, null)
        /**
         * Both strings must be present; the cached pair is verified again rather than trusted
         * because it was stored earlier.
         */
        if (p != null && s != null) {
            try {
                val pb = Base64.decode(p, Base64.NO_WRAP)
                val sb = Base64.decode(s, Base64.NO_WRAP)
                if (verify(pb, sb)) return parse(String(pb, Charsets.UTF_8))?.also { Api.setApiSecret(it.apiSecret) }
            } catch (_: Exception) {}
        }
        /**
         * Reached when there is no verified network payload and no usable cache.
         */
        return null
    }

    // 用内置 RSA 公钥校验 SHA256withRSA 签名
    private fun verify(payload: ByteArray, sig: ByteArray): Boolean {
        // Any failure in key decoding, key building or verification yields false rather than an
        // exception.
        return try {
            val keyBytes = Base64.decode(PUB_KEY, Base64.DEFAULT)
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val v = Signature.getInstance("SHA256withRSA")
            v.initVerify(key); v.update(payload); v.verify(sig)
        } catch (_: Exception) { false }
    }

    /**
     * Values go through optString, so non-string entries are stored as their string form; a
     * missing object gives an empty map.
     */
    private fun parseMap(o: JSONObject, key: String): Map<String, String> {
        val m = mutableMapOf<String, String>()
        o.optJSONObject(key)?.let { js -> js.keys().forEach { k -> m[k] = js.optString(k) } }
        return m
    }

    /**
     * Same as parseMap but one level deeper, under parent then key.
     */
    private fun parseStrMap(o: JSONObject, parent: String, key: String): Map<String, String> {
        val m = mutableMapOf<String, String>()
        o.optJSONObject(parent)?.optJSONObject(key)?.let { js ->
            js.keys().forEach { k -> m[k] = js.optString(k) }
        }
        return m
    }

    /**
     * optBoolean gives false for values that are not booleans.
     */
    private fun parseBoolMap(o: JSONObject, parent: String, key: String): Map<String, Boolean> {
        val m = mutableMapOf<String, Boolean>()
        o.optJSONObject(parent)?.optJSONObject(key)?.let { js ->
            js.keys().forEach { k -> m[k] = js.optBoolean(k) }
        }
        return m
    }

    /**
     * Array items become strings through optString; a missing parent or array gives an empty list.
     */
    private fun parseList(o: JSONObject, parent: String, key: String): List<String> {
        val list = mutableListOf<String>()
        o.optJSONObject(parent)?.optJSONArray(key)?.let { arr ->
            for (i in 0 until arr.length()) list.add(arr.optString(i))
        }
        return list
    }

    /**
     * Array entries that are not objects are skipped; port defaults to 443 and protocol to
     * "vless".
     */
    private fun parseNodes(o: JSONObject): List<NodeInfo> {
        val list = mutableListOf<NodeInfo>()
        o.optJSONArray("nodes")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { n ->
                    list.add(NodeInfo(
                        id = n.optInt("id"),
                        name = n.optString("name"),
                        host = n.optString("host"),
                        port = n.optInt("port", 443),
                        protocol = n.optString("protocol", "vless"),
                    ))
                }
            }
        }
        return list
    }

    /**
     * Invalid JSON returns null. For example, {"price":{"per_gb":0.5}} gives pricePerGb 0.5 and
     * minRecharge 5.0, while an empty ui.modes falls back to global, rule and direct.
     */
    private fun parse(json: String): Cfg? {
        return try {
            val o = JSONObject(json)
            Cfg(
                sigSha256 = o.optString("sig_sha256"),
                enforceSig = o.optBoolean("enforce_sig", true),
                enforceHook = o.optBoolean("enforce_hook", true),
                banStrikes = o.optInt("ban_strikes", 3),
                maxDevices = o.optInt("max_devices", 3),
                minVersionCode = o.optInt("min_version_code", 1),
                apiBase = o.optString("api_base", Api.BASE),
                updateUrl = o.optString("update_url", ""),
                ts = o.optLong("ts", 0L),
                apiSecret = o.optString("api_secret", ""),
                appName = parseMap(o, "app")["name"] ?: "疾风旗下免费加速",
                features = parseBoolMap(o, "ui", "features"),
                modes = parseList(o, "ui", "modes").ifEmpty { listOf("global", "rule", "direct") },
                modeLabels = parseStrMap(o, "ui", "mode_labels"),
                links = parseMap(o, "links"),
                pricePerGb = o.optJSONObject("price")?.optDouble("per_gb", 0.2) ?: 0.2,
                minRecharge = o.optJSONObject("price")?.optDouble("min_recharge", 5.0) ?: 5.0,
                nodes = parseNodes(o),
            )
        } catch (_: Exception) { null }
    }
}
