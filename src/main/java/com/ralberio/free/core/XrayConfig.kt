/*
 * Builds the Xray JSON config for one flat node made by NodePayloads.convert: a tun inbound for the
 * descriptor the core is handed, the node as the first outbound (tag proxy, so it is the default
 * route), then direct, block and dns-out, per-outbound traffic counters, and routing that keeps
 * private ranges direct and, with smart routing, Chinese sites and addresses through the geo files.
 * An unknown protocol throws, so the caller's start fails with that message.
 */
package com.ralberio.free.core

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Xray 配置生成。
 *
 * - 入站：tun（内核拿到的 TUN fd），开启嗅探以便按域名分流
 * - 出站：proxy（节点）/ direct / block / dns-out
 * - 统计：按出站统计上下行，供 queryAllOutboundTrafficStats 读取
 * - 路由：TUN 内的 DNS 交给内核解析；私网直连；智能分流时 geosite:cn、geoip:cn 直连
 */
object XrayConfig {

    /**
     * Used by the tun inbound and by the port-53 routing rule; that rule matches only while both
     * use this same tag.
     */
    private const val TUN_TAG = "tun-in"

    /**
     * Private, loopback, link-local and shared-address ranges for IPv4 and IPv6. The routing rule
     * below sends any destination in them to the direct outbound in every mode.
     */
    private val PRIVATE_CIDRS = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16",
        "100.64.0.0/10", "fc00::/7", "fe80::/10", "::1/128",
    )

    /**
     * routeMode（全局 / 白名单 / 黑名单）按应用分流，由服务在 VpnService.Builder 上生效，不进配置。
     * geoip.dat / geosite.dat 不写路径：内核从 Libv2ray.initCoreEnv 指定的目录（即 filesDir）读取。
     */
    fun build(node: JSONObject, filesDir: File, routeMode: Int, smartRoute: Boolean): String {
        // Each section is put onto one object in turn and serialized at the end; nothing is
        // validated here beyond what proxyOutbound checks.
        val root = JSONObject()

        root.put("log", JSONObject().put("loglevel", "warning"))

        // 内核自带 DNS：智能分流时国内域名走国内 DNS
        root.put("dns", JSONObject().put("servers", JSONArray().apply {
            // With smart routing, a server limited to geosite:cn domains is listed before the
            // general servers; without it only the two plain addresses are listed.
            if (smartRoute) {
                put(JSONObject().put("address", "223.5.5.5").put("domains", JSONArray().put("geosite:cn")))
            }
            // Entries without a domain list serve every other query.
            put("1.1.1.1")
            put("8.8.8.8")
        }))

        root.put("inbounds", JSONArray().put(JSONObject().apply {
            put("tag", TUN_TAG)
            put("protocol", "tun")
            // MTU 与服务端 Builder.setMtu(1400) 一致
            put("settings", JSONObject().put("name", "xray0").put("MTU", 1400))
            // Only HTTP and TLS are sniffed, so traffic of other protocols is routed by
            // destination IP alone and the geosite:cn domain rule cannot match it.
            put("sniffing", JSONObject().put("enabled", true)
                .put("destOverride", JSONArray().put("http").put("tls")))
        }))

        // 第一个出站即默认出站
        root.put("outbounds", JSONArray().apply {
            // proxyOutbound throws IllegalArgumentException for an unknown protocol and
            // JSONException when server is missing, so build returns no config for such a node.
            put(proxyOutbound(node))
            put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            // Target of the port-53 rule below; nothing else in this config routes to it.
            put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
        })

        // The empty stats object and the two policy flags make the core count bytes per outbound
        // tag. XrayStats.parse then keeps only the proxy tag.
        root.put("stats", JSONObject())
        root.put("policy", JSONObject().put("system", JSONObject()
            .put("statsOutboundUplink", true)
            .put("statsOutboundDownlink", true)))

        root.put("routing", JSONObject().apply {
            // IPIfNonMatch resolves a domain that matched no domain rule and retries the IP rules,
            // so geoip:cn can still catch it. AsIs leaves domains unresolved, which is enough when
            // the only IP rule is the private ranges.
            put("domainStrategy", if (smartRoute) "IPIfNonMatch" else "AsIs")
            // Rules are tried in order and the first match wins; traffic that matches none goes to
            // the first outbound, the proxy.
            put("rules", JSONArray().apply {
                // 只接管从 TUN 进来的 53 端口，内核自己的 DNS 查询不回环
                put(JSONObject().put("type", "field")
                    .put("inboundTag", JSONArray().put(TUN_TAG))
                    .put("port", "53")
                    .put("outboundTag", "dns-out"))
                // Private ranges go direct whatever the smart-route setting.
                put(JSONObject().put("type", "field").put("ip", JSONArray(PRIVATE_CIDRS)).put("outboundTag", "direct"))
                if (smartRoute) {
                    // Domain rule first, then the IP rule that IPIfNonMatch relies on.
                    put(JSONObject().put("type", "field").put("domain", JSONArray().put("geosite:cn")).put("outboundTag", "direct"))
                    put(JSONObject().put("type", "field").put("ip", JSONArray().put("geoip:cn")).put("outboundTag", "direct"))
                }
            })
        })

        // The two-space indent changes only the layout, not the content.
        return root.toString(2)
    }

    private fun proxyOutbound(node: JSONObject): JSONObject {
        // getString throws when server is absent; port, secret and protocol fall back to defaults
        // instead.
        val server = node.getString("server")
        val port = node.optInt("port", 443)
        // convert 把 uuid / password 放在同一个字段
        val secret = node.optString("uuid", "")
        // Lowercased so VLESS and vless both match. "ss" and "shadowsocks" share a branch and are
        // both written out as shadowsocks below.
        val protocol = node.optString("protocol", "vless").lowercase()
        val settings = when (protocol) {
            "vless" -> JSONObject().put("vnext", JSONArray().put(JSONObject().apply {
                put("address", server)
                put("port", port)
                put("users", JSONArray().put(JSONObject().apply {
                    put("id", secret)
                    // ifBlank also covers a value that is present but empty, which optString's
                    // default would not replace.
                    put("encryption", node.optString("encryption", "none").ifBlank { "none" })
                    // flow is left out entirely when empty rather than written as an empty string.
                    node.optString("flow", "").takeIf { it.isNotBlank() }?.let { put("flow", it) }
                }))
            }))
            "vmess" -> JSONObject().put("vnext", JSONArray().put(JSONObject().apply {
                put("address", server)
                put("port", port)
                put("users", JSONArray().put(JSONObject().apply {
                    put("id", secret)
                    // alter_id defaults to 0 when it is missing or not a number.
                    put("alterId", node.optInt("alter_id", 0))
                    // The node's method field doubles as the VMess security setting, defaulting to
                    // auto.
                    put("security", node.optString("method", "auto").ifBlank { "auto" })
                }))
            }))
            "trojan" -> JSONObject().put("servers", JSONArray().put(JSONObject().apply {
                put("address", server)
                put("port", port)
                put("password", secret)
            }))
            "ss", "shadowsocks" -> JSONObject().put("servers", JSONArray().put(JSONObject().apply {
                put("address", server)
                put("port", port)
                // Unlike the other fields, a missing method is written as an empty string with no
                // fallback.
                put("method", node.optString("method", ""))
                put("password", secret)
            }))
            else -> throw IllegalArgumentException("不支持的协议：$protocol")
        }
        return JSONObject().apply {
            put("tag", NodePayloads.PROXY_TAG)
            put("protocol", if (protocol == "ss") "shadowsocks" else protocol)
            put("settings", settings)
            // Every protocol gets its transport and security block from the same streamSettings
            // call.
            put("streamSettings", streamSettings(node))
        }
    }

    /**
     * Maps the node's transport onto Xray network names: blank or tcp gives tcp, h2 gives http,
     * and anything else passes through unchanged. Only ws, grpc and http get a settings block. For
     * example, transport "ws" with host "a.example" yields wsSettings {path "/", headers {Host
     * "a.example"}}.
     */
    private fun streamSettings(node: JSONObject): JSONObject {
        // h2 与 http 在 Xray 里同为 http（HTTP/2）传输
        val network = when (val t = node.optString("transport", "tcp").lowercase()) {
            "", "tcp" -> "tcp"
            "h2" -> "http"
            else -> t
        }
        val security = node.optString("security", "none").ifBlank { "none" }
        // path defaults to "/" for ws and http, also when the node holds an empty string.
        val path = node.optString("path", "/").ifBlank { "/" }
        val host = node.optString("host", "")
        val sni = node.optString("sni", "")
        val fingerprint = node.optString("fingerprint", "")
        return JSONObject().apply {
            put("network", network)
            put("security", security)
            when (network) {
                "ws" -> put("wsSettings", JSONObject().apply {
                    put("path", path)
                    if (host.isNotBlank()) put("headers", JSONObject().put("Host", host))
                })
                "grpc" -> put("grpcSettings", JSONObject().put("serviceName", node.optString("service_name", "")))
                "http" -> put("httpSettings", JSONObject().apply {
                    put("path", path)
                    if (host.isNotBlank()) put("host", JSONArray().put(host))
                })
            }
            // Only tls and reality get a settings block; none, or any other value, is written as
            // security with nothing added.
            when (security) {
                "tls" -> put("tlsSettings", JSONObject().apply {
                    if (sni.isNotBlank()) put("serverName", sni)
                    // Certificate checks stay on unless the node sets allow_insecure to true.
                    put("allowInsecure", node.optBoolean("allow_insecure", false))
                    if (fingerprint.isNotBlank()) put("fingerprint", fingerprint)
                    alpn(node)?.let { put("alpn", it) }
                })
                "reality" -> put("realitySettings", JSONObject().apply {
                    if (sni.isNotBlank()) put("serverName", sni)
                    // REALITY always gets a fingerprint, chrome when the node has none; tls gets
                    // one only if it is set.
                    put("fingerprint", fingerprint.ifBlank { "chrome" })
                    // A missing key or short id is written as an empty string.
                    put("publicKey", node.optString("reality_public_key", ""))
                    put("shortId", node.optString("reality_short_id", ""))
                })
            }
        }
    }

    /** alpn 可能是 "h2,http/1.1"，也可能是 Clash 列表经 optString 得到的 JSON 数组文本。 */
    private fun alpn(node: JSONObject): JSONArray? {
        val raw = node.optString("alpn", "").trim()
        // An absent, empty or whitespace-only alpn gives null, so tlsSettings gets no alpn key.
        if (raw.isEmpty()) return null
        // A value starting with [ is parsed as JSON; malformed text throws JSONException out of
        // build.
        if (raw.startsWith("[")) return JSONArray(raw)
        return JSONArray().apply {
            // Comma list: " h2, http/1.1," becomes ["h2", "http/1.1"], with empty pieces dropped.
            raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { put(it) }
        }
    }
}
