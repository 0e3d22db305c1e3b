/*
 * Runs as its own thread, reading raw IPv4 packets from a TUN descriptor and relaying them. TCP
 * flows go through a SOCKS5 CONNECT to a local port. UDP to port 53 is relayed to local UDP port
 * 15353, and other UDP leaves through one DatagramSocket per endpoint. Replies are rebuilt as IPv4
 * packets by sendTcp or sendUdpPacket and written back to the same descriptor under a lock on
 * output. The conns and udpSessions maps are shared between the reader thread and the per-flow
 * worker threads, and the companion counters are shared by all instances.
 */
package com.ralberio.free.core

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * 内置 tun→socks（极简 IP/TCP/UDP 解析 + SOCKS 转发 + DNS 转发）
 * - TCP：经本地 SOCKS 端口 CONNECT
 * - UDP：按目的端点维护 session map，每个 socket 有独立接收线程；DNS(53) 转发到 15353 端口
 * - 统计：totalUp（设备发出，读自 TUN）/totalDown（写回 TUN）累加
 */
class Tun2Socks(private val tunFd: FileDescriptor, private val socksPort: Int) : Thread("") {
    /**
     * Checked only between reads, so after shutdown the loop ends once the current read returns or
     * throws.
     */
    @Volatile private var stopped = false
    private val input = FileInputStream(tunFd)
    private val output = FileOutputStream(tunFd)
    /**
     * Keyed by "clientPort:remoteIp:remotePort". An entry is added by connectSocks and removed by
     * pump, by a failed write, or on FIN/RST.
     */
    private val conns = ConcurrentHashMap<String, Conn>()

    private class Conn(val socket: Socket, val out: OutputStream) {
        @Volatile var seq = 1L // 我方下一个序号（SYN-ACK 占 0）
        @Volatile var ack = 0L // 客户端下一个序号
    }

    // UDP 非 DNS 流量 session（分目的端口，每个端点一个 socket + 独立接收线程）
    private class UdpSession(val socket: DatagramSocket, var lastUsed: Long)
    /**
     * Keyed by "remoteIp:remotePort:clientPort". Each entry is removed by its own receive thread
     * through remove(key, s), which leaves a newer session under the same key in place.
     */
    private val udpSessions = ConcurrentHashMap<String, UdpSession>()

    fun shutdown() { stopped = true }

    override fun run() {
        // One buffer is reused for every read, so any payload handed to another thread is copied
        // out with copyOfRange first.
        val tun = ByteArray(32767)
        while (!stopped) {
            try {
                val n = input.read(tun)
                if (n <= 0) continue
                // Bytes are counted as upload before parsing, even for packets that are then
                // dropped.
                totalUp += n
                handlePacket(tun, n)
            } catch (e: Exception) {
                if (stopped) break
            }
        }
    }

    /**
     * Handles IPv4 only. The first byte 0x45 gives version 4 and an IHL of 5 words, which is 20
     * bytes.
     */
    private fun handlePacket(p: ByteArray, len: Int) {
        if (len < 20) return
        val v = (p[0].toInt() shr 4) and 0xF
        if (v != 4) return
        val ihl = (p[0].toInt() and 0xF) * 4
        // At least 8 bytes past the IP header are needed, which is enough for a UDP header.
        if (ihl < 20 || len < ihl + 8) return
        val proto = p[9].toInt() and 0xFF
        if (proto == 17) { handleUdp(p, len, ihl); return }
        if (proto != 6 || len < ihl + 20) return
        val srcIp = ip(p, 12); val dstIp = ip(p, 16)
        val srcPort = u16(p, ihl); val dstPort = u16(p, ihl + 2)
        val seq = u32(p, ihl + 4); val ack = u32(p, ihl + 8)
        val flags = p[ihl + 13].toInt() and 0xFF
        // The data offset is in 32-bit words. For example, byte 0x50 gives 5 × 4 = 20 header
        // bytes.
        val off = ((p[ihl + 12].toInt() shr 4) and 0xF) * 4
        // For example, len 60 with ihl 20 and off 20 leaves 20 payload bytes.
        val pay = len - ihl - off
        val payload = if (pay > 0) p.copyOfRange(ihl + off, len) else ByteArray(0)
        val syn = flags and 0x02 != 0
        val ackf = flags and 0x10 != 0
        val fin = flags and 0x01 != 0
        val rst = flags and 0x04 != 0

        val key = "$srcPort:$dstIp:$dstPort"
        // A SYN without ACK opens a new flow. Its thread blocks through the SOCKS handshake and
        // then stays in pump for the whole connection.
        if (syn && !ackf) {
            Thread {
                try {
                    val c = connectSocks(dstIp, dstPort, key)
                    c.ack = seq + 1
                    // Replies with SYN|ACK (0x12) using sequence 0. sendTcp swaps the addresses
                    // itself, and the ports are passed here already reversed.
                    sendTcp(srcIp, dstIp, dstPort, srcPort, 0, c.ack, 0x12, ByteArray(0))
                    pump(c, dstIp, dstPort, srcIp, srcPort, key)
                } catch (e: Exception) {
                    // If SOCKS setup fails, the client gets RST|ACK (0x14).
                    sendTcp(srcIp, dstIp, dstPort, srcPort, 0, 0, 0x14, ByteArray(0))
                }
            }.apply { name = "tcp-$dstIp:$dstPort" }.start()
            return
        }
        // A data segment is written to the proxy and then acknowledged with a bare ACK (0x10).
        // Segments whose key is not in conns are dropped.
        if (pay > 0) {
            conns[key]?.let {
                try { it.out.write(payload); it.out.flush()
                    // For example, seq 1000 with 20 payload bytes gives ack 1020. sendTcp writes
                    // only the low 32 bits.
                    it.ack = seq + pay
                    sendTcp(srcIp, dstIp, dstPort, srcPort, it.seq, it.ack, 0x10, ByteArray(0))
                } catch (e: Exception) {
                    // 写代理失败：移除连接并 RST 客户端
                    conns.remove(key); try { it.socket.close() } catch (_: Exception) {}
                    sendTcp(srcIp, dstIp, dstPort, srcPort, it.seq, it.ack, 0x14, ByteArray(0))
                }
            }
            return
        }
        // Closing the socket makes pump's blocked read end, which stops its thread. No ACK is sent
        // for the client's FIN.
        if (fin || rst) {
            conns.remove(key)?.let { try { it.socket.close() } catch (e: Exception) {} }
        }
    }

    // ========= UDP =========

    private fun handleUdp(p: ByteArray, len: Int, ihl: Int) {
        val payloadOff = ihl + 8
        if (len < payloadOff) return
        val srcIp = ip(p, 12); val dstIp = ip(p, 16)
        val srcPort = u16(p, ihl); val dstPort = u16(p, ihl + 2)
        // The payload is copied because the caller's buffer is reused by the next read.
        val payload = p.copyOfRange(payloadOff, len)
        if (payload.isEmpty()) return

        // Each DNS query gets its own thread and socket and waits up to 3 s for a single reply.
        // Any failure drops the query silently.
        if (dstPort == 53) {
            Thread {
                try {
                    DatagramSocket().use { sock ->
                        sock.soTimeout = 3000
                        sock.send(DatagramPacket(payload, payload.size,
                            InetAddress.getByName("127.0.0.1"), 15353))
                        val buf = ByteArray(4096)
                        val reply = DatagramPacket(buf, buf.size)
                        sock.receive(reply)
                        val data = buf.copyOf(reply.length)
                        // The reply is addressed as if it came from the original resolver address
                        // and port.
                        sendUdpPacket(dstIp, srcIp, dstPort, srcPort, data)
                    }
                } catch (_: Exception) {}
            }.apply { name = "dns" }.start()
            return
        }

        // 其他 UDP：每个目的端点一个 socket + 独立接收线程
        val key = "$dstIp:$dstPort:$srcPort"
        // Only the TUN reader thread creates sessions, so no other thread races this
        // check-then-put.
        var session = udpSessions[key]
        if (session == null) {
            try {
                val sock = DatagramSocket()
                // If no reply arrives for 60 s, the receive thread closes the socket and drops the
                // session. The next outgoing packet then opens a new one.
                sock.soTimeout = 60_000
                session = UdpSession(sock, System.currentTimeMillis())
                udpSessions[key] = session
                val s = session
                Thread {
                    val buf = ByteArray(65535)
                    while (!stopped) {
                        try {
                            val dps = DatagramPacket(buf, buf.size)
                            s.socket.receive(dps)
                            val data = buf.copyOf(dps.length)
                            // 回包写回 TUN
                            sendUdpPacket(dstIp, srcIp, dstPort, srcPort, data)
                        } catch (_: Exception) {
                            // 超时或出错：结束 session，下次发包时重建
                            udpSessions.remove(key, s); s.socket.close()
                            break
                        }
                    }
                }.apply { isDaemon = true; name = "udp-$dstIp" }.start()
            } catch (e: Exception) { return }
        }
        session.lastUsed = System.currentTimeMillis()
        try {
            // If the receive thread has just closed the socket, this send throws and the packet is
            // lost.
            session.socket.send(DatagramPacket(payload, payload.size,
                InetAddress.getByName(dstIp), dstPort))
        } catch (_: Exception) {}
    }

    /** 构造 UDP 包写回 TUN：IPv4 头 + UDP 头 + 数据 */
    @Synchronized
    private fun sendUdpPacket(srcIp: String, dstIp: String, srcPort: Int, dstPort: Int, payload: ByteArray) {
        // Unlike sendTcp, the source and destination arguments are used exactly as passed.
        val udpLen = 8 + payload.size
        val ipTotal = 20 + udpLen
        val pkt = ByteArray(ipTotal)
        pkt[0] = 0x45; pkt[2] = ((ipTotal shr 8) and 0xFF).toByte(); pkt[3] = (ipTotal and 0xFF).toByte()
        // Sets TTL 64 and protocol 17 (UDP).
        pkt[8] = 64; pkt[9] = 17
        val s = srcIp.split(".").map { it.toInt().toByte() }
        val d = dstIp.split(".").map { it.toInt().toByte() }
        for (i in 0..3) { pkt[12+i]=s[i]; pkt[16+i]=d[i] }
        var sum = 0L
        // The header checksum is summed over the ten 16-bit words while the checksum field is
        // still zero. End-around carry folds it, so 0x12345 becomes 0x2346, and the result is then
        // inverted.
        for (i in 0..18 step 2) sum += (((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i+1].toInt() and 0xFF)).toLong()
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        val csum = (sum.inv() and 0xFFFF).toInt()
        pkt[10] = (csum shr 8).toByte(); pkt[11] = csum.toByte()
        // UDP 头
        pkt[20] = (srcPort shr 8).toByte(); pkt[21] = srcPort.toByte()
        pkt[22] = (dstPort shr 8).toByte(); pkt[23] = dstPort.toByte()
        pkt[24] = ((udpLen shr 8) and 0xFF).toByte(); pkt[25] = (udpLen and 0xFF).toByte()
        // A UDP checksum of zero means no checksum over IPv4.
        pkt[26] = 0; pkt[27] = 0
        if (payload.isNotEmpty()) System.arraycopy(payload, 0, pkt, 28, payload.size)
        try {
            // Both send methods also synchronize on this instance. The output lock keeps whole
            // packets from interleaving on the descriptor.
            synchronized(output) {
                output.write(pkt)
                output.flush()
                totalDown += ipTotal.toLong()
            }
        } catch (_: Exception) {}
    }

    // ========= TCP (SOCKS) =========

    private fun connectSocks(host: String, port: Int, key: String): Conn {
        val s = Socket()
        try {
            s.connect(InetSocketAddress("127.0.0.1", socksPort), 5000)
            s.soTimeout = 60_000
            val o = s.getOutputStream()
            val inp = s.getInputStream()
            // Sends the SOCKS5 greeting: version 5, one method, no authentication.
            o.write(byteArrayOf(5, 1, 0)); o.flush()
            val auth = ByteArray(2)
            readFully(inp, auth)
            // The server's reply is [version, method], and the method must be 0.
            if (auth[1].toInt() != 0) throw Exception("socks auth failed")
            val ob = host.split(".").map { it.toInt().toByte() }.toByteArray()
            // Sends a CONNECT with address type 1 (IPv4) and a big-endian port. For example, 443
            // is encoded as 0x01 0xBB.
            o.write(byteArrayOf(5, 1, 0, 1) + ob + byteArrayOf((port shr 8).toByte(), port.toByte()))
            o.flush()
            // Reads exactly 10 bytes, the reply length for an IPv4 bound address. The status byte
            // is at index 1.
            val resp = ByteArray(10)
            readFully(inp, resp)
            if (resp[1].toInt() != 0) throw Exception("socks connect failed")
            // The connection is registered before the SYN-ACK is sent, so the client's first data
            // segment finds it.
            return Conn(s, o).also { conns[key] = it }
        } catch (e: Exception) {
            // Closes the socket and rethrows, so the caller answers with RST.
            s.close(); throw e
        }
    }

    /**
     * Relays proxy→client. Each read of up to 8192 bytes becomes one PSH|ACK (0x18) segment,
     * without waiting for the client's ACKs or window.
     */
    private fun pump(c: Conn, dstIp: String, dstPort: Int, srcIp: String, srcPort: Int, key: String) {
        val inp = c.socket.getInputStream()
        val data = ByteArray(8192)
        try {
            while (!stopped) {
                val n = inp.read(data)
                if (n < 0) {
                    // 远端关闭：FIN|ACK 告知客户端
                    sendTcp(srcIp, dstIp, dstPort, srcPort, c.seq, c.ack, 0x11, ByteArray(0))
                    c.seq += 1
                    break
                }
                sendTcp(srcIp, dstIp, dstPort, srcPort, c.seq, c.ack, 0x18, data.copyOfRange(0, n))
                // For example, seq 1 plus 500 bytes sent gives 501.
                c.seq += n
            }
        } catch (_: Exception) {}
        // Runs after EOF, a read error, or a stop request.
        try { c.socket.close() } catch (_: Exception) {}
        conns.remove(key)
    }

    /**
     * Loops because read may return fewer bytes than asked. A premature end of stream throws.
     */
    private fun readFully(input: InputStream, b: ByteArray) {
        var off = 0
        while (off < b.size) {
            val n = input.read(b, off, b.size - off)
            if (n < 0) throw Exception("eof")
            off += n
        }
    }

    /**
     * Masking with 0xFF turns signed bytes into 0–255 before formatting.
     */
    private fun ip(p: ByteArray, o: Int): String =
        "${p[o].toInt() and 0xFF}.${p[o+1].toInt() and 0xFF}.${p[o+2].toInt() and 0xFF}.${p[o+3].toInt() and 0xFF}"

    /**
     * Reads a big-endian unsigned 16-bit value.
     */
    private fun u16(p: ByteArray, o: Int): Int = ((p[o].toInt() and 0xFF) shl 8) or (p[o+1].toInt() and 0xFF)

    /**
     * Returns a Long so that values above 2^31 stay positive.
     */
    private fun u32(p: ByteArray, o: Int): Long =
        ((p[o].toLong() and 0xFF) shl 24 or
         ((p[o+1].toLong() and 0xFF) shl 16) or
         ((p[o+2].toLong() and 0xFF) shl 8) or
         (p[o+3].toLong() and 0xFF))

    @Synchronized
    private fun sendTcp(srcIp: String, dstIp: String, srcPort: Int, dstPort: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray) {
        val tcpLen = 20 + payload.size
        val ipTotal = 20 + tcpLen
        val pkt = ByteArray(ipTotal)
        pkt[0] = 0x45; pkt[2] = ((ipTotal shr 8) and 0xFF).toByte(); pkt[3] = (ipTotal and 0xFF).toByte()
        pkt[8] = 64; pkt[9] = 6
        val s = dstIp.split(".").map { it.toInt().toByte() }
        val d = srcIp.split(".").map { it.toInt().toByte() }
        for (i in 0..3) { pkt[12+i]=s[i]; pkt[16+i]=d[i] }
        var sum = 0L
        for (i in 0..18 step 2) sum += (((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i+1].toInt() and 0xFF)).toLong()
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        val csum = (sum.inv() and 0xFFFF).toInt()
        pkt[10] = (csum shr 8).toByte(); pkt[11] = csum.toByte()
        pkt[20] = (srcPort shr 8).toByte(); pkt[21] = srcPort.toByte()
        pkt[22] = (dstPort shr 8).toByte(); pkt[23] = dstPort.toByte()
        // Writes the sequence and ack numbers big-endian, keeping only the low 32 bits.
        pkt[24]=(seq shr 24).toByte(); pkt[25]=(seq shr 16).toByte(); pkt[26]=(seq shr 8).toByte(); pkt[27]=seq.toByte()
        pkt[28]=(ack shr 24).toByte(); pkt[29]=(ack shr 16).toByte(); pkt[30]=(ack shr 8).toByte(); pkt[31]=ack.toByte()
        // 0x50 sets a data offset of 5 words, and the window is fixed at 0xFFFF.
        pkt[32] = 0x50; pkt[33] = flags.toByte(); pkt[34] = 0xFF.toByte(); pkt[35] = 0xFF.toByte()
        if (payload.isNotEmpty()) System.arraycopy(payload, 0, pkt, 40, payload.size)
        // Pseudo-header sum: both addresses, protocol 6, and the TCP segment length.
        val ps = (((s[0].toInt() and 0xFF) shl 8) or (s[1].toInt() and 0xFF)).toLong() +
                 (((s[2].toInt() and 0xFF) shl 8) or (s[3].toInt() and 0xFF)).toLong() +
                 (((d[0].toInt() and 0xFF) shl 8) or (d[1].toInt() and 0xFF)).toLong() +
                 (((d[2].toInt() and 0xFF) shl 8) or (d[3].toInt() and 0xFF)).toLong() +
                 0x0006L + tcpLen.toLong()
        var tcpSum = ps
        // Sums the TCP header and payload with the checksum field still zero. An odd final byte is
        // padded with zero.
        for (i in 20 until ipTotal step 2)
            tcpSum += ((((pkt[i].toInt() and 0xFF) shl 8)) or (if (i+1 < ipTotal) pkt[i+1].toInt() and 0xFF else 0)).toLong()
        while (tcpSum shr 16 != 0L) tcpSum = (tcpSum and 0xFFFF) + (tcpSum shr 16)
        val tc = (tcpSum.inv() and 0xFFFF).toInt()
        pkt[36] = (tc shr 8).toByte(); pkt[37] = tc.toByte()
        try { synchronized(output) { output.write(pkt); output.flush(); totalDown += ipTotal.toLong() } } catch (_: Exception) {}
    }

    companion object {
        /**
         * totalUp is added to by run, and totalDown by both send methods after each successful
         * write.
         */
        @Volatile var totalUp: Long = 0L
        @Volatile var totalDown: Long = 0L
        fun resetStats() { totalUp = 0; totalDown = 0 }
    }
}
