/*
 * Tests the proxy cores and the TUN bridge. SingboxCore's config building is checked as JSON, and
 * its start, stop and exit watcher against the executable found in nativeLibraryDir. Tun2Socks
 * gets hand-built IPv4 packets over a Unix socket pair; a reader thread splits its replies by IP
 * total length and verify checks their headers and checksums. NodePayloads conversion,
 * MihomoCore.ensureBinary and MihomoApi against a local MihomoController are covered too. Every
 * socket or server a test opens goes into closers, closed in reverse after the test.
 */
package com.ralberio.free

import com.ralberio.free.core.MihomoCore
import com.ralberio.free.core.NodePayloads
import com.ralberio.free.core.SingboxCore
import com.ralberio.free.core.Tun2Socks
import com.ralberio.free.data.MihomoApi
import com.ralberio.free.ui.ensureBinaryOrIgnore
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mihomo.MihomoController

@RunWith(RobolectricTestRunner::class)
class CoresTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write, since echo threads add accepted sockets while close() may be iterating.
     */
    private val closers = CopyOnWriteArrayList<AutoCloseable>()
    /**
     * Name, server and uuid are enough for buildConfig to emit an outbound.
     */
    private val node = JSONObject("""{"name":"A","server":"a.test","uuid":"u1"}""")

    @Before fun reset() { SingboxCore.stop(); Host.setUp() }
    /**
     * Reverse order closes later resources, such as accepted sockets and the Tun2Socks closer,
     * before what they came from; runCatching keeps one failure from skipping the rest.
     */
    @After fun close() { SingboxCore.stop(); closers.reversed().forEach { runCatching { it.close() } } }

    /**
     * Nodes without uuid are dropped, so B is missing from the selector; fingerprints are
     * lowercased, header values become strings, port defaults to 443, tls is left out when unset,
     * and "direct" comes last. An unknown default falls back to the first node, and no usable node
     * gives an empty string.
     */
    @Test fun singboxBuildConfig() {
        val a = JSONObject("""{"name":"A","server":"a.test","port":8443,"uuid":"u1","flow":"xtls-rprx-vision","tls":true,
            "servername":"sni.test","client-fingerprint":"Firefox","reality-opts":{"public-key":"pk","short-id":"ab"},"network":"ws",
            "ws-opts":{"path":"/w","headers":{"Host":"h.test","X":1},"max-early-data":2048,"early-data-header-name":"Sec-WebSocket-Protocol"}}""")
        val noUuid = JSONObject("""{"name":"B","server":"b.test"}""")
        val c = JSONObject("""{"name":"C","server":"c.test","uuid":"u3","network":"grpc","grpc-opts":{"grpc-service-name":"g"}}""")
        val cfg = JSONObject(SingboxCore.buildConfig(1080, 9090, listOf(a, noUuid, c), "C"))
        assertEquals(1080, cfg.getJSONArray("inbounds").getJSONObject(0).getInt("listen_port"))
        val outs = cfg.getJSONArray("outbounds")
        assertEquals(JSONObject("""{"type":"selector","tag":"proxy","outbounds":["A","C"],"default":"C"}""").toString(), outs.getString(0))
        assertEquals(JSONObject("""{"type":"vless","tag":"A","server":"a.test","server_port":8443,"uuid":"u1","flow":"xtls-rprx-vision",
            "tls":{"enabled":true,"server_name":"sni.test","insecure":false,"utls":{"enabled":true,"fingerprint":"firefox"},
            "reality":{"enabled":true,"public_key":"pk","short_id":"ab"}},"transport":{"type":"ws","path":"/w",
            "headers":{"Host":"h.test","X":"1"},"max_early_data":2048,"early_data_header_name":"Sec-WebSocket-Protocol"}}""").toString(),
            outs.getString(1))
        assertEquals(JSONObject("""{"type":"vless","tag":"C","server":"c.test","server_port":443,"uuid":"u3",
            "transport":{"type":"grpc","service_name":"g"}}""").toString(), outs.getString(2))
        assertEquals("direct", outs.getJSONObject(3).getString("tag"))
        assertEquals(4, outs.length())
        assertEquals("127.0.0.1:9090", cfg.getJSONObject("experimental").getJSONObject("clash_api").getString("external_controller"))
        val fallback = JSONObject(SingboxCore.buildConfig(1, 2, listOf(a, c), "gone"))
        assertEquals("A", fallback.getJSONArray("outbounds").getJSONObject(0).getString("default"))
        assertEquals("", SingboxCore.buildConfig(1, 2, listOf(noUuid), ""))
    }

    @Test fun singboxStartServesSocksUntilStopped() {
        assertTrue(SingboxCore.start(app, SingboxCore.buildConfig(freePort(), freePort(), listOf(node), "")))
        assertTrue(SingboxCore.isAlive())
        // Stopped and started again at once: the first process's watcher leaves the second alone.
        SingboxCore.stop()
        val port = startSingbox()
        // Long enough for the first process's watcher to see its exit; running still true shows it
        // did not clear the second start's flag.
        Thread.sleep(1600)
        assertTrue(SingboxCore.running)
        val echo = tcpEcho()
        // Traffic goes through the mixed inbound as SOCKS to a local echo server.
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use { s ->
            s.connect(InetSocketAddress("127.0.0.1", echo), 5000)
            s.getOutputStream().write("hello".toByteArray())
            assertEquals("hello", String(s.getInputStream().readNBytes(5)))
        }
        SingboxCore.stop()
        assertFalse(SingboxCore.isAlive())
        assertFalse(SingboxCore.running)
    }

    @Test fun singboxWatcherSeesEarlyExit() {
        // A script that exits with 1 replaces the binary: start still returns true, and the
        // watcher then clears running.
        File(app.applicationInfo.nativeLibraryDir, "libsingbox.so").writeText("#!/bin/sh\nexit 1\n")
        assertTrue(SingboxCore.start(app, SingboxCore.buildConfig(freePort(), freePort(), listOf(node), "")))
        assertTrue(SingboxCore.running)
        Thread.sleep(2500)
        assertFalse(SingboxCore.running)
        assertFalse(SingboxCore.isAlive())
    }

    /**
     * Tun2Socks carries TCP to an echo server, UDP to an echo socket, and DNS sent to port 53 to
     * the socket on 15353; replies still show port 53 as their source.
     */
    @Test fun tun2socksCarriesTcpDnsAndUdp() {
        val socks = startSingbox()
        val echo = tcpEcho()
        val dns = DatagramSocket(InetSocketAddress("127.0.0.1", 15353)).also { closers += it }
        val udp = DatagramSocket(0, InetAddress.getLoopbackAddress()).also { closers += it }
        // Each UDP echo prefixes its tag, so a reply shows which socket answered.
        for ((sock, tag) in listOf(dns to "dns:", udp to "udp:")) thread(isDaemon = true) {
            val b = ByteArray(1500)
            runCatching { while (true) { val p = DatagramPacket(b, b.size); sock.receive(p)
                sock.send(DatagramPacket(tag.toByteArray() + b.copyOf(p.length), tag.length + p.length, p.socketAddress)) } }
        }
        // peer plays the TUN device; the accepted end's FileDescriptor, read by reflection, is
        // what Tun2Socks reads and writes.
        val path = Files.createTempDirectory("tun").resolve("s")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path)).also { closers += it }
        val peer = SocketChannel.open(UnixDomainSocketAddress.of(path))
        val mine = server.accept().also { closers += it }
        val fd = mine.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(mine) as FileDescriptor
        // Totals count this test's traffic only.
        Tun2Socks.resetStats()
        val t2s = Tun2Socks(fd, socks).apply { start() }
        // Closing peer gives the reader thread end of stream; join waits up to 3 s for Tun2Socks.
        closers += AutoCloseable { t2s.shutdown(); peer.close(); t2s.join(3000) }
        val got = LinkedBlockingQueue<ByteArray>()
        thread(isDaemon = true) {
            val buf = ByteBuffer.allocate(65536)
            runCatching { while (peer.read(buf) >= 0) { buf.flip()
                // Bytes 2-3 hold the IPv4 total length, so a full packet is cut out once that many
                // bytes are buffered; a partial one stays after compact. A bare TCP ACK, for
                // example, is cut once 40 bytes are in.
                while (buf.remaining() >= 4 && buf.remaining() >= (buf.getShort(buf.position() + 2).toInt() and 0xFFFF))
                    got += ByteArray(buf.getShort(buf.position() + 2).toInt() and 0xFFFF).also { buf.get(it) }
                buf.compact() } }
        }
        var sent = 0L
        var down = 0L
        fun send(p: ByteArray) { sent += p.size; peer.write(ByteBuffer.wrap(p)) }
        // Waits up to 10 s per packet and adds its size to down for the counter check.
        fun next() = checkNotNull(got.poll(10, TimeUnit.SECONDS)) { "no packet from Tun2Socks" }.also { down += it.size }
        val cli = "10.0.0.2"; val lo = "127.0.0.1"

        // Two connections from two source ports to one server: each keeps its own data and numbering.
        for ((port, seq) in listOf(40000 to 1000L, 40002 to 5000L)) {
            // A SYN (0x02) must be answered by SYN|ACK (0x12 in byte 33, the TCP flags) with
            // sequence 0 and ack seq+1, e.g. 1000 gives 1001.
            send(packet(6, cli, port, lo, echo, ByteArray(0), seq = seq, flags = 0x02))
            val synAck = next()
            assertArrayEquals(ByteArray(0), verify(synAck, lo, echo, cli, port))
            assertEquals(0x12, synAck[33].toInt())
            assertEquals(0L to seq + 1, u32(synAck, 24) to u32(synAck, 28))
        }
        // A PSH|ACK data segment gets a bare 40-byte ACK and a segment carrying the echo; they may
        // come in either order, so size tells them apart. For 1001 plus "hello" the ack is 1006,
        // and the echo carries Tun2Socks' own sequence ours.
        fun echoes(port: Int, seq: Long, text: String, ours: Long) {
            send(packet(6, cli, port, lo, echo, text.toByteArray(), seq = seq, ack = ours, flags = 0x18))
            val two = listOf(next(), next())
            val ack = two.first { it.size == 40 }; val data = two.first { it.size > 40 }
            verify(ack, lo, echo, cli, port)
            assertEquals(seq + text.length, u32(ack, 28))
            assertEquals(text, String(verify(data, lo, echo, cli, port)))
            assertEquals(ours to seq + text.length, u32(data, 24) to u32(data, 28))
        }
        echoes(40002, 5001, "world", 1)
        echoes(40000, 1001, "hello", 1)
        // ours is 6 here: 1 after the SYN plus the five echoed bytes of "hello".
        echoes(40000, 1006, "again", 6)
        // The remote side closes: the client is told with FIN|ACK.
        val closing = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { closers += it }
        // Each connection is accepted and closed at once, so Tun2Socks sees the remote end finish.
        thread(isDaemon = true) { runCatching { while (true) closing.accept().close() } }
        send(packet(6, cli, 40003, lo, closing.localPort, ByteArray(0), seq = 7000, flags = 0x02))
        assertEquals(0x12, next()[33].toInt())
        val fin = next()
        verify(fin, lo, closing.localPort, cli, 40003)
        assertEquals(0x11, fin[33].toInt())
        // The FIN|ACK uses sequence 1, right after the SYN, and acks 7001.
        assertEquals(1L to 7001L, u32(fin, 24) to u32(fin, 28))

        send(packet(17, cli, 5353, lo, 53, "query".toByteArray()))
        assertEquals("dns:query", String(verify(next(), lo, 53, cli, 5353)))
        send(packet(17, cli, 40001, lo, udp.localPort, "ping".toByteArray()))
        assertEquals("udp:ping", String(verify(next(), lo, udp.localPort, cli, 40001)))
        // Up counts every byte written in, IP headers included.
        assertEquals(sent, Tun2Socks.totalUp)
        // Every packet written back counts down, TCP and UDP alike.
        for (i in 0 until 100) if (Tun2Socks.totalDown < down) Thread.sleep(20)  // counted just after the write
        assertEquals(down, Tun2Socks.totalDown)
        // A UDP session idle past its 60 s timeout is made anew on the next datagram.
        Thread.sleep(61_000)
        send(packet(17, cli, 40001, lo, udp.localPort, "again".toByteArray()))
        assertEquals("udp:again", String(verify(next(), lo, udp.localPort, cli, 40001)))
    }

    @Test fun nodeConversion() {
        val list = NodePayloads.toNodeList(JSONObject("""{"nodes":[
            {"name":"","config":{"name":"N1","server":"n1.test","type":"trojan","password":"pw","network":"ws","tls":true,
              "ws-opts":{"path":"/p","headers":{"Host":"h.test"}},"reality-opts":{"public-key":"pk","short-id":"s"},"servername":"sni.test"}},
            {"name":"no config"},
            {"name":"Bad","config":{"server":" "}},
            {"name":"D","config":{"server":"d.test","port":8443,"type":"vmess","uuid":"u","alterId":2,"cipher":"auto","tls":true,
              "skip-cert-verify":true,"network":"grpc","grpc-opts":{"grpc-service-name":"svc"},"client-fingerprint":"","alpn":"h2"}}]}"""))
        assertEquals(listOf(
            """{"name":"N1","server":"n1.test","port":443,"protocol":"trojan","uuid":"pw","encryption":"none","alter_id":0,
              "transport":"ws","path":"/p","host":"h.test","security":"reality","reality_public_key":"pk","reality_short_id":"s",
              "sni":"sni.test","fingerprint":"chrome"}""",
            """{"name":"D","server":"d.test","port":8443,"protocol":"vmess","uuid":"u","encryption":"none","method":"auto","alter_id":2,
              "transport":"grpc","service_name":"svc","security":"tls","sni":"","fingerprint":"chrome","allow_insecure":true,"alpn":"h2"}"""
        ).map { JSONObject(it).toString() }, list.map { it.toString() })
    }

    @Test fun mihomoEnsureBinary(): Unit = runBlocking {
        val bin = File(app.applicationInfo.nativeLibraryDir, "libmihomo.so").apply { setExecutable(false) }
        assertEquals(bin, MihomoCore.ensureBinary(app))
        assertTrue(bin.canExecute())
        bin.delete()
        assertThrows(FileNotFoundException::class.java) { MihomoCore.ensureBinary(app) }
        // With the file gone this call must not throw.
        ensureBinaryOrIgnore(app)
    }

    @Test fun mihomoApiTalksToController(): Unit = runBlocking {
        // Without a controller, setMode returns false and getVersion null.
        assertFalse(MihomoApi.setMode("rule"))
        assertNull(MihomoApi.getVersion())
        val ctl = MihomoController().start()
        closers += AutoCloseable { ctl.stop() }
        assertTrue(MihomoApi.setMode("global"))
        assertEquals("global", ctl.mode)
        // The version JSON is the one the controller returns.
        assertEquals("stand-in-1.0", JSONObject(MihomoApi.getVersion()!!).getString("version"))
    }

    /**
     * Lets the system pick a free port, then releases it for the caller.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Starts SingboxCore on the sing-box stand-in and waits until its mixed inbound answers. */
    private fun startSingbox(): Int {
        val port = freePort()
        assertTrue(SingboxCore.start(app, SingboxCore.buildConfig(port, freePort(), listOf(node), "")))
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isFailure) {
            assertTrue("sing-box stand-in did not listen", System.currentTimeMillis() < end && SingboxCore.isAlive())
            Thread.sleep(100)
        }
        return port
    }

    private fun tcpEcho(): Int {
        // Each accepted connection copies its input back on its own thread; the sockets go into
        // closers.
        val ss = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { closers += it }
        thread(isDaemon = true) {
            runCatching { while (true) { val s = ss.accept(); closers += s
                thread(isDaemon = true) { runCatching { s.getInputStream().copyTo(s.getOutputStream()) } } } }
        }
        return ss.localPort
    }

    /**
     * Builds an IPv4 packet: 0x45 is version 4 with a 20-byte header, TTL 64, checksums left zero.
     * TCP gets data offset 5 (0x50) and window 0xFFFF; UDP gets length 8 plus payload. "hello"
     * over TCP makes 20 + 20 + 5 = 45 bytes.
     */
    private fun packet(proto: Int, src: String, sp: Int, dst: String, dp: Int, pay: ByteArray, seq: Long = 0, ack: Long = 0, flags: Int = 0): ByteArray {
        val hl = if (proto == 6) 20 else 8
        val p = ByteBuffer.allocate(20 + hl + pay.size)
        p.put(0x45).put(0).putShort(p.capacity().toShort()).putInt(0).put(64).put(proto.toByte()).putShort(0)
            .put(InetAddress.getByName(src).address).put(InetAddress.getByName(dst).address)
            .putShort(sp.toShort()).putShort(dp.toShort())
        if (proto == 6) p.putInt(seq.toInt()).putInt(ack.toInt()).put(0x50).put(flags.toByte()).putShort(-1).putInt(0)
        else p.putShort((8 + pay.size).toShort()).putShort(0)
        return p.put(pay).array()
    }

    /** Checks addresses, ports and checksums of a packet Tun2Socks wrote; returns its payload. */
    private fun verify(p: ByteArray, src: String, sp: Int, dst: String, dp: Int): ByteArray {
        assertEquals(0x45, p[0].toInt())
        assertEquals(p.size, u16(p, 2))
        assertEquals(InetAddress.getByName(src), InetAddress.getByAddress(p.copyOfRange(12, 16)))
        assertEquals(InetAddress.getByName(dst), InetAddress.getByAddress(p.copyOfRange(16, 20)))
        assertEquals(sp, u16(p, 20)); assertEquals(dp, u16(p, 22))
        // Summed with its stored checksum, a correct header folds to 0xFFFF.
        assertEquals("IP checksum", 0xFFFF, sum(p, 0, 20, 0))
        val proto = p[9].toInt()
        // A UDP checksum of zero means none and is skipped. The pseudo-header adds both addresses
        // (bytes 12-20), the protocol and the layer-4 length.
        if (proto == 6 || u16(p, 26) != 0)
            assertEquals("L4 checksum", 0xFFFF, sum(p, 20, p.size, sum(p, 12, 20, 0).toLong() + proto + p.size - 20))
        // Payload starts after 40 bytes for TCP, taking no options, or 28 for UDP.
        return p.copyOfRange(if (proto == 6) 40 else 28, p.size)
    }

    private fun u16(p: ByteArray, o: Int) = ((p[o].toInt() and 0xFF) shl 8) or (p[o + 1].toInt() and 0xFF)
    /**
     * Big-endian 32-bit value read as two 16-bit halves, kept in a Long so it stays unsigned.
     */
    private fun u32(p: ByteArray, o: Int) = (u16(p, o).toLong() shl 16) or u16(p, o + 2).toLong()
    private fun sum(p: ByteArray, from: Int, to: Int, init: Long): Int {
        var s = init
        // With an odd count, the last byte is taken as the high byte of a word padded with zero.
        for (i in from until to step 2) s += if (i + 1 < to) u16(p, i) else (p[i].toInt() and 0xFF) shl 8
        // Folds carries back in, e.g. 0x1FFFE becomes 0xFFFF.
        while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16)
        return s.toInt()
    }
}
