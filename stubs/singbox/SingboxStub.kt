/*
 * Stand-in for the sing-box binary (nativeLibraryDir/libsingbox.so), run as its own JVM process.
 * It checks `run -c <config> -D <dir>`, reads the mixed inbound's listen_port from the config and
 * serves a plain SOCKS5 proxy on 127.0.0.1 there (no auth, CONNECT, IPv4 or domain addresses) that
 * connects straight to the target, until it is killed. Only loopback targets are let through, since
 * nothing run here may reach another host.
 */
package stubs.singbox

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.system.exitProcess

object SingboxStub {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.size != 5 || args[0] != "run" || args[1] != "-c" || args[3] != "-D") {
            System.err.println("usage: run -c <config> -D <dir>")
            exitProcess(2)
        }
        val config = File(args[2]).readText()
        // The inbound objects hold no nested objects, so one brace pair is one inbound.
        val mixed = Regex("\\{[^{}]*\"type\"\\s*:\\s*\"mixed\"[^{}]*\\}").find(config)?.value
        val port = mixed?.let { Regex("\"listen_port\"\\s*:\\s*(\\d+)").find(it) }?.groupValues?.get(1)?.toInt()
        if (port == null) {
            System.err.println("no mixed inbound with listen_port in ${args[2]}")
            exitProcess(1)
        }
        val server = ServerSocket()
        server.bind(InetSocketAddress("127.0.0.1", port))
        println("sing-box stand-in: SOCKS5 on 127.0.0.1:$port")
        while (true) {
            val client = server.accept()
            Thread { try { serve(client) } catch (_: Exception) {} finally { client.close() } }
                .apply { isDaemon = true }.start()
        }
    }

    private fun serve(client: Socket) {
        val i = DataInputStream(client.getInputStream())
        val o = client.getOutputStream()
        fun read(n: Int) = ByteArray(n).also { i.readFully(it) }
        val hello = read(2)
        if (hello[0].toInt() != 5) return
        if (0.toByte() !in read(hello[1].toInt() and 0xFF)) { o.write(byteArrayOf(5, 0xFF.toByte())); return }
        o.write(byteArrayOf(5, 0))
        val req = read(4)  // VER CMD RSV ATYP
        val target = when (req[3].toInt()) {
            1 -> InetAddress.getByAddress(read(4)).takeIf { it.isLoopbackAddress }
            3 -> String(read(i.readUnsignedByte())).takeIf { it == "localhost" }?.let { InetAddress.getLoopbackAddress() }
            else -> { reply(o, 8); return }
        }
        val port = i.readUnsignedShort()
        if (req[1].toInt() != 1) { reply(o, 7); return }
        if (target == null) { reply(o, 2); return }
        val remote = Socket()
        try {
            try { remote.connect(InetSocketAddress(target, port), 5000) } catch (_: Exception) { reply(o, 5); return }
            reply(o, 0)
            val up = Thread {
                try { i.copyTo(remote.getOutputStream()); remote.shutdownOutput() } catch (_: Exception) {}
            }.apply { isDaemon = true; start() }
            try { remote.getInputStream().copyTo(o); client.shutdownOutput() } catch (_: Exception) {}
            up.join()
        } finally { remote.close() }
    }

    // Reply with an IPv4 bound address of 0.0.0.0:0: ten bytes in all.
    private fun reply(o: OutputStream, code: Int) = o.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
}

/** Writes dir/libsingbox.so: a shell script that runs SingboxStub with this JVM and its class path. */
fun installSingboxStub(dir: File): File {
    dir.mkdirs()
    val java = File(System.getProperty("java.home"), "bin/java").absolutePath
    // Absolute entries, since sing-box is started in its own work directory.
    val cp = System.getProperty("java.class.path").split(File.pathSeparator)
        .joinToString(File.pathSeparator) { File(it).absolutePath }
    return File(dir, "libsingbox.so").apply {
        writeText("#!/bin/sh\nexec \"$java\" -cp \"$cp\" stubs.singbox.SingboxStub \"\$@\"\n")
        setExecutable(true)
    }
}
