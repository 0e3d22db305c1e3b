/*
 * Gathers four tamper signals in one pass: whether a signing certificate digest matches an
 * expected hex value, whether the app is flagged debuggable, whether known hook markers appear in
 * the process memory map or a debugger is attached, and whether common su or root paths exist.
 * check runs the private probes on every call and packs their answers into Result, whose ok flag
 * needs only a passing signature and no hook. Nothing is cached, so repeated calls query the
 * package manager and files again.
 */
package com.ralberio.free.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import java.io.File

// ===========================================================================
// Anti-tamper / hook detection.
// ===========================================================================

object Integrity {

    // Expected signing certificate SHA-256 (hex); empty by default.
    const val SIGN_SHA256: String = ""

    /**
     * Run all integrity checks and return the collected signals.
     */
    fun check(ctx: Context, expectedSha256: String = SIGN_SHA256): Result {
        // When the expected digest is empty, the certificate lookup is skipped and the signature
        // counts as passed; otherwise verifySignature decides.
        val sigOk = expectedSha256.isEmpty() || verifySignature(ctx, expectedSha256)
        val debuggable = isDebuggable(ctx)
        // A connected or awaited debugger is folded into the hook flag, so it alone makes
        // Result.ok false.
        val hooked = detectHook() || detectDebugger()
        val rooted = detectRoot()
        return Result(
            signatureOk = sigOk,
            debuggable = debuggable,
            hookDetected = hooked,
            rootSuspicious = rooted,
        )
    }

    data class Result(
        val signatureOk: Boolean,
        val debuggable: Boolean,
        val hookDetected: Boolean,
        val rootSuspicious: Boolean,
    ) {
        /**
         * debuggable and rootSuspicious are reported but never affect ok.
         */
        val ok: Boolean get() = signatureOk && !hookDetected
    }

    /** SHA-256 of signing cert vs expected. */
    private fun verifySignature(ctx: Context, expected: String): Boolean {
        return try {
            val pm = ctx.packageManager
            @Suppress("DEPRECATION")
            val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(ctx.packageName,
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                pm.getPackageInfo(ctx.packageName,
                    android.content.pm.PackageManager.GET_SIGNATURES).signatures
            }
            // One matching certificate is enough, while a null signer array or any package manager
            // exception gives false.
            sigs?.any {
                val d = java.security.MessageDigest.getInstance("SHA-256")
                // Each certificate's encoded bytes are hashed and turned into lowercase hex, then
                // compared ignoring case.
                d.digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) }
                    .equals(expected, ignoreCase = true)
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    private fun isDebuggable(ctx: Context): Boolean =
        (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun detectDebugger(): Boolean {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true
        return false
    }

    /**
     * Detect common hook frameworks by scanning `/proc/self/maps` for known
     * markers (Frida, Xposed, Substrate, LSPosed, Riru, Magisk).
     */
    private fun detectHook(): Boolean {
        // Matching uses substrings of lowercased lines, so any mapped path or name containing a
        // marker counts.
        val markers = listOf(
            "frida", "gum-js-loop", "gmain", "linjector",
            "xposed", "edxp", "substrate", "lsposed", "riru", "magisk",
        )
        return try {
            val maps = File("/proc/self/maps")
            // A missing maps file counts as no evidence and returns false, as do read errors.
            if (!maps.exists()) return false
            maps.useLines { lines ->
                lines.any { line ->
                    val l = line.lowercase()
                    markers.any { l.contains(it) }
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /** Common root filesystem markers → soft signal only. */
    private fun detectRoot(): Boolean {
        val candidates = listOf(
            "/system/app/Superuser.apk",
            "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/su/bin/su",
            "/magisk", "/sbin/.magisk",
        )
        // Only existence is tested, and any single path that is present is enough.
        return candidates.any { File(it).exists() }
    }

    /** Enforcement entry point; currently a no-op. */
    fun enforce(ctx: Context) {
    }
}
