/*
 * Robolectric tests of the home screen, driven through Ui by the texts it shows. Each test starts
 * a local Backend and launches MainActivity, then waits for the 线路选择 row before tapping anything.
 * Services are mostly not run: started() drains Robolectric's queue of started-service intents, so
 * each check sees only what was sent since the previous drain. VpnState is a shared singleton that
 * tests move by hand in the service's place, so setUp and tearDown reset it. Preferences are read
 * straight from the "ralberio" file to check what each tap kept.
 */
package com.ralberio.free

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ralberio.free.core.VpnState
import com.ralberio.free.service.RalberioVpnService.Companion.ACTION_START
import com.ralberio.free.service.RalberioVpnService.Companion.ACTION_STOP
import com.ralberio.free.service.RalberioVpnService
import com.ralberio.free.ui.theme.ThemeMode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private lateinit var backend: Backend
    private var ui: Ui? = null
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it always resolves against the application of the test that is running.
     */
    private val prefs get() = app.getSharedPreferences("ralberio", Context.MODE_PRIVATE)

    /**
     * A null prepare result means consent is already given, so a tap on connect goes straight to
     * the service unless a test sets an intent.
     */
    @Before fun setUp() { VpnState.reset(); ShadowVpnService.setPrepareResult(null) }
    @After fun tearDown() {
        // backend is only set by home(), so this check keeps a test that failed earlier from
        // throwing again in tearDown.
        if (::backend.isInitialized) backend.stop()
        VpnState.reset()
    }

    /** Starts the stand-in, then the app, which registers silently and shows home. */
    private fun home(b: Backend = Backend()): Ui {
        backend = b.start()
        // waitFor sleeps in real time, which gives the app's IO threads time to register with the
        // backend before home appears.
        return Ui.launch().also { ui = it }.apply { waitFor("线路选择") }
    }

    /** Actions of the service intents started since the last call. */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    @Test
    fun connectsAndDisconnectsFromTheButton() {
        val ui = home()
        ui.tap("立即连接")
        assertEquals(listOf(ACTION_START), started())
        // The service is not run here, so the state is moved by hand, and the button follows it to
        // 断开连接.
        VpnState.connecting("节点A"); VpnState.connected()
        ui.waitFor("断开连接")
        assertTrue(ui.has("节点：节点A"))
        ui.tap("详情")
        ui.back() // closes 连接信息, not the activity
        assertFalse(ui.has("连接信息"))
        ui.tap("断开连接")
        // Only checks that a stop is among the actions started.
        assertTrue(ACTION_STOP in started())

        // Without consent yet: the system dialog first, the service only after RESULT_OK.
        VpnState.reset()
        val consent = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result means consent is still needed, and the app must start this
        // intent for a result.
        ShadowVpnService.setPrepareResult(consent)
        ui.waitFor("立即连接")
        ui.tap("立即连接")
        val req = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(consent.action, req.intent.action)
        // Nothing reaches the service while the consent dialog is open.
        assertEquals(emptyList<String>(), started())
        shadowOf(ui.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent())
        ui.idle()
        assertEquals(listOf(ACTION_START), started())

        // A refused session ends in 未连接 with the backend's reason under it.
        VpnState.reset(); ShadowVpnService.setPrepareResult(null); Host.setUp()
        // A zero daily quota makes the backend refuse the session, and the screen shows the
        // backend's reason.
        backend.dailyQuotaGb = 0.0
        ui.tap("立即连接")
        Host.runServices()
        ui.waitFor("今日免费流量已用完，请明天再来")
        assertTrue(ui.has("未连接"))
    }

    @Test
    fun nodePickerChoosesANodeThenAutomatic() {
        val ui = home()
        ui.tap("线路选择")
        ui.waitFor("节点B")
        ui.tap("节点B")
        // Picking a node stores its name under selected_node, and the row then shows it.
        assertEquals("节点B", prefs.getString("selected_node", null))
        ui.waitFor("节点B ›")
        ui.tap("线路选择")
        ui.waitFor("自动选择最优线路")
        ui.tap("自动选择最优线路")
        // Choosing automatic overwrites selected_node instead of removing it, so null here would
        // mean the key was deleted.
        assertEquals("", prefs.getString("selected_node", null))
        ui.waitFor("自动选择 ›")
    }

    @Test
    fun smartRouteAndThemeModeAreKept() {
        val ui = home()
        // If the label is not clickable itself, Ui.tap falls back to the clickable node level with
        // it, which is the switch.
        ui.tap("智能分流")
        assertTrue(prefs.getBoolean("smart_route", false))
        ui.tap("浅色")
        assertFalse(ThemeMode.isDark)
        ui.tap("深色")
        // Dark is stored as mode 2, and ThemeMode.isDark follows at once.
        assertEquals(2, prefs.getInt("theme_mode", 0))
        assertTrue(ThemeMode.isDark)
    }

    @Test
    fun logoutReturnsToLoginAndTellsTheBackend() {
        val ui = home()
        ui.tap("退出登录")
        ui.waitFor("打开机器人")
        assertTrue("POST /api/session/offline" in backend.requests)
        assertEquals(null, prefs.getString("token", null))
    }

    @Test
    fun updateCheckShowsOnlyTheLatestAnswer() {
        // A 1024-byte temp file gives the backend a file to offer as version 9.9.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(1024)); deleteOnExit() }
        val b = Backend(updateApk = apk, updateVersionCode = 99, updateVersionName = "9.9")
        val ui = home(b)
        ui.waitFor("更新内容：") // App.kt's own start-up dialog: put it off first
        ui.tap("稍后")
        // The next 稍后 must hit the manual check's dialog and not the start-up one, so the test
        // waits for the start-up dialog to close.
        ui.waitUntil(what = "start-up dialog gone") { !ui.has("更新内容：") }
        ui.tap("检查更新")
        ui.waitFor("发现新版本 9.9")
        assertTrue(ui.has("下载并安装") && ui.has("稍后") && !ui.has("更新内容："))
        ui.tap("稍后")
        // With the app's own version code, the backend reports nothing newer.
        b.updateVersionCode = BuildConfig.VERSION_CODE // the earlier hit must not come back
        ui.tap("检查更新")
        ui.waitFor("已是最新版本")
        assertFalse(ui.has("发现新版本"))
        b.updateVersionCode = 99; b.updateForce = true // a forced update can't be put off
        ui.tap("检查更新")
        ui.waitFor("发现新版本 9.9")
        assertTrue(ui.has("下载并安装") && !ui.has("稍后"))
    }

    @Test
    fun keepAliveStartsTheServiceAgain() {
        // A connect under way before launch, with no service running, is the case keep-alive must
        // leave alone.
        VpnState.connecting("x")
        assertFalse(RalberioVpnService.isRunning)
        val ui = home()
        ui.idle(500)
        assertEquals(emptyList<String>(), started()) // a connect under way is left alone
        // Once the state is connected and no service is running, keep-alive should start the
        // service again.
        VpnState.connected()
        // seen collects the results because started() drains the queue on each poll; the timeout
        // is longer than waitUntil's default.
        val seen = mutableListOf<String?>()
        ui.waitUntil(15_000, "START") { seen += started(); ACTION_START in seen }
    }
}
