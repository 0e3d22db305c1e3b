/*
 * Stand-in for the mihomo core: its REST controller on 127.0.0.1 (PATCH /configs {mode} stores the
 * mode, GET /version reports a version) and, through installMihomoStub, a placeholder for its
 * binary nativeLibraryDir/libmihomo.so.
 */
package stubs.mihomo

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class MihomoController(private val port: Int = 19090) {
    @Volatile var mode: String? = null
        private set
    private var server: HttpServer? = null

    fun start(): MihomoController {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/configs") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val m = Regex("\"mode\"\\s*:\\s*\"([^\"]*)\"").find(body)
                when {
                    ex.requestMethod != "PATCH" -> ex.sendResponseHeaders(405, -1)
                    m == null -> ex.sendResponseHeaders(400, -1)
                    else -> { mode = m.groupValues[1]; ex.sendResponseHeaders(204, -1) }
                }
                ex.close()
            }
            createContext("/version") { ex ->
                val out = "{\"version\":\"stand-in-1.0\"}".toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }
}

/** Writes dir/libmihomo.so: a placeholder executable (nothing here runs the real core). */
fun installMihomoStub(dir: File): File {
    dir.mkdirs()
    return File(dir, "libmihomo.so").apply {
        writeText("#!/bin/sh\n# stand-in for the mihomo binary\nexit 0\n")
        setExecutable(true)
    }
}
