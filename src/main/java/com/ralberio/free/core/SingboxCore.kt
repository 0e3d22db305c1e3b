/*
 * Turns a list of Clash-style node objects into a sing-box JSON config, writes it to disk, runs
 * the bundled sing-box binary as a child process, and lets callers stop or probe that process.
 * buildConfig only builds text: it returns the config, or an empty string when no node is usable,
 * and start consumes that text. start, stop and isAlive share the single process field. running
 * reflects whether start has launched a process that has not been stopped or seen to exit early.
 * Call stop before starting with a different config, since start returns early while running is
 * true.
 */
package com.ralberio.free.core

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * sing-box 内核封装（启用 Clash API）。
 *
 * - 二进制：nativeLibraryDir/libsingbox.so
 * - 路由：仅 IPv4，私网直连，其它走 sing-box selector
 * - 本地入站：mixed（SOCKS + HTTP）
 * - Clash API：127.0.0.1:clashPort
 * - 选择器：outbounds 第一个为 selector tag="proxy"
 */
object SingboxCore {
    private const val TAG = "SingboxCore"
    /**
     * Holds the one child process launched by start; stop clears it and isAlive reads it.
     */
    @Volatile private var process: Process? = null
    /**
     * Volatile because the startup watcher thread in start may set it to false while other threads
     * read it.
     */
    @Volatile var running: Boolean = false
        private set

    private fun binPath(ctx: Context): File = File(ctx.applicationInfo.nativeLibraryDir, "libsingbox.so")
    /**
     * Created on first use; the same directory serves as the process's working directory, its HOME
     * and the sing-box -D directory.
     */
    private fun workDir(ctx: Context): File = File(ctx.filesDir, "singbox").apply { if (!exists()) mkdirs() }

    /**
     * 构造 sing-box JSON 配置。
     * @param socksPort  mixed 入站端口
     * @param clashPort  Clash API 端口
     * @param nodeConfigs Clash 格式的节点配置 JSONObject 列表
     * @param selected 选择器默认节点 tag（无效时取第一个节点）
     */
    fun buildConfig(
        socksPort: Int,
        clashPort: Int,
        nodeConfigs: List<JSONObject>,
        selected: String
    ): String {
        val root = JSONObject()

        // 日志
        root.put("log", JSONObject().apply {
            put("level", "warn")
            put("timestamp", true)
        })

        // 本地入站：mixed（SOCKS + HTTP）
        root.put("inbounds", JSONArray().apply {
            put(JSONObject().apply {
                put("type", "mixed")
                put("tag", "mixed-in")
                put("listen", "127.0.0.1")
                put("listen_port", socksPort)
            })
        })

        // 出站：节点 + selector + direct
        val outs = JSONArray()
        // Only nodes with both a server and a uuid get an outbound and a tag; the rest are
        // skipped, so tags and outs always keep the same length and order.
        val tags = mutableListOf<String>()
        for (node in nodeConfigs) {
            // A missing or blank name falls back to the tag node.
            val tag = node.optString("name", "node").ifBlank { "node" }
            val server = node.optString("server", "")
            val uuid = node.optString("uuid", "")
            if (server.isBlank() || uuid.isBlank()) continue
            val ob = JSONObject()
            tags.add(tag)
            // Type defaults to vless and port to 443 when the node leaves them out.
            ob.put("type", node.optString("type", "vless"))
            ob.put("tag", tag)
            ob.put("server", server)
            ob.put("server_port", node.optInt("port", 443))
            ob.put("uuid", uuid)
            val flow = node.optString("flow", "")
            if (flow.isNotBlank()) ob.put("flow", flow)
            // TLS
            if (node.optBoolean("tls", false)) {
                val tls = JSONObject().apply {
                    put("enabled", true)
                    val sni = node.optString("servername", "")
                    if (sni.isNotBlank()) put("server_name", sni)
                    // skip-cert-verify maps to insecure and is always written, as false when
                    // absent.
                    put("insecure", node.optBoolean("skip-cert-verify", false))
                    val fp = node.optString("client-fingerprint", "")
                    if (fp.isNotBlank()) {
                        put("utls", JSONObject().apply {
                            put("enabled", true)
                            put("fingerprint", mapFingerprint(fp))
                        })
                    }
                }
                // Reality
                val reality = node.optJSONObject("reality-opts")
                // Reality settings are added only inside the TLS block, so a node with
                // reality-opts but tls false gets none.
                if (reality != null) {
                    tls.put("reality", JSONObject().apply {
                        put("enabled", true)
                        put("public_key", reality.optString("public-key", ""))
                        val sid = reality.optString("short-id", "")
                        if (sid.isNotBlank()) put("short_id", sid)
                    })
                }
                ob.put("tls", tls)
            }
            // 传输层（Clash 格式 → sing-box 格式）
            when (node.optString("network", "tcp").lowercase()) {
                "ws" -> {
                    // Network defaults to tcp; tcp, and any value other than ws, grpc, h2 or http,
                    // leave the transport key out.
                    val wsOpts = node.optJSONObject("ws-opts")
                    ob.put("transport", JSONObject().apply {
                        put("type", "ws")
                        if (wsOpts != null) {
                            put("path", wsOpts.optString("path", "/"))
                            // headers 展平为字符串 map
                            val hdrs = wsOpts.optJSONObject("headers")
                            if (hdrs != null) {
                                val flat = JSONObject()
                                val keys = hdrs.keys()
                                while (keys.hasNext()) {
                                    val k = keys.next()
                                    // optString turns each header value into text, e.g. a numeric
                                    // value 1 becomes "1".
                                    flat.put(k, hdrs.optString(k))
                                }
                                if (flat.length() > 0) put("headers", flat)
                            }
                            // WS early data：sing-box 用蛇形字段名 max_early_data
                            val med = wsOpts.optInt("max-early-data", 0)
                            // Early data applies only when max-early-data is positive, e.g. 2048
                            // gives max_early_data 2048; with 0 or a missing value the header name
                            // is ignored as well.
                            if (med > 0) {
                                put("max_early_data", med)
                                val edName = wsOpts.optString("early-data-header-name", "")
                                if (edName.isNotBlank()) put("early_data_header_name", edName)
                            }
                        }
                    })
                }
                "grpc" -> {
                    val grpcOpts = node.optJSONObject("grpc-opts")
                    ob.put("transport", JSONObject().apply {
                        put("type", "grpc")
                        if (grpcOpts != null) {
                            put("service_name", grpcOpts.optString("grpc-service-name", ""))
                        }
                    })
                }
                "h2", "http" -> {
                    ob.put("transport", JSONObject().apply {
                        put("type", "http")
                    })
                }
            }
            outs.put(ob)
        }
        // An empty result tells the caller there is nothing to run; start itself does not check
        // for it.
        if (tags.isEmpty()) return ""  // 无有效节点
        // 选择器默认值
        val defaultTag = if (selected.isNotBlank() && tags.contains(selected)) selected else tags[0]
        // 选择器：第一个 outbound，tag="proxy"
        val outbounds = JSONArray()
        // The selector lists every node tag in build order and comes first, followed by the node
        // outbounds and then direct; route final and dns-proxy both point at its tag proxy.
        outbounds.put(JSONObject().apply {
            put("type", "selector")
            put("tag", "proxy")
            put("outbounds", JSONArray().apply { tags.forEach { put(it) } })
            put("default", defaultTag)
        })
        // 节点出站
        for (i in 0 until outs.length()) outbounds.put(outs.get(i))
        // 直连
        outbounds.put(JSONObject().apply {
            put("type", "direct")
            put("tag", "direct")
        })
        root.put("outbounds", outbounds)

        // 路由（私网直连，其余走 proxy）
        root.put("route", JSONObject().apply {
            put("rules", JSONArray().apply {
                // Private, loopback and link-local IPv4 ranges go to direct; everything else
                // reaches the final outbound proxy.
                put(JSONObject().apply {
                    put("ip_cidr", JSONArray().apply {
                        put("10.0.0.0/8")
                        put("172.16.0.0/12")
                        put("192.168.0.0/16")
                        put("127.0.0.0/8")
                        put("169.254.0.0/16")
                    })
                    put("outbound", "direct")
                })
            })
            put("final", "proxy")
            put("auto_detect_interface", true)
            // 出站域名默认用 dns-direct 解析
            put("default_domain_resolver", JSONObject().apply { put("server", "dns-direct") })
        })

        // DNS（禁用 IPv6）
        root.put("dns", JSONObject().apply {
            put("servers", JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "dns-direct")
                    put("type", "udp")
                    put("server", "223.5.5.5")
                })
                put(JSONObject().apply {
                    put("tag", "dns-proxy")
                    put("type", "https")
                    put("server", "1.1.1.1")
                    put("path", "/dns-query")
                    // This server is reached through the proxy selector, and as the DNS final it
                    // answers every query.
                    put("detour", "proxy")
                })
            })
            put("final", "dns-proxy")
            // ipv4_only matches the IPv4-only route rules above.
            put("strategy", "ipv4_only")
        })

        // 实验性（Clash API）
        root.put("experimental", JSONObject().apply {
            put("clash_api", JSONObject().apply {
                // The Clash API listens only on loopback, at clashPort.
                put("external_controller", "127.0.0.1:$clashPort")
            })
            put("cache_file", JSONObject().apply {
                put("enabled", false)
            })
        })

        // Indented by two spaces, so the written config files are readable.
        return root.toString(2)
    }

    private fun mapFingerprint(fp: String): String {
        // Known fingerprints pass through in lower case, e.g. Chrome becomes chrome; any other
        // value becomes chrome.
        return when (fp.lowercase()) {
            "chrome" -> "chrome"; "edge" -> "edge"; "firefox" -> "firefox"
            "safari" -> "safari"; "ios" -> "ios"; "android" -> "android"
            "randomized" -> "randomized"; "random" -> "random"; "360" -> "360"; "qq" -> "qq"
            else -> "chrome"
        }
    }

    fun start(ctx: Context, configJson: String): Boolean {
        // Returns true without writing the new config when a process is already marked running.
        if (running) return true
        val bin = binPath(ctx)
        if (!bin.exists()) { Log.e(TAG, "二进制不存在: ${bin.absolutePath}"); return false }
        val wd = workDir(ctx)
        val cfg = File(wd, "config.json")
        // Written before launch because the binary reads it from this path via -c.
        cfg.writeText(configJson)
        // 兜底：再落一份到私有 files 目录（配置含节点凭据）
        runCatching { File(ctx.filesDir, "singbox.json").writeText(configJson) }
        if (!bin.canExecute()) runCatching { bin.setExecutable(true) }
        val pb = ProcessBuilder(bin.absolutePath, "run", "-c", cfg.absolutePath, "-D", wd.absolutePath)
        // Merging stderr into stdout lets the single reader thread below drain both streams, so
        // the child does not block on a full pipe.
        pb.redirectErrorStream(true)
        pb.directory(wd)
        pb.environment()["HOME"] = wd.absolutePath
        pb.environment()["TMPDIR"] = ctx.cacheDir.absolutePath
        try {
            val p = pb.start()
            process = p
            running = true
            // The log goes to external files when available, else to internal files, and is
            // emptied on each start.
            val logFile = runCatching { File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "singbox.log") }
                .getOrElse { File(ctx.filesDir, "singbox.log") }
            runCatching { logFile.writeText("") }
            // This daemon thread copies every output line to the log file and to logcat until the
            // stream ends.
            Thread {
                runCatching {
                    p.inputStream.bufferedReader().use { r ->
                        r.lineSequence().forEach { line ->
                            runCatching { logFile.appendText(line + "\n") }
                            Log.i("SingboxOut", line)
                        }
                    }
                }
            }.apply { isDaemon = true }.start()
            // After 1.5 seconds, a process that has already exited flips running back to false,
            // unless a later start has replaced it. start has returned true by then, so callers
            // see an early exit only through running or isAlive.
            Thread {
                runCatching {
                    Thread.sleep(1500)
                    if (!p.isAlive && process === p) {
                        running = false
                        Log.e(TAG, "sing-box 启动后立即退出")
                    }
                }
            }.start()
            return true
        } catch (e: IOException) {
            Log.e(TAG, "启动失败: ${e.message}")
            running = false
            return false
        }
    }

    fun stop() {
        // destroy asks the process to end, and stop waits up to 3 seconds for it to let go of
        // its ports before the state is cleared.
        runCatching { process?.let { it.destroy(); it.waitFor(3, TimeUnit.SECONDS) } }
        process = null
        running = false
    }

    fun isAlive(): Boolean = process?.let {
        // exitValue throws IllegalThreadStateException while the process still runs, so the
        // exception means alive; with no process the result is false.
        try { it.exitValue(); false } catch (_: IllegalThreadStateException) { true }
    } ?: false
}
