/*
 * Tests the update flow and the security checks. The update tests run a local Backend that serves
 * a given file as the next version. They check the dialog's download path (the direct URL, then a
 * mirror, both refused by the signer check) and the login footer's hand-off to DownloadManager.
 * They also check UpdateChecker.install against the unknown-sources permission. The security tests
 * change Build, the uid, ANDROID_ID and the memory mappings, and check that Hardening and
 * Integrity raise their signals and riskLevel.
 */
package com.ralberio.free

import android.app.DownloadManager
import android.content.Context
import android.os.Build
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.provider.Settings
import androidx.core.content.FileProvider
import com.ralberio.free.core.VpnState
import com.ralberio.free.data.Api
import com.ralberio.free.data.UpdateChecker
import com.ralberio.free.security.Hardening
import com.ralberio.free.security.Integrity
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class UpdateAndSecurityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var backend: Backend? = null

    @Before fun setUp() { VpnState.reset() }
    @After fun tearDown() { backend?.stop() }

    /**
     * Writes n zero bytes: a file of a known size that is not signed by this app's signer.
     */
    private fun apk(n: Int) = File.createTempFile("upd", ".apk").apply { writeBytes(ByteArray(n)) }

    @Test
    fun updateDialogDownloadsWithProgressAndKeepsTheSignerCheck() {
        // A FIFO as the served file: each GET waits for the test's bytes.
        val fifo = File(Files.createTempDirectory("upd").toFile(), "update.apk")
        // A FIFO blocks each reader until a writer opens it, so each GET stalls until feed runs,
        // and the test can see the dialog in the middle of a download.
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        // Each call writes 300,000 bytes once from a daemon thread, which answers exactly one GET.
        val feed = { thread(isDaemon = true) { fifo.writeBytes(ByteArray(300_000)) } }
        backend = Backend(updateApk = fifo, updateVersionCode = 99, updateVersionName = "9.9").start()
        val ui = Ui.launch()
        ui.waitFor("发现新版本 9.9")
        ui.tap("下载并安装")
        // Checked right after the tap, while the first GET is still waiting on the FIFO.
        assertTrue(ui.has("正在下载更新") && ui.has("下载中…"))
        feed()
        ui.waitFor("100%") // the url's file, refused by the signer check; now the mirror
        // 300,000 bytes shows as 0.3 of 0.3 MB, and the dialog stays at 下载中… while the mirror is
        // tried.
        assertTrue(ui.has("0.3 / 0.3 MB") && ui.has("下载中…"))
        feed()
        ui.waitFor("下载并安装") // refused too: back to the offer
        // Exactly two GETs, the URL and then the mirror, with no retry after both are refused.
        assertEquals(listOf("GET /files/update.apk", "GET /mirror/update.apk"), backend!!.requests.filter { "update.apk" in it })
        ui.tap("稍后")
        assertFalse(ui.has("发现新版本"))
    }

    @Test
    fun loginFooterChecksAndDownloadsThroughDownloadManager() {
        // The backend refuses this stale token, which sends the app to login, where the footer has
        // its own update check.
        app.getSharedPreferences("ralberio", Context.MODE_PRIVATE).edit().putString("token", "stale").commit()
        backend = Backend(updateApk = apk(10), updateVersionCode = 99, updateVersionName = "9.9").start()
        val ui = Ui.launch()
        ui.waitFor("发现新版本 9.9")
        ui.tap("稍后")
        ui.waitFor("打开机器人") // the stale token is refused: login
        ui.tap("检查更新")
        ui.waitFor("下载 v9.9")
        ui.tap("下载 v9.9")
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The footer does not download the file itself; it queues exactly one DownloadManager
        // request.
        assertEquals(1, dm.requestCount)
        val req = shadowOf(dm.getRequest(0))
        assertEquals("${Api.BASE}/files/update.apk", req.uri.toString())
        assertTrue(req.destination.path!!.endsWith("/Download/ralberio-free-9.9.apk"))
        backend!!.updateVersionCode = BuildConfig.VERSION_CODE
        ui.tap("检查更新")
        ui.waitFor("已是最新版")
        assertFalse(ui.has("下载 v"))
    }

    @Test
    fun downloadTriesMirrorsRedownloadsAndInstallChecksSigner() {
        // The served file is 70,000 bytes, which matches the size in info.
        backend = Backend(updateApk = apk(70_000), updateVersionCode = 99, updateVersionName = "9.9").start()
        val out = File(app.getExternalFilesDir(DIRECTORY_DOWNLOADS), "ralberio-free-9.9.apk")
        out.writeBytes(ByteArray(70_000)) // complete size, but not signed by this app's signer
        // Nothing serves /gone.apk, so the first line fails and the mirror is tried next.
        val info = UpdateChecker.Info(99, "9.9", "${Api.BASE}/gone.apk", "", false, 70_000,
            listOf("", "${Api.BASE}/mirror/update.apk"))
        val logs = mutableListOf<String>()
        val progress = mutableListOf<UpdateChecker.Progress>()
        // downloadWithProgress returns null when every line fails or the finished file is refused.
        assertNull(runBlocking { UpdateChecker.downloadWithProgress(app, info, { progress += it }, { logs += it }) })
        assertEquals(listOf("GET /gone.apk", "GET /mirror/update.apk"), backend!!.requests.filter { "apk" in it })
        assertEquals(listOf("开始下载…", "线路 1 失败：RuntimeException", "切换到备用线路…",
            "线路 2 失败：IOException", "下载失败：安装包签名不一致"), logs)
        // Progress still reached 70,000 bytes and 100% before the signer check refused the file.
        assertEquals(70_000L to 100, progress.last().let { it.downloaded to it.percent })
        // The refused file is deleted, and so is the file that was there before.
        assertFalse(out.exists())

        out.writeBytes(ByteArray(10))
        val pm = shadowOf(app.packageManager)
        // Without permission to install packages, install opens the unknown-sources settings for
        // this package.
        pm.setCanRequestPackageInstalls(false)
        UpdateChecker.install(app, out.path)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.ralberio.free", i.action to i.dataString)
        pm.setCanRequestPackageInstalls(true)
        UpdateChecker.install(app, out.path)
        assertNull(shadowOf(app).nextStartedActivity)
        // FileProvider maps the file under the authority's downloads path, which is the URI the
        // installer is given.
        assertEquals("content://com.ralberio.free.fileprovider/downloads/ralberio-free-9.9.apk",
            FileProvider.getUriForFile(app, "com.ralberio.free.fileprovider", out).toString())
    }

    @Test
    fun hardeningSignals() {
        // On Robolectric's default host none of the three signals fire, so the risk level is 0.
        assertFalse(Hardening.isEmulator() || Hardening.isPtraced() || Hardening.isMultiOpen())
        assertEquals(0, Hardening.riskLevel(app))
        val id = Hardening.deviceId(app)
        // deviceId is 64 lowercase hex digits, stays the same between calls, and changes when
        // ANDROID_ID changes.
        assertTrue(id.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id, Hardening.deviceId(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertNotEquals(id, Hardening.deviceId(app))
        // A fingerprint that isEmulator recognises raises riskLevel to 1.
        ReflectionHelpers.setStaticField(Build::class.java, "FINGERPRINT", "generic/sdk_gphone64_x86_64/emu64x:15")
        assertTrue(Hardening.isEmulator())
        assertEquals(1, Hardening.riskLevel(app))
        // An Android uid is the user id × 100000 plus the app id, so this is user 10; with the
        // emulator signal still set, the risk level reaches 2.
        ShadowProcess.setUid(10 * 100_000 + 123) // a second user: a cloner's space
        assertTrue(Hardening.isMultiOpen())
        assertEquals(2, Hardening.riskLevel(app))
        // The pin check ignores case but not separators, and a null host pin fails.
        assertTrue(Hardening.verifyHostPin("AB12CD", "ab12cd"))
        assertFalse(Hardening.verifyHostPin("AB:12:CD", "ab12cd") || Hardening.verifyHostPin(null, "ab12cd"))
        app.applicationInfo.sourceDir = File.createTempFile("base", ".apk").apply { writeText("hello") }.path
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", Hardening.apkDigest(app))
        // A sourceDir that can't be read gives an empty digest instead of throwing.
        app.applicationInfo.sourceDir = "/nonexistent/base.apk"
        assertEquals("", Hardening.apkDigest(app))
    }

    @Test
    fun integrityCheckAndTheHomeBanner() {
        assertTrue(Integrity.check(app).let { it.ok && !it.hookDetected })
        // A signature argument that doesn't match this app fails both signatureOk and ok.
        assertFalse(Integrity.check(app, "00ff").let { it.signatureOk || it.ok })
        // A mapped file whose path names a hook framework, as /proc/self/maps shows it.
        val marker = File(Files.createTempDirectory("frida").toFile(), "agent.so").apply { writeBytes(ByteArray(4096)) }
        // Mapping the file puts its path, with the temp directory's name in it, into
        // /proc/self/maps, where Integrity looks.
        val map = RandomAccessFile(marker, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, 4096) }
        try {
            assertTrue(Integrity.check(app).let { it.hookDetected && !it.ok })
            // A detected hook alone gives risk level 2.
            assertEquals(2, Hardening.riskLevel(app))
            // Signed in, no server to answer the security report: the banner stays.
            app.getSharedPreferences("ralberio", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
            Ui.launch().waitFor("运行环境异常，请使用官方安装包")
        } finally {
            val unsafe = ReflectionHelpers.getStaticField<Any>(Class.forName("sun.misc.Unsafe"), "theUnsafe")
            // The mapping lasts until its buffer is cleaned, so Unsafe.invokeCleaner unmaps it now
            // and the check below no longer sees the marker.
            unsafe.javaClass.getMethod("invokeCleaner", java.nio.ByteBuffer::class.java).invoke(unsafe, map)
        }
        assertFalse(Integrity.check(app).hookDetected)
    }
}
