/*
 * Walks the response's "nodes" array, skips entries with no "config" object, settles each display
 * name and passes the pair to convert. Any node whose conversion yields null is dropped without
 * failing the rest of the list. toXrayConfig hands one converted node to XrayConfig.build with the
 * app's files directory. The object holds no mutable state, so its calls can come in any order.
 */
package com.ralberio.free.core

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 节点接口返回 Clash 风格的 config（类型/端口/传输层/TLS 等散落各字段）；
 * 这里把它转成 XrayConfig.build 认的扁平节点对象，并套上客户端偏好（路由模式等）。
 */
object NodePayloads {

    const val PROXY_TAG = "proxy"

    /** 取出 nodes 中每个节点的 config 并转换；节点名为空时回退到 config 的 name / tag。 */
    fun toNodeList(nodesResponse: JSONObject): List<JSONObject> {
        val arr: JSONArray = nodesResponse.optJSONArray("nodes") ?: return emptyList()
        val out = ArrayList<JSONObject>(arr.length())
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            val clash = n.optJSONObject("config") ?: continue
            // Blank or whitespace names also fall back. If the config has neither name nor tag,
            // the name becomes "node".
            val displayName = n.optString("name", "").ifBlank {
                clash.optString("name", clash.optString("tag", "node"))
            }
            // Rejected configs are skipped, so the result can be shorter than the input array.
            convert(clash, displayName)?.let(out::add)
        }
        return out
    }

    /**
     * runCatching is inline, so the return null below exits convert itself, and a blank server
     * gives null without a log entry.
     */
    fun convert(clash: JSONObject, name: String): JSONObject? = runCatching {
        val server = clash.optString("server", "")
        if (server.isBlank()) return null
        // A missing or non-numeric port becomes 443.
        val port = clash.optInt("port", 443)
        val clashType = clash.optString("type", clash.optString("protocol", "vless"))
        val node = JSONObject()
        node.put("name", name)
        node.put("server", server)
        node.put("port", port)
        node.put("protocol", clashType)
        // One credential slot is filled from uuid, then password, then id. For example,
        // {password:"abc"} gives uuid "abc".
        node.put("uuid", clash.optString("uuid", clash.optString("password", clash.optString("id", ""))))
        clash.optString("flow", "").takeIf { it.isNotBlank() }?.let { node.put("flow", it) }
        // Because of the "none" default, encryption is written unless the config sets it to a
        // blank string.
        clash.optString("encryption", "none").takeIf { it.isNotBlank() }?.let { node.put("encryption", it) }
        clash.optString("cipher", clash.optString("method", "")).takeIf { it.isNotBlank() }?.let { node.put("method", it) }
        node.put("alter_id", clash.optInt("alterId", clash.optInt("alter-id", 0)))

        // A blank network string also maps to tcp. Only ws, grpc, h2 and http add transport
        // fields.
        val net = clash.optString("network", clash.optString("transport", "tcp")).ifBlank { "tcp" }
        node.put("transport", net)
        when (net) {
            "ws" -> {
                val ws = clash.optJSONObject("ws-opts")
                // Once ws-opts exists, its path (default "/") wins and the top-level path is
                // ignored.
                node.put("path", ws?.optString("path", "/") ?: clash.optString("path", "/"))
                // The top-level host is used only when ws-opts or its headers are absent. A
                // headers object without Host gives "" and no host.
                val host = ws?.optJSONObject("headers")?.optString("Host", "")
                    ?: clash.optString("host", "")
                if (host.isNotBlank()) node.put("host", host)
            }
            "grpc" -> {
                val grpc = clash.optJSONObject("grpc-opts")
                node.put("service_name", grpc?.optString("grpc-service-name", "")
                    ?: clash.optString("service_name", clash.optString("serviceName", "")))
            }
            "h2", "http" -> {
                // h2-opts is preferred over http-opts when both are present.
                val h2 = clash.optJSONObject("h2-opts") ?: clash.optJSONObject("http-opts")
                node.put("path", h2?.optString("path", "/") ?: clash.optString("path", "/"))
                val host = h2?.optString("host", "") ?: clash.optString("host", "")
                if (host.isNotBlank()) node.put("host", host)
            }
        }

        val realityOpts = clash.optJSONObject("reality-opts")
        val sec = clash.optString("security", "")
        when {
            // Reality is checked first, so it wins even when tls is true.
            realityOpts != null || sec == "reality" -> {
                node.put("security", "reality")
                node.put("reality_public_key", realityOpts?.optString("public-key", "")
                    ?: clash.optString("reality_public_key", ""))
                node.put("reality_short_id", realityOpts?.optString("short-id", "")
                    ?: clash.optString("reality_short_id", ""))
                node.put("sni", clash.optString("servername", clash.optString("sni", clash.optString("host", ""))))
                node.put("fingerprint", clash.optString("client-fingerprint", "chrome").ifBlank { "chrome" })
            }
            clash.optBoolean("tls", false) || sec == "tls" -> {
                node.put("security", "tls")
                node.put("sni", clash.optString("servername", clash.optString("sni", clash.optString("host", ""))))
                node.put("fingerprint", clash.optString("client-fingerprint", "chrome").ifBlank { "chrome" })
                // allow_insecure is only written for plain TLS, never for reality.
                node.put("allow_insecure", clash.optBoolean("skip-cert-verify", false))
            }
            else -> node.put("security", "none")
        }
        clash.optString("alpn", "").takeIf { it.isNotBlank() }?.let { node.put("alpn", it) }
        node
    }.getOrElse {
        // Any exception thrown during the mapping is logged here and turns the node into null.
        Log.e("NodePayloads", "convert fail: ${it.message}")
        null
    }

    /** 把选中节点 + 客户端偏好（路由模式）拼成运行 Xray 用的完整 JSON。 */
    @Throws(JSONException::class)
    fun toXrayConfig(context: Context, node: JSONObject, routeMode: Int, smartRoute: Boolean): String =
        XrayConfig.build(node, context.filesDir, routeMode, smartRoute)
}
