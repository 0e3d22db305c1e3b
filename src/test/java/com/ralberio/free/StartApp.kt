/*
 * The start command's host (run by tools/start, not by the test suite): the backend stand-in, then
 * MainActivity under Robolectric with the host's parts in place. Prints the screen's texts, saves a
 * PNG, then reads commands: tap <text>, type <text>, back, shot <file>, quit.
 */
package com.ralberio.free

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val backend = Backend(updateApk = System.getenv("UPDATE_APK")?.let(::File)).start()
        println("Telegram code: ${backend.issueCode()}")
        Host.setUp()
        ShadowVpnService.setPrepareResult(null)
        val ui = Ui.launch()
        fun show() {
            repeat(20) { Host.runServices(); ui.idle(48); Thread.sleep(25) }
            println("---\n" + ui.texts().joinToString("\n"))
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
