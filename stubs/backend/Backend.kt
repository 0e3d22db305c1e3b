/*
 * Stand-in for the app's backend (the server at Api.BASE) and for its Telegram bot, which here is
 * just issueCode(). An in-memory HTTP server on 127.0.0.1 that answers every path the app calls
 * and nothing else, computing each answer from what it holds: accounts by device id and by token,
 * usage in bytes, the daily quota in GB, one-time codes, notices. Its nodes point at plain TCP
 * listeners it opens on 127.0.0.1; its port is Api.BASE's unless given. On its own: main [port]
 * [update.apk] [versionCode] [versionName].
 */
package stubs.backend

import com.ralberio.free.data.Api
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.random.Random

class Backend(
    private val port: Int = URI(Api.BASE).port,
    private val updateApk: File? = null,
    @Volatile var updateVersionCode: Int = 0,
    private val updateVersionName: String = "",
) {
    private class User {
        val uuid = UUID.randomUUID().toString()
        var usedBytes = 0L
        var banReason: String? = null
    }

    private val users = HashMap<String, User>()        // by device id: one account per device
    private val tokens = HashMap<String, User>()       // by token
    private val codes = HashSet<String>()              // issued, not yet used
    private val usedCodes = HashSet<String>()
    // Signs the security config; made here, so the app's built-in public key refuses it.
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val apiSecret = UUID.randomUUID().toString()
    private val nodeNames = listOf("节点A", "节点B")
    private val nodeSockets = ArrayList<ServerSocket>()
    private val log = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService

    /** "METHOD /path" of every request, in order. */
    val requests: List<String> get() = log
    @Volatile var dailyQuotaGb = 1.0
    @Volatile var updateForce = false
    /** Each {id, title, content, kind}, sent with /api/live. */
    val notices: MutableList<JSONObject> = CopyOnWriteArrayList()

    fun start(): Backend {
        repeat(nodeNames.size) {
            val ss = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            nodeSockets += ss
            // Accepts and closes at once, so a TCP connect to the node succeeds while it is open.
            Thread { try { while (true) ss.accept().close() } catch (_: Exception) {} }
                .apply { isDaemon = true }.start()
        }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
        nodeSockets.forEach { runCatching { it.close() } }
    }

    /** A new one-time six-digit code, as the Telegram bot would send it. */
    @Synchronized
    fun issueCode(): String {
        var c: String
        do { c = Random.nextInt(100_000, 1_000_000).toString() } while (c in codes || c in usedCodes)
        codes += c
        return c
    }

    @Synchronized
    fun revokeTokens() { tokens.clear() }

    fun closeNode(index: Int) { nodeSockets[index].close() }

    private fun handle(ex: HttpExchange) {
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        log += route
        try {
            if (updateApk != null && (route == "GET /files/update.apk" || route == "GET /mirror/update.apk")) {
                send(ex, 200, updateApk.readBytes(), "application/vnd.android.package-archive")
                return
            }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (code, json) = try {
                synchronized(this) { answer(route, JSONObject(body.ifBlank { "{}" }), token) }
            } catch (_: JSONException) { 400 to detail("请求格式错误") }
            send(ex, code, json.toString().toByteArray(), "application/json; charset=utf-8")
        } finally {
            ex.close()
        }
    }

    /** The answer to one request: status and JSON body, from the state and what was sent. */
    private fun answer(route: String, req: JSONObject, token: String?): Pair<Int, JSONObject> {
        val user = token?.let { tokens[it] }
        // Paths that need a token answer 401 for an unknown or revoked one.
        fun signedIn(f: (User) -> JSONObject) =
            if (user == null) 401 to detail("登录已失效，请重新登录") else 200 to f(user)
        return when (route) {
            "POST /api/auth/device" -> 200 to JSONObject().put("token", newToken(req))
            "POST /api/auth/tg/verify" -> {
                val code = req.optString("code")
                when {
                    code in usedCodes -> 400 to detail("授权码已被使用")
                    code !in codes -> 400 to detail("授权码无效")
                    else -> {
                        codes -= code; usedCodes += code
                        200 to JSONObject().put("token", newToken(req))
                    }
                }
            }
            "GET /api/app/version" -> 200 to version()
            "GET /api/config/security" -> 200 to signedConfig()
            "GET /api/live" -> signedIn { u ->
                JSONObject().put("ok", u.banReason == null)
                    .put("balance", max(0.0, dailyQuotaGb - usedGb(u)))
                    .put("used_gb", usedGb(u))
                    .put("status", if (u.banReason != null) "banned" else if (refusal(u) != null) "exhausted" else "active")
                    .put("quota_gb", dailyQuotaGb)
                    .put("notices", JSONArray().apply { notices.forEach { put(it) } })
            }
            // This stand-in's own rule: a report showing a hook bans the account at once; the
            // other flags are taken as sent.
            "POST /api/device/report" -> signedIn { u ->
                if (req.optBoolean("hook")) u.banReason = "检测到 Hook 框架，账号已被封禁"
                JSONObject().put("banned", u.banReason != null).put("reason", u.banReason ?: "")
            }
            "POST /api/session/start" -> signedIn { u ->
                refusal(u)?.let { refuse(it) } ?: JSONObject().put("ok", true).put("nodes", nodes(u))
            }
            "GET /api/sub/nodes" -> signedIn { u -> JSONObject().put("nodes", nodes(u)) }
            "POST /api/session/ping" -> signedIn { u -> refusal(u)?.let { refuse(it) } ?: ok() }
            "POST /api/usage/report" -> signedIn { u ->
                u.usedBytes += req.optLong("up_bytes") + req.optLong("down_bytes")
                ok()
            }
            "POST /api/session/disconnect", "POST /api/session/offline" -> signedIn { ok() }
            else -> 404 to detail("Not Found")
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /** A fresh token for the account of the request's device_id, made on first sight. */
    private fun newToken(req: JSONObject): String {
        val u = users.getOrPut(req.optString("device_id")) { User() }
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = u
        return t
    }

    private fun usedGb(u: User) = u.usedBytes / GB

    /** Why this account may not use a session now, or null. */
    private fun refusal(u: User): String? =
        u.banReason ?: if (usedGb(u) >= dailyQuotaGb) "今日免费流量已用完，请明天再来" else null

    private fun ok() = JSONObject().put("ok", true)
    private fun refuse(reason: String) = JSONObject().put("ok", false).put("reason", reason)
    private fun detail(msg: String) = JSONObject().put("detail", msg)

    private fun base() = "http://127.0.0.1:${server.address.port}"

    /** Clash-style vless nodes with the account's uuid, each pointing at one of our listeners. */
    private fun nodes(u: User) = JSONArray().apply {
        nodeNames.forEachIndexed { i, name ->
            val cfg = JSONObject().put("name", name).put("type", "vless")
                .put("server", "127.0.0.1").put("port", nodeSockets[i].localPort)
                .put("uuid", u.uuid).put("network", "tcp").put("tls", false).put("udp", true)
            put(JSONObject().put("name", name).put("config", cfg))
        }
    }

    private fun version(): JSONObject {
        val f = updateApk ?: return JSONObject().put("version_code", 0)
        return JSONObject().put("version_code", updateVersionCode).put("version_name", updateVersionName)
            .put("url", "${base()}/files/update.apk")
            .put("mirrors", JSONArray().put("${base()}/mirror/update.apk"))
            .put("changelog", "修复已知问题，提升连接稳定性。")
            .put("force", updateForce)
            .put("size", f.length())
    }

    /** {payload, signature}: the config JSON and its SHA256withRSA signature, both Base64. */
    private fun signedConfig(): JSONObject {
        val cfg = JSONObject().put("sig_sha256", "").put("api_base", base())
            .put("api_secret", apiSecret).put("min_version_code", 1)
            .put("ts", System.currentTimeMillis() / 1000)
            .put("app", JSONObject().put("name", "疾风旗下免费加速"))
        val bytes = cfg.toString().toByteArray()
        val sig = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(bytes); sign() }
        val b64 = Base64.getEncoder()
        return JSONObject().put("payload", b64.encodeToString(bytes)).put("signature", b64.encodeToString(sig))
    }

    private companion object {
        const val GB = 1024.0 * 1024 * 1024
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: URI(Api.BASE).port
    val apk = args.getOrNull(1)?.let(::File)
    val b = Backend(port, apk, args.getOrNull(2)?.toInt() ?: 0, args.getOrNull(3) ?: "").start()
    println("backend stand-in on http://127.0.0.1:$port")
    println("Telegram code: ${b.issueCode()}")
}
