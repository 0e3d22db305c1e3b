/*
 * Host side of VpnService.Builder for Robolectric, which has no TUN to give: the String overloads
 * of addAddress / addRoute / addDnsServer call Android-only InetAddress.parseNumericAddress there,
 * and establish() asks a system service that does not exist. This shadow records what the service
 * asks for and, on establish(), hands out one end of a named pipe (FIFO) as the TUN.
 *
 * Why a FIFO and not a socket pair: Robolectric's ParcelFileDescriptor shadow backs every
 * descriptor with a RandomAccessFile (getFd, close and adoptFd all go through it), so the only
 * ParcelFileDescriptor that works end to end is one from ParcelFileDescriptor.open(File, mode).
 * Opening a FIFO read-write (O_RDWR) never blocks on Linux and gives a real descriptor that the
 * core reads; a test writes "packets" into the same FIFO with Tun.write, and they arrive in order.
 * getFd reads FileDescriptor.fd by reflection, so the JVM needs --add-opens java.base/java.io.
 */
package com.ralberio.free

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    @field:RealObject
    lateinit var real: VpnService.Builder

    private val tun = Tun()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        tun.addresses += "$address/$prefixLength"
        return real
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        tun.routes += "$address/$prefixLength"
        return real
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        tun.dns += address
        return real
    }

    /** As on Android, a package that is not installed throws PackageManager.NameNotFoundException. */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        tun.allowed += packageName
        return real
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        tun.disallowed += packageName
        return real
    }

    @Implementation
    fun setSession(session: String): VpnService.Builder {
        tun.session = session
        return real
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        tun.mtu = mtu
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val dir = Files.createTempDirectory("tun").toFile()
        val fifo = File(dir, "tun0")
        val rc = ProcessBuilder("mkfifo", fifo.absolutePath).inheritIO().start().waitFor()
        check(rc == 0) { "mkfifo exited with $rc" }
        fifo.deleteOnExit()
        dir.deleteOnExit()
        val pfd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
        tun.file = fifo
        tun.pfd = pfd
        last = tun
        return pfd
    }

    /** What one Builder was given, and the TUN it handed out. */
    class Tun {
        val addresses = CopyOnWriteArrayList<String>()
        val routes = CopyOnWriteArrayList<String>()
        val dns = CopyOnWriteArrayList<String>()
        val allowed = CopyOnWriteArrayList<String>()
        val disallowed = CopyOnWriteArrayList<String>()
        @Volatile var session: String? = null
        @Volatile var mtu: Int = 0
        @Volatile var file: File? = null
        @Volatile var pfd: ParcelFileDescriptor? = null

        /**
         * Writes bytes into the TUN as apps' packets would arrive; the core on the other end reads
         * them. Call only while the service holds the TUN open: with no reader left, opening the
         * FIFO for writing blocks.
         */
        fun write(bytes: ByteArray) {
            FileOutputStream(checkNotNull(file) { "no TUN established" }).use { it.write(bytes) }
        }
    }

    companion object {
        /** The Tun of the last establish(); a test may set it to null before starting the service. */
        @Volatile
        var last: Tun? = null
    }
}
