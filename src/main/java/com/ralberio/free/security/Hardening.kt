/*
 * Gathers device and process checks: emulator build properties and device files, a tracer entry in
 * the process status, cloner data directories and the uid's user range, APK and device hashes, and
 * a case-insensitive pin comparison. Only riskLevel combines them. It adds weighted points from
 * the three boolean checks and from Integrity.check's hookDetected flag, then folds the sum into a
 * level from 0 to 2. The object keeps no state, so the methods can be called in any order, and
 * each call reads the files and properties again.
 */
package com.ralberio.free.security

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

// ===========================================================================
// App hardening — anti-emulator, anti-tamper, anti-debug, device binding.
// ===========================================================================

object Hardening {

    /** Heuristic emulator detection — multiple independent signals. */
    fun isEmulator(): Boolean {
        // Every entry is evaluated when the list is built, including both file lookups, so all
        // checks run even though one match is enough; lowercasing makes each match
        // case-insensitive.
        val checks = listOf(
            Build.FINGERPRINT.lowercase().startsWith("generic"),
            Build.FINGERPRINT.lowercase().contains("vbox"),
            Build.FINGERPRINT.lowercase().contains("emulator"),
            Build.MODEL.lowercase().contains("google_sdk"),
            Build.MODEL.lowercase().contains("emulator"),
            Build.MODEL.lowercase().contains("android sdk built for"),
            Build.MODEL.lowercase().contains("droid4x"),
            Build.PRODUCT.lowercase().contains("sdk"),
            Build.PRODUCT.lowercase().contains("google_sdk"),
            Build.PRODUCT.lowercase().contains("simulator"),
            Build.PRODUCT.lowercase().contains("vbox"),
            Build.BRAND.lowercase().startsWith("generic"),
            Build.BRAND.lowercase() == "android",
            Build.DEVICE.lowercase().contains("generic"),
            Build.DEVICE.lowercase().contains("emulator"),
            Build.HARDWARE.lowercase().contains("goldfish"),
            Build.HARDWARE.lowercase().contains("ranchu"),
            File("/dev/socket/qemud").exists(),
            File("/dev/qemu_pipe").exists(),
        )
        return checks.any { it }
    }

    /** Anti-debug — `/proc/self/status` TracerPid line. */
    fun isPtraced(): Boolean {
        // Any read failure, such as a missing or unreadable status file, gives false instead of
        // throwing.
        return try {
            File("/proc/self/status").useLines { lines ->
                lines.any {
                    // Only a numeric pid above zero counts: a value of 0 fails the test, and a
                    // non-numeric value parses to null and also fails.
                    it.startsWith("TracerPid:") &&
                        it.substringAfter(":").trim().toIntOrNull()?.let { pid -> pid > 0 } == true
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /** Multi-instance (app cloner) detection by known package data dirs and user-id offset. */
    fun isMultiOpen(): Boolean {
        val multiOpenApps = listOf(
            "/data/data/com.lbe.parallel",
            "/data/data/com.excelliance.dualaid",
            "/data/data/com.qihoo.magic",
            "/data/data/io.va.exposed",
        )
        if (multiOpenApps.any { File(it).exists() }) return true
        return try {
            // Integer division by 100000 gives the user number: uid 10123 gives 0 and false, while
            // 1010123 gives 10 and true, so any process outside user 0 is reported.
            val userId = android.os.Process.myUid() / 100_000  // user-id offset for multi-instance apps
            userId > 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Host pinning — compares the caller-supplied certificate digest with the
     * expected one, ignoring case. A null digest never matches.
     */
    fun verifyHostPin(certSha256: String?, expected: String): Boolean {
        if (certSha256 == null) return false
        // The comparison is exact apart from case, so a digest written with colons or spaces never
        // matches plain hex.
        return certSha256.equals(expected, ignoreCase = true)
    }

    /** APK file digest — used to detect tampered rebuilds */
    fun apkDigest(ctx: Context): String {
        return try {
            val apk = File(ctx.applicationInfo.sourceDir)
            val md = java.security.MessageDigest.getInstance("SHA-256")
            // Streams the installed APK in 8 KB blocks so the whole file is never held in memory,
            // and the loop stops once read returns no more bytes.
            apk.inputStream().use { input ->
                val buf = ByteArray(8192)
                var n: Int
                while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters; any failure
            // returns an empty string instead, which never equals a real digest.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /** Pseudo-Android-ID hash for device binding (never plain ID) */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun deviceId(ctx: Context): String {
        // The parts are joined with '|' so neighbouring values can't run together, and a null
        // Android ID becomes an empty field; the hash changes whenever any part changes, for
        // example when a system update changes the fingerprint or SDK level.
        val src = listOf(
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            ctx.packageName,
            Build.FINGERPRINT,
            Build.MODEL,
            Build.MANUFACTURER,
            Build.HARDWARE,
            Build.BOARD,
            Build.DEVICE,
            Build.VERSION.SDK_INT.toString(),
        ).joinToString("|")
        val md = java.security.MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray encodes as UTF-8, and the hex output is always 64 characters.
        return md.digest(src.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Threat level — composite signal used to gate features / surface warnings */
    fun riskLevel(ctx: Context): Int {
        // Weights are emulator 2, tracer 2, cloner 1 and hook 3: a hook alone scores 3 and returns
        // 2, emulator plus cloner also scores 3, and a lone cloner signal scores 1 and returns 1.
        var score = 0
        if (isEmulator()) score += 2
        if (isPtraced()) score += 2
        if (isMultiOpen()) score += 1
        // This runs the full integrity pass, including the signature and root probes, yet only
        // hookDetected feeds the score.
        val integrity = Integrity.check(ctx)
        if (integrity.hookDetected) score += 3
        return when {
            score >= 3 -> 2  // high
            score >= 1 -> 1  // medium
            else -> 0        // low
        }
    }
}
