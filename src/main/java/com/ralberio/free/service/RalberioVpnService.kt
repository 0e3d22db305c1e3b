/*
 * Runs an Android VpnService that asks the server for a session and a node list, builds an Xray
 * config for one node and hands the descriptor of a TUN interface to a libv2ray core controller.
 * The start path goes onStartCommand, a worker thread, prepareAndStart, startCore, then launchCore
 * and ensureTun. After the core starts, the service runs a traffic poller, a session ping loop, an
 * availability watchdog and a default-network callback. The watchdog escalates from relaunching
 * the same config, to switching to the next node, to re-running session start. The controller,
 * tunInterface, lastConfig, sessionToken and both coroutine scopes are shared by threads,
 * coroutines and callbacks; the methods that replace the core are @Synchronized on the service.
 * shutdownCore tears all of it down and publishes the result through VpnState.
 */
package com.ralberio.free.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ralberio.free.MainActivity
import com.ralberio.free.core.NodePayloads
import com.ralberio.free.core.VpnState
import com.ralberio.free.core.XrayStats
import com.ralberio.free.data.Api
import com.ralberio.free.data.ApiAuthError
import com.ralberio.free.security.Hardening
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONObject

class RalberioVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.ralberio.free.START"
        const val ACTION_STOP = "com.ralberio.free.STOP"
        private const val TAG = "RalberioVpn"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1001

        /**
         * Kept in the companion so UI code can read status without binding to the service;
         * volatile because worker threads and coroutines write them.
         */
        @Volatile private var running = false
        @Volatile private var node: String = ""

        /**
         * probeLatency tries these in order and stops at the first one that returns a positive
         * delay.
         */
        private val PROBE_URLS = listOf(
            "http://1.1.1.1/cdn-cgi/trace",
            "http://cp.cloudflare.com/generate_204",
            "http://connectivitycheck.gstatic.com/generate_204",
        )

        val isRunning: Boolean get() = running
        val currentNode: String get() = node

        /**
         * startForegroundService obliges the service to call startForeground soon, which the
         * ACTION_START branch does before it spawns its worker thread.
         */
        fun start(context: Context) {
            val i = Intent(context, RalberioVpnService::class.java).setAction(ACTION_START)
            context.startForegroundService(i)
        }

        /**
         * startService can throw when the app is not allowed to start services, for example from
         * the background; that failure is swallowed, so stopping is best-effort.
         */
        fun stop(context: Context) {
            val i = Intent(context, RalberioVpnService::class.java).setAction(ACTION_STOP)
            try {
                context.startService(i)
            } catch (e: Throwable) {
                // ignored
            }
        }
    }

    private var controller: CoreController? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private var scope: CoroutineScope? = null
    private var watchScope: CoroutineScope? = null

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The last Xray config JSON given to the core; network-change and watchdog relaunches reuse
     * it, and it stays null until the first config is built.
     */
    private var lastConfig: String? = null
    /**
     * Timestamp of the last relaunch caused by a network change, used for the 8-second debounce in
     * watchNetworkChanges.
     */
    private var lastNetworkRestart = 0L
    /**
     * Set by shutdownCore and onDestroy so that pollTraffic stops re-posting the notification;
     * ACTION_START clears it again.
     */
    @Volatile private var destroying = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Tells the network callback to skip its first onAvailable, which reports the network that is
     * already current when the callback is registered.
     */
    private var networkCallbackPrimed = false

    private var sessionToken: String = ""
    /**
     * Bytes counted since the last acknowledged usage report; a failed report leaves them here so
     * the next report sends them again.
     */
    private var pendingUp = 0L
    private var pendingDown = 0L
    /**
     * Increments on each usage-report attempt and is sent as "counter"; switchToNode resets it to
     * 0.
     */
    private var trafficCounter = 0L
    private var lastStatsAt = 0L
    private var lastNoticeAt = 0L
    private var nodeList: List<JSONObject> = emptyList()
    private var nodeIndex = 0
    private var nodeName: String = ""
    private var notificationNode: String? = null
    private var routeMode: Int = 0
    private var smartRoute: Boolean = false
    private var lastSpeedAt = 0L
    /**
     * -1 means no baseline yet: the first reading of a fallback counter only records a baseline
     * and produces no delta.
     */
    private var lastTunTx = -1L
    private var lastTunRx = -1L
    private var lastUidTx = -1L
    private var lastUidRx = -1L

    /**
     * Shared by every controller that launchCore or relaunchCore creates. If the core shuts down
     * while the state is still CONNECTED, relaunchAfterDelay is launched on watchScope; when
     * watchScope is null, for example after shutdownCore, nothing is launched.
     */
    private val callback = object : CoreCallbackHandler {
        override fun startup(): Long {
            Log.i(TAG, "core started")
            VpnState.log("")
            return 0
        }

        override fun shutdown(): Long {
            Log.i(TAG, "core shutdown")
            VpnState.log("")
            if (VpnState.state.value == VpnState.CONNECTED) {
                watchScope?.launch { relaunchAfterDelay(this@RalberioVpnService) }
            }
            return 0
        }

        override fun onEmitStatus(ignored: Long, message: String?): Long {
            Log.i(TAG, "core status: $message")
            VpnState.log("${message.orEmpty()}")
            return 0
        }
    }

    /**
     * The notification is shown at once to meet the foreground-service deadline. The blocking
     * network and core work runs on a plain thread, and any exception there ends in failed plus a
     * shutdown that sends no disconnect. A null or unknown action, as the system delivers on a
     * sticky restart, starts nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                destroying = false
                startForegroundNotification(null)
                VpnState.connecting(null)
                Thread {
                    runCatching { prepareAndStart() }.onFailure { e ->
                        Log.e(TAG, "start failed", e)
                        VpnState.log("${e.message}")
                        VpnState.failed(e.message ?: "")
                        shutdownCore(sendDisconnect = false, reason = e.message)
                    }
                }.start()
                return START_STICKY
            }
            ACTION_STOP -> {
                shutdownCore(sendDisconnect = true, reason = null)
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Called from the start thread and from the watchdog, and it blocks that caller on the session
     * request. A missing token, a reply without ok=true or an empty node list each publish failed
     * and shut the service down. Node choice: with nodes [A, B, C] and selected_node "B",
     * indexOfFirst gives 1; with "Z" it gives -1, takeIf turns that into null, and index 0 is
     * used.
     */
    private fun prepareAndStart() {
        val prefs = getSharedPreferences("ralberio", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        if (token.isNullOrBlank()) {
            VpnState.failed("")
            shutdownCore(sendDisconnect = false, reason = "")
            return
        }
        sessionToken = token
        routeMode = prefs.getInt("route_mode", 0)
        smartRoute = prefs.getBoolean("smart_route", false)
        val session = runBlocking {
            Api.post("/api/session/start", JSONObject().toString(), token)
        }
        if (!session.optBoolean("ok", false)) {
            val reason = session.optString("reason", "")
            VpnState.failed(reason)
            shutdownCore(sendDisconnect = false, reason = reason)
            return
        }
        nodeList = NodePayloads.toNodeList(session)
        if (nodeList.isEmpty()) {
            VpnState.failed("")
            shutdownCore(sendDisconnect = false, reason = "")
            return
        }
        val preferred = prefs.getString("selected_node", "")?.takeIf { it.isNotBlank() }
        val foundIndex = preferred?.let { pref ->
            nodeList.indexOfFirst { it.optString("name") == pref }.takeIf { it >= 0 }
        }
        nodeIndex = foundIndex ?: 0
        nodeName = nodeList[nodeIndex].optString("name", "")
        node = nodeName
        VpnState.connecting(nodeName)
        notificationNode = nodeName
        // Re-posts the foreground notification so that it shows the chosen node name; a failure
        // here does not stop the start.
        runCatching { startForeground(NOTIFICATION_ID, buildNotification()) }

        val xrayConfig = NodePayloads.toXrayConfig(this, nodeList[nodeIndex], routeMode, smartRoute)
        lastConfig = xrayConfig
        runCatching {
            // 配置含节点凭据，写私有目录
            File(filesDir, "xray_config.json").writeText(xrayConfig)
            // Debug output in app-specific external storage that records the route mode and the
            // selected app list; any failure in this block is ignored.
            getExternalFilesDir(null)?.let { dir ->
                val apps = prefs.getStringSet("route_apps", emptySet()) ?: emptySet()
                File(dir, "route_debug.txt").writeText(
                    "route_mode=$routeMode\nsmart_route=$smartRoute\napps_count=${apps.size}\napps=${apps.joinToString(",")}\n"
                )
            }
        }
        VpnState.log("${nodeList.size}${routeMode}")
        // startCore returns early while a controller reports that it is running, so a repeat of
        // prepareAndStart refreshes the node fields without relaunching an active core.
        startCore(xrayConfig)
    }

    /**
     * Copies geoip.dat and geosite.dat from the APK assets into filesDir, which startCore also
     * passes to initCoreEnv, but only when the file is missing or empty. A copy error aborts the
     * rest of the loop and is logged, not thrown.
     */
    private fun ensureGeoAssets() {
        try {
            var copied = 0
            for (name in listOf("geoip.dat", "geosite.dat")) {
                val dst = File(filesDir, name)
                if (dst.exists() && dst.length() > 0) continue
                assets.open(name).use { input -> dst.outputStream().use { output -> input.copyTo(output) } }
                copied++
            }
            if (copied > 0) VpnState.log("$copied")
        } catch (e: Exception) {
            VpnState.log("")
        }
    }

    /**
     * Does nothing if a controller is already running. Connected state, the running flag, the wake
     * lock and the loops are set up only after launchCore returns; any exception stops the partial
     * controller and leads to shutdownCore, which then publishes stopped after failed.
     */
    @Synchronized
    private fun startCore(configJson: String) {
        if (controller?.isRunning == true) return
        runCatching {
            ensureGeoAssets()
            val workDir = filesDir.absolutePath
            Libv2ray.initCoreEnv(workDir, "")
            lastConfig = configJson
            launchCore(configJson)
            VpnState.connected()
            running = true
            acquireWakeLock()
            startLoops()
            startAvailabilityWatch()
            watchNetworkChanges()
        }.onFailure { e ->
            VpnState.log("内核启动失败：" + (e.message ?: e.javaClass.simpleName))
            VpnState.failed("")
            runCatching { controller?.stopLoop() }
            controller = null
            running = false
            runCatching { shutdownCore(sendDisconnect = false, reason = "") }
        }
    }

    /**
     * Does nothing while a callback is registered. After the priming skip, each new default
     * network relaunches the core with lastConfig at most once per 8 seconds: changes at t=0 s and
     * t=5 s give one relaunch, and the second change is ignored. If registration fails,
     * networkCallback stays null, so a later call tries again.
     */
    private fun watchNetworkChanges() {
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (!networkCallbackPrimed) {
                    networkCallbackPrimed = true
                    return
                }
                val now = System.currentTimeMillis()
                if (now - lastNetworkRestart < 8000) return
                lastNetworkRestart = now
                val config = lastConfig ?: return
                VpnState.log("")
                runCatching { launchCore(config) }
                    .onFailure { VpnState.log("") }
            }
        }
        // Reset before registering so that the immediate onAvailable for the current network is
        // always swallowed.
        networkCallbackPrimed = false
        if (runCatching { cm.registerDefaultNetworkCallback(cb) }.isSuccess) {
            networkCallback = cb
        }
    }

    private fun stopWatchingNetwork() {
        networkCallback?.let { runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } }
        networkCallback = null
    }

    /**
     * Returns the cached descriptor when one exists, so every relaunch reuses the same interface.
     * Otherwise it builds a /30 IPv4 address with a default IPv4 route and MTU 1400, plus IPv6
     * routing that is dropped without error if the builder rejects it. establish returns null when
     * VPN permission is missing or revoked, and error then throws to the caller.
     */
    @Synchronized
    private fun ensureTun(): Int {
        tunInterface?.let { return it.fd }
        val builder = Builder()
            .setSession("")
            .setMtu(1400)
            .addAddress("10.10.10.1", 30)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 0)
        runCatching {
            builder.addAddress("fd00:10:10:10::1", 128)
            builder.addRoute("::", 0)
            builder.addDnsServer("fd00:10:10:10::2")
        }
        // The route mode is read again from preferences here, not from the routeMode field.
        applyRouteRules(builder)
        val pfd = builder.establish() ?: error("")
        tunInterface = pfd
        VpnState.log("${pfd.fd}")
        return pfd.fd
    }

    /**
     * Mode 1 sends only the selected apps through the tunnel, mode 2 sends all apps except the
     * selected ones, and any other value sends all apps except this one. Android refuses to mix
     * allowed and disallowed lists on one builder, so each branch uses only one kind. Disallowing
     * its own package keeps the service's API traffic outside the tunnel.
     */
    private fun applyRouteRules(builder: Builder) {
        val prefs = getSharedPreferences("ralberio", Context.MODE_PRIVATE)
        val mode = prefs.getInt("route_mode", 0)
        val apps = prefs.getStringSet("route_apps", emptySet()) ?: emptySet()
        val filteredApps = apps.filterNot { it == packageName }
        when (mode) {
            1 -> {
                // With an empty selection, only this app is allowed; since this app's own traffic
                // is the only traffic routed, no other app uses the tunnel.
                if (filteredApps.isEmpty()) {
                    VpnState.log("")
                    runCatching { builder.addAllowedApplication(packageName) }
                    return
                }
                // 在用户选中的应用之外，额外放行设备上已安装的这些系统依赖包
                val allowed = LinkedHashSet<String>(filteredApps)
                for (basePkg in listOf(
                    "com.google.android.gms",
                    "com.google.android.gsf",
                    "",
                    "",
                    "com.android.providers.downloads",
                )) {
                    // getPackageInfo throws for packages that are not installed, so only installed
                    // dependency packages join the allow list.
                    runCatching { packageManager.getPackageInfo(basePkg, 0) }
                        .onSuccess { allowed.add(basePkg) }
                }
                var added = 0
                for (pkg in allowed) {
                    if (pkg == packageName) continue
                    // addAllowedApplication also throws for unknown packages, so added counts only
                    // the packages the builder accepted.
                    runCatching { builder.addAllowedApplication(pkg) }
                        .onSuccess { added++ }
                }
                VpnState.log("$added")
                runCatching {
                    getExternalFilesDir(null)?.let { dir ->
                        File(dir, "route_debug.txt").appendText("whitelist_added=$added\nallow=${allowed.joinToString(",")}\n")
                    }
                }
            }
            2 -> {
                runCatching { builder.addDisallowedApplication(packageName) }
                var added = 0
                for (pkg in filteredApps) {
                    val ok = runCatching { builder.addDisallowedApplication(pkg) }.isSuccess
                    if (ok) added++
                }
                VpnState.log("$added")
            }
            else -> {
                runCatching { builder.addDisallowedApplication(packageName) }
                VpnState.log("$mode")
                runCatching {
                    getExternalFilesDir(null)?.let { dir ->
                        File(dir, "route_debug.txt").appendText("")
                    }
                }
            }
        }
    }

    /**
     * Stops and drops any old controller before creating a new one on the same TUN descriptor.
     * Exceptions from ensureTun or startLoop reach the caller, which wraps this call in
     * runCatching.
     */
    @Synchronized
    private fun launchCore(config: String) {
        runCatching { controller?.stopLoop() }
        controller = null
        val fd = ensureTun()
        val ctl = Libv2ray.newCoreController(callback)
        controller = ctl
        ctl.registerProcessFinder(null)
        ctl.startLoop(config, fd)
        VpnState.log("${config.length}")
    }

    /**
     * Replaces any earlier watchdog and wakes every 15 s. lastSuccess starts at 0, so the first
     * tick probes; after that a probe runs only when 30 s have passed, which is every other tick,
     * and a failed probe also restarts that 30 s wait. When fails reaches 2: with no transport it
     * only resets; if a relaunch and probe succeed it resets; otherwise nodeFails grows. With 3
     * nodes, nodeFails 1 and 2 each switch to the next node, and 3 re-runs prepareAndStart and
     * clears both counters.
     */
    private fun startAvailabilityWatch() {
        watchScope?.cancel()
        val cs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        watchScope = cs
        cs.launch {
            var fails = 0
            var lastSuccess = 0L
            var nodeFails = 0
            while (isActive) {
                delay(15_000)
                val core = controller
                if (core == null || !core.isRunning) {
                    VpnState.log("")
                    if (runCatching { relaunchCore() }.getOrDefault(false)) {
                        fails = 0
                        lastSuccess = 0L
                    } else {
                        fails++
                    }
                } else {
                    val now = System.currentTimeMillis()
                    // 距离上次探测 ≥ 30s 才真正探测一次；其间靠 controller.isRunning 判活
                    if (now - lastSuccess >= 30_000) {
                        val delay = runCatching { probeLatency(core) }.getOrElse { -1L }
                        if (delay > 0) {
                            VpnState.setLatency(delay)
                            if (fails > 0) VpnState.log("$delay")
                            fails = 0
                            nodeFails = 0
                            lastSuccess = now
                        } else {
                            fails++
                            VpnState.log("$fails")
                            // 探测失败也记下时间，冷却后再探测
                            lastSuccess = now
                        }
                    }
                }
                if (fails >= 2) {
                    if (!hasUnderlyingNetwork()) {
                        VpnState.log("")
                        fails = 0
                    } else if (runCatching { relaunchCore() && probeLatency(controller!!) > 0 }.getOrDefault(false)) {
                        VpnState.log("")
                        fails = 0
                    } else {
                        nodeFails++
                        val tried = if (nodeList.isNotEmpty() && nodeFails < nodeList.size) {
                            runCatching { switchToNode((nodeIndex + 1) % nodeList.size) }.getOrDefault(false)
                        } else {
                            false
                        }
                        if (tried) {
                            VpnState.log("" + nodeList[nodeIndex].optString("name"))
                            fails = 0
                        } else {
                            VpnState.log("")
                            runCatching { prepareAndStart() }
                            fails = 0
                            nodeFails = 0
                        }
                    }
                }
            }
        }
    }

    /** 判断当前是否有 Wi-Fi / 蜂窝 / 以太网 底层网络。 */
    private fun hasUnderlyingNetwork(): Boolean {
        // When ConnectivityManager is unavailable this returns true, so the watchdog goes on to
        // relaunch rather than waiting for a network.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * 多 endpoint 探活。任意一个返回 >0 即认为链路 OK，全失败才算坏。
     */
    private fun probeLatency(core: CoreController): Long {
        // An exception from measureDelay counts as -1, so a single broken endpoint only moves the
        // probe on to the next URL.
        for (url in PROBE_URLS) {
            val delay = runCatching { core.measureDelay(url) }.getOrDefault(-1L)
            if (delay > 0) return delay
        }
        return -1L
    }

    /** 原地重建隧道核心。 */
    @Synchronized
    internal fun relaunchCore(): Boolean {
        val config = lastConfig ?: return false
        runCatching { controller?.stopLoop() }
        controller = null
        val fd = ensureTun()
        val ctl = Libv2ray.newCoreController(callback)
        controller = ctl
        ctl.registerProcessFinder(null)
        ctl.startLoop(config, fd)
        VpnState.log("")
        return true
    }

    /** 切到备用节点：用新节点重新生成配置并重建，成功返回 true。 */
    private fun switchToNode(index: Int): Boolean {
        if (index !in nodeList.indices) return false
        nodeIndex = index
        nodeName = nodeList[index].optString("name", "")
        node = nodeName
        notificationNode = nodeName
        VpnState.connecting(nodeName)
        val cfg = NodePayloads.toXrayConfig(this, nodeList[index], routeMode, smartRoute)
        lastConfig = cfg
        trafficCounter = 0
        pendingUp = 0
        pendingDown = 0
        launchCore(cfg)
        VpnState.connected()
        return true
    }

    /**
     * Replaces any earlier loop scope. Setting lastStatsAt here means the first usage report waits
     * at least 500 ms.
     */
    private fun startLoops() {
        scope?.cancel()
        val cs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = cs
        lastStatsAt = System.currentTimeMillis()

        cs.launch {
            while (isActive) {
                delay(500)
                runCatching { pollTraffic() }
            }
        }

        // Ping loop: a reply with ok=false, or an ApiAuthError, ends the session with that reason;
        // a reply without ok counts as success. Other exceptions, such as network errors, are
        // ignored so the ping retries 2 s later. break ends the loop right after shutdownCore
        // cancels this scope.
        cs.launch {
            while (isActive) {
                delay(2_000)
                val token = sessionToken
                if (token.isEmpty()) continue

                try {
                    val payload = JSONObject().apply {
                        put("device_id", Hardening.deviceId(this@RalberioVpnService))
                    }
                    val resp = Api.post("/api/session/ping", payload.toString(), token)
                    if (!resp.optBoolean("ok", true)) {
                        val reason = resp.optString("reason", "")
                        VpnState.log("")
                        VpnState.failed(reason)
                        shutdownCore(false, reason)
                        break
                    }
                } catch (e: ApiAuthError) {
                    VpnState.log("")
                    VpnState.failed("")
                    shutdownCore(false, "")
                    break
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * 从 /proc/net/dev 读取 TUN 接口的内核流量计数。
     * 返回 Pair(tx_bytes, rx_bytes)，单位字节；读取失败返回 (-1, -1)。
     */
    private fun readProcNetDevTun(): Pair<Long, Long> {
        return runCatching {
            var tx = -1L
            var rx = -1L
            File("/proc/net/dev").useLines { lines ->
                for (raw in lines) {
                    val line = raw.trim()
                    if (!line.startsWith("tun")) continue
                    val iface = line.substringBefore(":").trim()
                    if (!Regex("tun\\d+").matches(iface)) continue
                    // 冒号后首列为 RX bytes，索引 8 为 TX bytes
                    val tail = line.substringAfter(":").trim()
                    val all = tail.split(Regex("\\s+"))
                    if (all.size < 9) continue
                    val rxBytes = all[0].toLongOrNull() ?: continue
                    val txBytes = all[8].toLongOrNull() ?: continue
                    rx = rxBytes
                    tx = txBytes
                    break
                }
            }
            tx to rx
        }.getOrDefault(-1L to -1L)
    }

    /**
     * Runs every 500 ms while the controller is running. Each entry of the raw stats is
     * "tag,direction,bytes", entries are separated by ";", and only entries with
     * NodePayloads.PROXY_TAG count. For example "<PROXY_TAG>,uplink,300;<PROXY_TAG>,downlink,900"
     * gives up=300 and down=900 for this interval. The stats dump file is overwritten on each
     * poll.
     */
    private fun pollTraffic() {
        val core = controller
        if (core == null || !core.isRunning) return
        val rawStats = runCatching { core.queryAllOutboundTrafficStats() }.getOrNull()
        // 写出原始统计内容，便于排查
        runCatching {
            getExternalFilesDir(null)?.let { dir ->
                val ts = java.text.SimpleDateFormat("", java.util.Locale.US).format(java.util.Date())
                File(dir, "xray_stats.json").writeText(
                    "[$ts] isRunning=${core.isRunning} rawLen=${rawStats?.length ?: -1}\n${rawStats ?: "NULL"}"
                )
            }
        }
        if (rawStats == null) return

        var up = 0L
        var down = 0L

        XrayStats.parse(rawStats)
        if (rawStats.isNotBlank()) {
            for (entry in rawStats.split(";")) {
                val parts = entry.split(",")
                if (parts.size != 3) continue
                if (parts[0] != NodePayloads.PROXY_TAG) continue
                val bytes = parts[2].toLongOrNull() ?: 0L
                when (parts[1]) {
                    "uplink" -> up += bytes
                    "downlink" -> down += bytes
                }
            }
        }

        // Xray 统计为 0 时，用 TUN 接口内核计数器的增量兜底；单次增量 ≥ 64MB 视为异常丢弃
        val nowMs = System.currentTimeMillis()
        // The TUN baseline moves only on polls where this fallback runs, so after a stretch of
        // Xray-reported polls the delta starts from the older baseline. A jump of 64 MiB or more
        // is discarded but still becomes the new baseline.
        if (up == 0L && down == 0L) {
            runCatching {
                val (tunTx, tunRx) = readProcNetDevTun()
                if (tunTx >= 0 && tunRx >= 0) {
                    if (lastTunTx >= 0) {
                        val tdTx = (tunTx - lastTunTx).coerceAtLeast(0L)
                        val tdRx = (tunRx - lastTunRx).coerceAtLeast(0L)
                        if (tdTx + tdRx < 67_108_864) {
                            down = tdRx
                            up = tdTx
                        }
                    }
                    lastTunTx = tunTx
                    lastTunRx = tunRx
                }
            }
        }

        // 再用 UID 流量统计兜底
        if (up == 0L && down == 0L) {
            // Counts this app's whole UID traffic, and is reached only when both the Xray stats
            // and the TUN fallback gave zero; it uses the same baseline and 64 MiB rules as the
            // TUN fallback.
            runCatching {
                val uid = android.os.Process.myUid()
                val uidRx = android.net.TrafficStats.getUidRxBytes(uid)
                val uidTx = android.net.TrafficStats.getUidTxBytes(uid)
                if (uidRx >= 0 && uidTx >= 0) {
                    if (lastUidRx >= 0) {
                        val dTx = (uidTx - lastUidTx).coerceAtLeast(0L)
                        val dRx = (uidRx - lastUidRx).coerceAtLeast(0L)
                        if (dTx + dRx < 67_108_864) {
                            down = dRx
                            up = dTx
                        }
                    }
                    lastUidRx = uidRx
                    lastUidTx = uidTx
                }
            }
        }

        // lastSpeedAt is 0 before the first poll, so no speed is published then. Example: up=1500
        // bytes over 500 ms gives dtSec=0.5 and upSpeed=3000 bytes per second.
        val dtMs = nowMs - lastSpeedAt
        val dtSec = if (lastSpeedAt > 0) dtMs / 1000.0 else 0.0
        lastSpeedAt = nowMs
        if (dtSec > 0) {
            val upSpeed = (up / dtSec).toLong()
            val downSpeed = (down / dtSec).toLong()
            if (upSpeed > 0 || downSpeed > 0) {
                VpnState.setSpeeds(upSpeed, downSpeed)
            } else if (up > 0 || down > 0) {
                // 有增量但速度取整后为 0，也更新一次
                VpnState.setSpeeds(upSpeed, downSpeed)
            }
        }

        // Re-posts the notification at most every 500 ms so that its speed line follows VpnState;
        // this stops once teardown has set destroying.
        if (nowMs - lastNoticeAt >= 500 && !destroying) {
            lastNoticeAt = nowMs
            runCatching {
                getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
            }
        }

        if (up > 0 || down > 0) {
            VpnState.addTraffic(up, down)
            pendingUp += up
            pendingDown += down
            // 上报 500ms 节流，需有 token；上报失败时 pending 保留，下次一起发
            if (nowMs - lastStatsAt >= 500 && sessionToken.isNotEmpty()) {
                lastStatsAt = nowMs
                val u = pendingUp
                val d = pendingDown
                trafficCounter += 1
                val token = sessionToken
                runCatching {
                    // Blocks the poller's IO thread until the report returns, so a slow server
                    // delays the next poll.
                    runBlocking {
                        val payload = JSONObject().apply {
                            put("up_bytes", u)
                            put("down_bytes", d)
                            put("counter", trafficCounter)
                        }
                        Api.post("/api/usage/report", payload.toString(), token)
                    }
                }.onSuccess {
                    pendingUp -= u
                    pendingDown -= d
                    VpnState.markSynced(trafficCounter)
                }
                // 失败不动 pending；下次 pollTraffic 触发时 pending += 新增量，一起上报
            }
        }
    }

    /**
     * Safe to call more than once from the failure paths, the ping loop, onRevoke and ACTION_STOP,
     * because each step checks for null and every field is cleared. The disconnect request runs on
     * a scope that nothing cancels, so it can finish after the service is gone. Clearing
     * sessionToken stops further pings and usage reports.
     */
    @Synchronized
    private fun shutdownCore(sendDisconnect: Boolean, reason: String?) {
        destroying = true
        val token = sessionToken
        if (sendDisconnect && token.isNotEmpty()) {
            try {
                val cs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                cs.launch {
                    runCatching { Api.post("/api/session/disconnect", JSONObject().toString(), token) }
                }
            } catch (e: Throwable) {}
        }

        scope?.cancel()
        scope = null
        watchScope?.cancel()
        watchScope = null
        stopWatchingNetwork()
        runCatching { controller?.stopLoop() }
        controller = null
        runCatching { tunInterface?.close() }
        tunInterface = null
        releaseWakeLock()
        sessionToken = ""
        running = false
        VpnState.stopped(reason)
        stopForegroundCompat()
        stopSelf()
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * The system calls this when VPN permission is withdrawn, for example when another VPN app
     * starts; the server is told to disconnect.
     */
    override fun onRevoke() {
        shutdownCore(sendDisconnect = true, reason = "")
        super.onRevoke()
    }

    /**
     * Repeats the teardown steps of shutdownCore but sends no disconnect and does not clear the
     * token. The state moves to stopped only when it is still CONNECTED, so an earlier failed or
     * stopped state and its reason are kept.
     */
    override fun onDestroy() {
        destroying = true
        watchScope?.cancel()
        watchScope = null
        stopWatchingNetwork()
        runCatching { controller?.stopLoop() }
        runCatching { tunInterface?.close() }
        controller = null
        tunInterface = null
        releaseWakeLock()
        scope?.cancel()
        scope = null
        running = false
        if (VpnState.state.value == VpnState.CONNECTED) VpnState.stopped()
        super.onDestroy()
    }

    private fun startForegroundNotification(name: String?) {
        notificationNode = name
        ensureNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Creating a channel whose ID already exists does not reset its sound or importance, so
     * calling this on every start is harmless; the channel is built silent and without a badge.
     */
    private fun ensureNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null, null)
                enableVibration(false)
                description = ""
                setShowBadge(false)
            }
        )
    }

    /**
     * Built from the current VpnState values on each call, including the 500 ms refreshes, and
     * setOnlyAlertOnce keeps those refreshes silent. Request codes 0 and 1 keep the open and stop
     * PendingIntents apart, and the stop action arrives in onStartCommand as ACTION_STOP.
     */
    private fun buildNotification(): Notification {
        val nodeName = notificationNode
        val up = VpnState.upSpeed.value
        val down = VpnState.downSpeed.value
        val total = VpnState.upload.value + VpnState.download.value
        val latency = VpnState.latency.value
        val state = VpnState.state.value
        val title = when {
            state == VpnState.ERROR -> ""
            state == VpnState.CONNECTING && nodeName == null -> ""
            nodeName != null -> "$nodeName"
            else -> ""
        }
        val speedLine = if (state == VpnState.CONNECTED || nodeName != null) {
            "" + formatBytes(up) + "" + formatBytes(down) + ""
        } else {
            ""
        }
        val metaParts = buildList {
            if (latency > 0) add("$latency")
            if (total > 0) add("${formatBytes(total)}")
        }
        val meta = metaParts.joinToString("")
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, RalberioVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(speedLine)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "", stopIntent)
        val body = buildString {
            append(speedLine)
            if (meta.isNotEmpty()) append("\n").append(meta)
        }
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        if (meta.isNotEmpty()) builder.setSubText(meta)
        return builder.build()
    }

    /**
     * Divides by 1024 until the value drops below 1024: for example 1536 bytes falls in the
     * kilobyte branch with kb = 1.5, and 3 145 728 bytes falls in the megabyte branch with mb =
     * 3.0.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format(java.util.Locale.US, "", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(java.util.Locale.US, "", mb)
        val gb = mb / 1024.0
        return String.format(java.util.Locale.US, "", gb)
    }

    /**
     * 持有 CPU 唤醒锁，使核心在设备休眠时继续运行。
     */
    private fun acquireWakeLock() {
        // Does nothing if the lock is already held; a lock that is not reference-counted is freed
        // by a single release however many times it was acquired.
        try {
            if (wakeLock?.isHeld == true) return
            val pm = getSystemService(PowerManager::class.java) ?: return
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalberioVPN:core")
            wl.setReferenceCounted(false)
            wl.acquire()
            wakeLock = wl
            VpnState.log("")
        } catch (e: Throwable) {
            // 拿不到 wake lock 不致命，降级继续工作
        }
    }

    /**
     * Releases only a held lock, so repeated teardown calls do not throw, and always clears the
     * reference so that the next start creates a new lock.
     */
    private fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (e: Throwable) {}
        wakeLock = null
    }
}
