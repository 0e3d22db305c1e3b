/*
 * Plain stand-in for libv2ray, the gomobile binding of the Xray core, which is not served here:
 * the controller the app drives. startLoop parses the config (bad JSON throws; geo rules need their
 * .dat file in the initCoreEnv directory, as the real core does), then a daemon thread reads the
 * TUN descriptor and counts what it reads as upload of the first outbound, the one Xray routes to
 * by default. When that loop ends by itself (read error) the handler's shutdown is called; after
 * stopLoop it is not. measureDelay times a TCP connect to that outbound's server and never
 * contacts the given url. Nothing is written back into the TUN, so download stays 0.
 */
package libv2ray

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile private var running = false
    @Volatile private var stopping = false
    private var loop: Thread? = null
    @Volatile private var tag = ""
    @Volatile private var host: String? = null
    @Volatile private var port = 0
    private val uplink = AtomicLong()

    val isRunning: Boolean get() = running

    @Synchronized
    fun startLoop(config: String, tunFd: Int) {
        if (running) return
        val root = JSONObject(config)
        for (geo in listOf("geoip", "geosite")) {
            if (config.contains("$geo:") && !File(Libv2ray.assetDir, "$geo.dat").isFile) {
                throw IOException("failed to load $geo.dat from ${Libv2ray.assetDir}")
            }
        }
        val first = root.getJSONArray("outbounds").getJSONObject(0)
        tag = first.optString("tag")
        val settings = first.optJSONObject("settings")
        val target = (settings?.optJSONArray("vnext") ?: settings?.optJSONArray("servers"))?.optJSONObject(0)
        host = target?.optString("address")
        port = target?.optInt("port") ?: 0
        val tun = FileInputStream(descriptor(tunFd))
        stopping = false
        running = true
        handler.startup()
        loop = Thread({ readTun(tun) }, "libv2ray-tun").apply {
            isDaemon = true
            start()
        }
    }

    private fun readTun(tun: FileInputStream) {
        val buf = ByteArray(65536)
        try {
            while (!stopping) {
                // 有数据才读：stopLoop 之后线程不会停在 read 上，抢走下一个内核的包
                val n = tun.available()
                if (n <= 0) {
                    Thread.sleep(10)
                    continue
                }
                val r = tun.read(buf, 0, minOf(n, buf.size))
                if (r < 0) break
                uplink.addAndGet(r.toLong())
            }
        } catch (e: IOException) {
        } catch (e: InterruptedException) {
        }
        // TUN 属于调用方，这里从不关闭它
        if (stopping) return
        running = false
        handler.shutdown()
    }

    @Synchronized
    fun stopLoop() {
        stopping = true
        running = false
        loop?.interrupt()
        loop = null
    }

    fun registerProcessFinder(finder: Any?) {
        // 调用方传 null：不按连接查找进程
    }

    fun measureDelay(url: String): Long {
        val h = host
        if (!running || h.isNullOrBlank()) throw IOException("core not running")
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(h, port), 5_000) }
        return ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    }

    fun queryAllOutboundTrafficStats(): String = "$tag,uplink,${uplink.getAndSet(0)};$tag,downlink,0"

    // java.io.FileDescriptor 没有按数字构造的公开方式：反射写私有字段 fd
    // （JDK 17 需 --add-opens java.base/java.io=ALL-UNNAMED）
    private fun descriptor(fd: Int): FileDescriptor = FileDescriptor().also {
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(it, fd)
    }
}
