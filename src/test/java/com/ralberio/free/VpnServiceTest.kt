/*
 * Drives RalberioVpnService under Robolectric against an in-process Backend listening on
 * Api.BASE's port, and checks the outcome through VpnState, the written Xray config and the
 * backend's request log. Before each test, setUp gives the test a fresh backend, a reset VpnState
 * and a device token stored in prefs, which the service reads when it starts. Each test starts the
 * service through start() or connect(), and tearDown sends ACTION_STOP to every controller
 * started. The last test calls XrayConfig.build and XrayStats.parse directly, without the service.
 */
package com.ralberio.free

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.ralberio.free.core.VpnState
import com.ralberio.free.core.XrayConfig
import com.ralberio.free.core.XrayStats
import com.ralberio.free.data.Api
import com.ralberio.free.service.RalberioVpnService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private lateinit var backend: Backend
    private lateinit var token: String
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("ralberio", Context.MODE_PRIVATE)
    /**
     * Holds every controller start() made, including ones already stopped, so tearDown can stop
     * whichever are still running.
     */
    private val started = ArrayList<ServiceController<RalberioVpnService>>()

    @Before
    fun setUp() {
        // Binding Api.BASE's port lets the app's own Api calls reach this backend, so it must be
        // up before the token request below.
        backend = Backend(java.net.URI(Api.BASE).port).start()
        // VpnState is shared across tests, so a state or message left by an earlier test could
        // otherwise satisfy a waitUntil at once.
        VpnState.reset()
        ShadowVpnBuilder.last = null
        // The backend keeps one account per device_id, and a fresh backend per test means this
        // account always starts with zero usage.
        token = runBlocking { Api.post("/api/auth/device", JSONObject().put("device_id", "dev-c2").toString()) }
            .getString("token")
        // commit() writes synchronously, so the token is stored before the service is started.
        prefs.edit().putString("token", token).commit()
    }

    @After
    fun tearDown() {
        // runCatching keeps tearDown going when a controller's service has already stopped itself
        // or been stopped by the test.
        started.forEach { runCatching { it.withIntent(intent(RalberioVpnService.ACTION_STOP)).startCommand(0, 9) } }
        backend.stop()
    }

    private fun intent(action: String) = Intent(app, RalberioVpnService::class.java).setAction(action)

    /**
     * Polls cond every 50 ms and idles the main looper between checks, so work the service posts
     * to the main thread can run while the test waits.
     */
    private fun waitUntil(ms: Long, what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("no $what; state ${VpnState.state.value} ${VpnState.message.value}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Returns right after the start command without waiting for a connection;
     * refusedSessionFailsWithReason relies on this.
     */
    private fun start(): ServiceController<RalberioVpnService> =
        Robolectric.buildService(RalberioVpnService::class.java, intent(RalberioVpnService.ACTION_START))
            .create().startCommand(0, 1).also { started += it }

    private fun connect(): ServiceController<RalberioVpnService> =
        start().also { waitUntil(10_000, "connected") { VpnState.state.value == VpnState.CONNECTED } }

    /**
     * The backend lists 节点A at index 0 and 节点B at index 1, each with the port of its own local TCP
     * listener.
     */
    private fun nodePort(i: Int) = runBlocking { Api.get("/api/sub/nodes", token) }
        .getJSONArray("nodes").getJSONObject(i).getJSONObject("config").getInt("port")

    /**
     * Reads the config the service wrote to private filesDir; outbound 0 is the proxy, as
     * xrayConfigMapsNodesAndStatsParse checks.
     */
    private fun writtenPort(): Int = JSONObject(File(app.filesDir, "xray_config.json").readText())
        .getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
        .getJSONArray("vnext").getJSONObject(0).getInt("port")

    /**
     * State is asserted right after startCommand, with no wait, so the stop path must set STOPPED
     * on the calling thread.
     */
    private fun stop(ctl: ServiceController<RalberioVpnService>) {
        ctl.withIntent(intent(RalberioVpnService.ACTION_STOP)).startCommand(0, 2)
        assertEquals(VpnState.STOPPED, VpnState.state.value)
    }

    @Test
    fun connectsToSelectedNodeThenToFirst() {
        // Selecting 节点B, the second node, means the written port must be nodePort(1).
        prefs.edit().putString("selected_node", "节点B").commit()
        val b = connect()
        assertEquals("节点B", VpnState.nodeName.value)
        assertTrue(RalberioVpnService.isRunning)
        val tun = ShadowVpnBuilder.last!!
        assertTrue(tun.addresses.toString(), "10.10.10.1/30" in tun.addresses)
        assertTrue(tun.routes.toString(), "0.0.0.0/0" in tun.routes)
        assertEquals(nodePort(1), writtenPort())
        // The config holds the node's credentials: private storage only.
        assertFalse(File(app.getExternalFilesDir(null), "xray_config.json").exists())
        stop(b)

        // With no selection the service falls back to the first node, so the expected port becomes
        // nodePort(0).
        prefs.edit().remove("selected_node").commit()
        connect()
        assertEquals("节点A", VpnState.nodeName.value)
        assertEquals("节点A", RalberioVpnService.currentNode)
        assertEquals(nodePort(0), writtenPort())
    }

    @Test
    fun refusedSessionFailsWithReason() {
        // A quota of 0 GB refuses at once, because the backend refuses when used GB (0) >= quota
        // (0).
        backend.dailyQuotaGb = 0.0
        start()
        waitUntil(10_000, "refusal") { VpnState.message.value != null }
        assertTrue(VpnState.state.value in listOf(VpnState.ERROR, VpnState.STOPPED))
        assertEquals("今日免费流量已用完，请明天再来", VpnState.message.value)
        // No TUN may be built when session/start is refused.
        assertNull(ShadowVpnBuilder.last)
        assertFalse(RalberioVpnService.isRunning)
    }

    @Test
    fun tunBytesAreReportedAndShownByLive() {
        connect()
        // The core counts what it reads from the TUN as proxy uplink, and the service then reports
        // it, so the backend's usedBytes grows.
        ShadowVpnBuilder.last!!.write(ByteArray(4096) { it.toByte() })
        waitUntil(10_000, "usage report") { "POST /api/usage/report" in backend.requests }
        val live = runBlocking { Api.get("/api/live", token) }
        // used_gb is bytes / 2^30, so 4096 bytes is about 3.8e-6 GB: small but above zero.
        assertTrue(live.toString(), live.getDouble("used_gb") > 0)
        assertTrue(VpnState.upload.value >= 4096)
    }

    @Test
    fun pingStopsServiceOnSpentQuotaAndOn401() {
        val kicked = connect()
        // Lowering the quota mid-session makes the next session/ping answer with a refusal, which
        // must make the service stop itself.
        backend.dailyQuotaGb = 0.0
        waitUntil(10_000, "kick") { VpnState.state.value == VpnState.STOPPED }
        assertEquals("今日免费流量已用完，请明天再来", VpnState.message.value)
        assertTrue(shadowOf(kicked.get()).isStoppedBySelf)

        // The quota is restored so that the same account, still near zero usage, can connect
        // again.
        backend.dailyQuotaGb = 1.0
        val revoked = connect()
        // Clearing the tokens makes every signed-in path answer 401, including session/ping.
        backend.revokeTokens()
        waitUntil(10_000, "stop on 401") { VpnState.state.value == VpnState.STOPPED }
        assertTrue(shadowOf(revoked.get()).isStoppedBySelf)
        assertFalse(RalberioVpnService.isRunning)
        // The log covers both stops in this test, so neither the quota kick nor the 401 stop may
        // send session/disconnect.
        assertFalse("POST /api/session/disconnect" in backend.requests)
    }

    @Test
    fun failsOverToNextNodeWhenCoreStopsAnswering() {
        connect()
        assertEquals("节点A", VpnState.nodeName.value)
        // With 节点A's listener closed, TCP probes to it fail; the long wait leaves room for
        // repeated failed probes before the move to 节点B.
        backend.closeNode(0)
        waitUntil(55_000, "fail-over") { VpnState.nodeName.value == "节点B" && VpnState.state.value == VpnState.CONNECTED }
        assertEquals("节点B", RalberioVpnService.currentNode)
    }

    @Test
    fun stopRevokeAndNotificationActionDisconnect() {
        // Counts over the whole log, so the expected totals go 1, 2, 3 as each way of stopping
        // adds one.
        fun disconnects() = backend.requests.count { it == "POST /api/session/disconnect" }
        stop(connect())
        // STOPPED is set synchronously, but the disconnect request arrives later, hence the wait.
        waitUntil(5_000, "disconnect on STOP") { disconnects() == 1 }

        connect().get().onRevoke()
        assertEquals(VpnState.STOPPED, VpnState.state.value)
        waitUntil(5_000, "disconnect on revoke") { disconnects() == 2 }

        val ctl = connect()
        val n = shadowOf(ctl.get()).lastForegroundNotification
        // The first notification action's PendingIntent must carry ACTION_STOP; firing it through
        // the same controller reaches the running service.
        val stopIntent = shadowOf(n.actions[0].actionIntent).savedIntent
        assertEquals(RalberioVpnService.ACTION_STOP, stopIntent.action)
        ctl.withIntent(stopIntent).startCommand(0, 3)
        assertEquals(VpnState.STOPPED, VpnState.state.value)
        assertFalse(RalberioVpnService.isRunning)
        waitUntil(5_000, "disconnect on notification stop") { disconnects() == 3 }
    }

    @Test
    fun xrayConfigMapsNodesAndStatsParse() {
        // Every node gets a fixed server and port; smart=true is what adds the geo routing rules.
        fun build(node: JSONObject, smart: Boolean = false) =
            JSONObject(XrayConfig.build(node.put("server", "127.0.0.1").put("port", 1), File("."), 0, smart))
        fun out(c: JSONObject) = c.getJSONArray("outbounds").getJSONObject(0)
        fun stream(c: JSONObject) = out(c).getJSONObject("streamSettings")

        val vless = build(JSONObject().put("protocol", "vless").put("uuid", "u1").put("flow", "xtls-rprx-vision")
            .put("transport", "tcp").put("security", "reality").put("sni", "s.test")
            .put("reality_public_key", "pk").put("reality_short_id", "ab"), smart = true)
        assertEquals("proxy", out(vless).getString("tag"))
        val user = out(vless).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0)
        assertEquals("u1 none xtls-rprx-vision", "${user.getString("id")} ${user.getString("encryption")} ${user.getString("flow")}")
        val reality = stream(vless).getJSONObject("realitySettings")
        assertEquals("s.test pk ab", "${reality.getString("serverName")} ${reality.getString("publicKey")} ${reality.getString("shortId")}")
        val rules = vless.getJSONObject("routing").getJSONArray("rules").toString()
        assertTrue(rules, "geosite:cn" in rules && "geoip:cn" in rules && "192.168.0.0" in rules)
        // The proxy outbound must come first, since the core treats outbound 0 as the default and
        // reports traffic under its tag.
        assertEquals(listOf("proxy", "direct", "block"), (0..2).map { vless.getJSONArray("outbounds").getJSONObject(it).getString("tag") })

        val vmess = build(JSONObject().put("protocol", "vmess").put("uuid", "u2").put("alter_id", 2).put("transport", "ws")
            .put("path", "/w").put("host", "h.test").put("security", "tls").put("sni", "s.test").put("alpn", "h2,http/1.1")
            .put("allow_insecure", true))
        assertEquals(2, out(vmess).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).getInt("alterId"))
        assertEquals("/w", stream(vmess).getJSONObject("wsSettings").getString("path"))
        assertEquals("h.test", stream(vmess).getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        val tls = stream(vmess).getJSONObject("tlsSettings")
        assertEquals("s.test true", "${tls.getString("serverName")} ${tls.getBoolean("allowInsecure")}")
        assertEquals(listOf("h2", "http/1.1"), tls.getJSONArray("alpn").let { a -> List(a.length()) { a.getString(it) } })
        // Without smart, no geosite rule is written.
        assertFalse("geosite" in vmess.toString())

        val trojan = build(JSONObject().put("protocol", "trojan").put("uuid", "pw").put("transport", "grpc").put("service_name", "g"))
        assertEquals("pw", out(trojan).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("password"))
        assertEquals("g", stream(trojan).getJSONObject("grpcSettings").getString("serviceName"))
        // A node with no security field maps to "none".
        assertEquals("none", stream(trojan).getString("security"))

        val ss = build(JSONObject().put("protocol", "ss").put("uuid", "pw").put("method", "aes-128-gcm").put("transport", "h2").put("path", "/h"))
        assertEquals("shadowsocks", out(ss).getString("protocol"))
        assertEquals("aes-128-gcm", out(ss).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("method"))
        // The h2 transport maps to network "http" with httpSettings.
        assertEquals("http /h", "${stream(ss).getString("network")} ${stream(ss).getJSONObject("httpSettings").getString("path")}")
        // An unsupported protocol makes build throw rather than return a config.
        assertTrue(runCatching { build(JSONObject().put("protocol", "hysteria")) }.isFailure)

        // Only proxy entries count, and malformed ones are skipped: uplink 10 (the "x" value, the
        // direct entry, junk and the empty item are dropped), downlink 7 + 3 = 10.
        assertEquals(10L to 10L, XrayStats.parse("proxy,uplink,10;direct,uplink,5;proxy,downlink,7;proxy,uplink,x;junk;;proxy,downlink,3"))
        assertEquals(0L to 0L, XrayStats.parse(""))
        // Input made only of empty or malformed entries gives zero for both directions instead of
        // throwing.
        assertEquals(0L to 0L, XrayStats.parse(",,,;proxy,,;\u0000"))
    }
}
