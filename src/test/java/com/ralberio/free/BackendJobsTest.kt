/*
 * Runs the app against a local Backend and checks the jobs it drives: silent device registration,
 * bot code login, live balance and notice polling, logout on a revoked token, the hook report that
 * bans the account, the remote config signature check and how the bot is opened. up() starts a
 * backend and keeps it for stop(); seen looks for "METHOD path" in that backend's request log.
 * Each test starts with VpnState reset and the Api secret emptied.
 */
package com.ralberio.free

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Log
import com.ralberio.free.core.VpnState
import com.ralberio.free.data.Api
import com.ralberio.free.security.RemoteConfig
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private var backend: Backend? = null
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String = "ralberio") = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun up() = Backend().start().also { backend = it }
    private fun seen(route: String) = route in backend!!.requests

    @Before fun reset() { VpnState.reset(); Api.setApiSecret("") }
    @After fun stop() { backend?.stop() }

    @Test
    fun firstStartRegistersDeviceSilently() {
        val b = up()
        val ui = Ui.launch()
        ui.waitFor("立即连接")
        assertTrue(ui.has("退出登录"))
        assertTrue(seen("POST /api/auth/device"))
        val token = prefs().getString("token", null)
        assertTrue(!token.isNullOrEmpty())
        // The security report goes out once signed in.
        ui.waitUntil(what = "report") { seen("POST /api/device/report") }
        // Registration must finish before the report goes out.
        assertTrue(b.requests.indexOf("POST /api/auth/device") < b.requests.indexOf("POST /api/device/report"))
    }

    @Test
    fun telegramCodeLogin() {
        val ui = Ui.launch()
        // No backend yet: registration, the last startup step after the logged update check, fails.
        ui.waitUntil(what = "update check") { ShadowLog.getLogsForTag("UpdateCheck").any { it.type == Log.ERROR } }
        // A further second lets the failing registration end before up(), so the test then finds
        // the login screen.
        Thread.sleep(1000)
        val b = up()
        ui.waitFor("打开机器人")

        // On the login screen, back shows a toast and keeps the activity open.
        ui.back()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertFalse(ui.activity.isFinishing)

        // A short code is rejected locally; "000000" is rejected by the server; a code already
        // verified for another device id gets the used-code message.
        ui.type("123"); ui.tap("登录")
        assertTrue(ui.has("请输入 6 位数字授权码"))
        ui.type("000000"); ui.tap("登录")
        ui.waitFor("授权码无效，请重新获取")
        val used = b.issueCode()
        runBlocking { Api.post("/api/auth/tg/verify", JSONObject().put("code", used).put("device_id", "other").toString()) }
        ui.type(used); ui.tap("登录")
        ui.waitFor("该授权码已被使用，请重新获取")

        val code = b.issueCode()
        ui.type(code)
        // The field keeps at most six characters, so the seventh typed digit is dropped.
        ui.type(code + "7")
        assertTrue(ui.has(code))
        assertFalse(ui.has(code + "7"))
        ui.tap("登录")
        ui.waitFor("立即连接")
        assertTrue(seen("POST /api/auth/tg/verify"))
        assertTrue(!prefs().getString("token", null).isNullOrEmpty())
        ui.waitUntil(what = "report") { seen("POST /api/device/report") }
    }

    @Test
    fun livePollingShowsBalanceAndNoticesAndLogsOutOn401() {
        val b = up()
        val ui = Ui.launch()
        ui.waitFor("1.00 GB")
        b.dailyQuotaGb = 2.5
        ui.waitFor("2.50 GB")
        // The new quota shows twice, as remaining balance and as quota, since nothing has been
        // used.
        assertEquals(2, ui.texts().count { it == "2.50 GB" }) // remaining and quota
        assertTrue(ui.has("0.000 GB") && ui.has("正常"))
        b.notices += JSONObject().put("id", 7).put("title", "维护通知").put("content", "今晚 23 点线路维护").put("kind", "info")
        ui.waitFor("今晚 23 点线路维护")
        assertTrue(ui.has("维护通知"))
        // Usage past the quota keeps the balance at 0; a new quota alone still shows.
        runBlocking { Api.post("/api/usage/report", JSONObject().put("up_bytes", 3L shl 30).toString(), prefs().getString("token", null)) }
        ui.waitFor("异常")
        b.dailyQuotaGb = 2.75
        ui.waitFor("2.75 GB")

        b.revokeTokens()
        ui.waitFor("打开机器人")
        assertNull(prefs().getString("token", null))
    }

    @Test
    fun reportShowingHookBansToLogin() {
        val b = up()
        withFridaMapped {
            val ui = Ui.launch()
            ui.waitFor("账号存在异常，已暂停使用，如有疑问请联系客服")
            assertTrue(ui.has("打开机器人"))
            assertTrue(seen("POST /api/device/report"))
            assertNull(prefs().getString("token", null))
        }
        assertTrue(b.requests.indexOf("POST /api/auth/device") < b.requests.indexOf("POST /api/device/report"))
    }

    @Test
    fun remoteConfigRefusesForeignSignature() = runBlocking {
        up()
        assertNull(RemoteConfig.load(app))
        assertTrue(seen("GET /api/config/security"))
        assertTrue(prefs("remote_cfg").all.isEmpty())
        assertEquals("", Api.apiSecret)
        // A pair put in the cache is verified again, and refused the same way.
        val signed = Api.get("/api/config/security")
        prefs("remote_cfg").edit().putString("payload", signed.getString("payload"))
            .putString("signature", signed.getString("signature")).commit()
        // With the backend gone, only the cached pair can be read.
        backend!!.stop(); backend = null
        assertNull(RemoteConfig.load(app))
        assertEquals("", Api.apiSecret)
    }

    @Test
    fun openBotWithNoneOneOrSeveralClients() {
        val ui = Ui.launch()
        ui.waitFor("打开机器人")
        val shadow = shadowOf(ui.activity)
        ui.tap("打开机器人")
        assertEquals("https://t.me/exampleauthbot", shadow.nextStartedActivity.data.toString())

        val tme = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/exampleauthbot"))
        val pm = shadowOf(app.packageManager)
        pm.addResolveInfoForIntent(tme, client("Telegram", "org.telegram.messenger"))
        ui.tap("打开机器人")
        shadow.nextStartedActivity.let {
            assertEquals("tg://resolve?domain=exampleauthbot", it.data.toString())
            assertEquals("org.telegram.messenger", it.`package`)
        }

        pm.addResolveInfoForIntent(tme, client("Nekogram", "tw.nekomimi.nekogram"))
        ui.tap("打开机器人")
        assertTrue(ui.has("选择用哪个客户端打开"))
        assertTrue(ui.has("org.telegram.messenger"))
        ui.tap("tw.nekomimi.nekogram")
        assertEquals("tw.nekomimi.nekogram", shadow.nextStartedActivity.`package`)
        assertFalse(ui.has("选择用哪个客户端打开"))
    }

    /**
     * Just enough ResolveInfo for the shadow package manager to report a client with a label and
     * package.
     */
    private fun client(label: String, pkg: String) = ResolveInfo().apply {
        nonLocalizedLabel = label
        activityInfo = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
    }

    /** Maps a file named like Frida's agent into this process, where /proc/self/maps shows it as an injected hook. */
    private fun withFridaMapped(block: () -> Unit) {
        // One page of zeros, enough to be mapped.
        val f = File.createTempFile("frida-agent", ".so").apply { writeBytes(ByteArray(4096)) }
        // The mapping outlives the closed channel, so the file stays listed in /proc/self/maps
        // during the block.
        val buf = RandomAccessFile(f, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, 4096) }
        try { block() } finally {
            // invokeCleaner unmaps the buffer at once, so the mapping is gone before the next test
            // instead of waiting for garbage collection.
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            unsafe.javaClass.getMethod("invokeCleaner", ByteBuffer::class.java).invoke(unsafe, buf)
            f.delete()
        }
    }
}
