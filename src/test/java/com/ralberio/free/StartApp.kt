/*
 * The start command's host (run by tools/start, not by the test suite): the backend stand-in, then
 * MainActivity under Robolectric with the host's parts in place. Prints the screen's texts, saves a
 * PNG, then reads commands: tap <text>, type <text>, back, shot <file>, quit. After each, it prints
 * what a phone shows beside the screen: a toast, and each activity or download the app started.
 * UPDATE_APK=<file> offers that file as the next version; APPS="pkg:label,pkg:label:system,…"
 * installs launcher apps, the ones marked system as system apps.
 */
package com.ralberio.free

import android.app.DownloadManager
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val next = BuildConfig.VERSION_NAME.split(".").let { it.dropLast(1) + (it.last().toInt() + 1) }.joinToString(".")
        val backend = Backend(updateApk = System.getenv("UPDATE_APK")?.let(::File),
            updateVersionCode = BuildConfig.VERSION_CODE + 1, updateVersionName = next).start()
        println("Telegram code: ${backend.issueCode()}")
        Host.setUp()
        System.getenv("APPS")?.split(",")?.filter { it.isNotBlank() }?.forEach {
            val f = it.trim().split(":")
            Host.install(f[0], f.getOrElse(1) { f[0] }, if (f.getOrNull(2) == "system") ApplicationInfo.FLAG_SYSTEM else 0)
        }
        ShadowVpnService.setPrepareResult(null)
        val ui = Ui.launch()
        val dm = shadowOf(ui.activity.getSystemService(DownloadManager::class.java))
        var toasts = 0
        var downloads = 0
        fun show() {
            repeat(20) { Host.runServices(); ui.idle(48); Thread.sleep(25) }
            println("---\n" + ui.texts().joinToString("\n"))
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            generateSequence { shadowOf(ui.activity).nextStartedActivity }.forEach { println("opened: ${it.action} ${it.data}") }
            while (downloads < dm.requestCount) println("opened: download ${shadowOf(dm.getRequest(downloads++.toLong())).uri}")
        }
        fun shot(name: String) {
            val v = ui.activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File(name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved $name")
        }
        show()
        shot("screen.png")
        for (line in generateSequence { readLine() }) {
            val (cmd, arg) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "tap" -> ui.tap(arg)
                    "type" -> ui.type(arg)
                    "back" -> ui.back()
                    "shot" -> { shot(arg.ifBlank { "screen.png" }); continue }
                    "quit" -> break
                    else -> { println("commands: tap <text>, type <text>, back, shot <file>, quit"); continue }
                }
            } catch (e: AssertionError) { println(e.message) }
            show()
        }
        backend.stop()
    }
}
