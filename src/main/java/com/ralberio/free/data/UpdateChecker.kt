/*
 * Checks the server for a newer release, downloads the APK and hands it to the system installer.
 * check turns the server's JSON into an Info, and its url and mirrors feed downloadWithProgress.
 * That function tries each address in turn, writes to one fixed file in the app's external
 * Downloads directory and returns that file. install then takes the file's path. Both
 * downloadWithProgress and install call isSameSigner first, so a package with another package name
 * or another signing set is discarded or never launched. The object keeps no state of its own,
 * only the file on disk.
 */
package com.ralberio.free.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateChecker {

    data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val changelog: String,
        val force: Boolean,
        val size: Long,
        val mirrors: List<String> = emptyList(),    // 多线路镜像（主 url 失败自动切）
    )

    /**
     * Snapshot passed to onProgress during downloadWithProgress.
     */
    data class Progress(
        val downloaded: Long,
        val total: Long,        // 0 表示未知
        val speedBps: Long,
        val percent: Int,
    ) {
        /**
         * Integer division of the remaining bytes by the speed. For example, 10,000,000 total,
         * 4,000,000 downloaded and 1,500,000 B/s give 4 seconds. It is 0 when the speed or the
         * total is unknown.
         */
        val remainSec: Int
            get() = if (speedBps <= 0 || total <= 0) 0
            else ((total - downloaded) / speedBps).toInt().coerceAtLeast(0)
    }

    /**
     * Any network or parse failure returns null. Missing fields fall back to 0, "" or false.
     */
    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        try {
            val r = Api.get("/api/app/version")
            // A missing array gives an empty list, and blank entries are dropped.
            val mirrorsArr = r.optJSONArray("mirrors")
            val mirrors = mutableListOf<String>()
            if (mirrorsArr != null) {
                for (i in 0 until mirrorsArr.length()) {
                    val s = mirrorsArr.optString(i, "")
                    if (s.isNotBlank()) mirrors += s
                }
            }
            Info(
                versionCode = r.optInt("version_code", 0),
                versionName = r.optString("version_name", ""),
                url = r.optString("url", ""),
                changelog = r.optString("changelog", ""),
                force = r.optBoolean("force", false),
                size = r.optLong("size", 0L),
                mirrors = mirrors,
            )
        } catch (e: Exception) { null }
    }

    /**
     * Returns 0 if the lookup fails, which compares lower than any positive server version code.
     */
    fun currentVersionCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pi.versionCode
        } catch (_: Exception) { 0 }
    }

    /** 触发下载，返回 DownloadManager 的 id */
    fun download(ctx: Context, info: Info): Long {
        val uri = Uri.parse(info.url)
        val req = DownloadManager.Request(uri).apply {
            setTitle("疾风旗下免费加速 ${info.versionName}")
            setDescription("正在下载更新")
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // Uses the same file name as downloadWithProgress, keyed by versionName.
            setDestinationInExternalFilesDir(
                ctx, Environment.DIRECTORY_DOWNLOADS, "ralberio-free-${info.versionName}.apk",
            )
            setMimeType("application/vnd.android.package-archive")
        }
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Returns the queue id only. Nothing here tracks completion.
        return dm.enqueue(req)
    }

    /** 自实现带进度的下载，依次尝试主地址与镜像 */
    suspend fun downloadWithProgress(
        ctx: Context,
        info: Info,
        onProgress: (Progress) -> Unit,
        onLog: (String) -> Unit = {},
    ): java.io.File? = withContext(Dispatchers.IO) {
        val outFile = java.io.File(
            ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "ralberio-free-${info.versionName}.apk",
        )

        // 1. 本地已有完整包，直接返回
        if (outFile.exists() && info.size > 0 && outFile.length() == info.size && isSameSigner(ctx, outFile)) {
            onLog("本地已存在完整安装包，直接安装")
            return@withContext outFile
        }
        // Removes any stale or partial file before new bytes are written.
        runCatching { if (outFile.exists()) outFile.delete() }

        // 2. 多线路：主 url + mirrors，逐个试；前一个失败立即切
        val candidates = (listOf(info.url) + info.mirrors).filter { it.isNotBlank() }.distinct()
        var lastErr: Exception? = null
        for ((idx, url) in candidates.withIndex()) {
            try {
                onLog(if (idx == 0) "开始下载…" else "切换到备用线路…")
                val result = downloadOne(url, outFile, onProgress)
                // A signer mismatch throws here, so the catch deletes the file and moves on to the
                // next address.
                if (!isSameSigner(ctx, result)) throw java.io.IOException("安装包签名不一致")
                if (result != null) return@withContext result
            } catch (e: Exception) {
                lastErr = e
                onLog("线路 ${idx + 1} 失败：${e.javaClass.simpleName}")
                runCatching { if (outFile.exists()) outFile.delete() }
            }
        }
        // Reached when every address failed. If there were no addresses at all, lastErr is null
        // and the fallback message is logged.
        onLog("下载失败：${lastErr?.message ?: "网络异常"}")
        null
    }

    @Throws(java.io.IOException::class)
    private fun downloadOne(
        urlStr: String,
        outFile: java.io.File,
        onProgress: (Progress) -> Unit,
    ): java.io.File {
        val u = java.net.URL(urlStr)
        val conn = (u.openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 20000; readTimeout = 30000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "RalberioFree-Android")
            setRequestProperty("Accept", "*/*")
        }
        try {
            // A non-2xx status throws, and the caller treats that address as failed.
            if (conn.responseCode !in 200..299) throw RuntimeException("HTTP ${conn.responseCode}")
            // An unknown length (-1) is stored as 0, so the percent stays 0 until the final
            // report.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
            val buf = ByteArray(64 * 1024)
            var downloaded = 0L
            val t0 = System.currentTimeMillis()
            var lastSec = t0
            var lastBytes = 0L
            var speed = 0L
            conn.inputStream.use { input ->
                java.io.FileOutputStream(outFile).use { output ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        downloaded += n
                        val now = System.currentTimeMillis()
                        // Reports at most every 500 ms, with speed measured over that window. For
                        // example, 655,360 bytes in 512 ms gives 1,280,000 B/s.
                        if (now - lastSec >= 500) {
                            speed = (downloaded - lastBytes) * 1000 / (now - lastSec)
                            lastSec = now; lastBytes = downloaded
                            // For example, 3,000,000 of 12,000,000 bytes gives 25.
                            val pct = if (total > 0) (downloaded * 100 / total).toInt() else 0
                            onProgress(Progress(downloaded, total, speed, pct))
                        }
                    }
                    output.flush()
                }
            }
            // The final report is always 100. When the length was unknown, total falls back to the
            // byte count.
            onProgress(Progress(downloaded, if (total > 0) total else downloaded, speed, 100))
            return outFile
        } finally {
            // Disconnects on success and on every thrown error alike.
            runCatching { conn.disconnect() }
        }
    }

    /** 启动 Android 系统装机界面 */
    fun install(ctx: Context, apkPath: String) {
        // Without install permission, this only opens the settings screen and returns. The caller
        // must call install again once the user allows it.
        val ok = ctx.packageManager.canRequestPackageInstalls()
        if (!ok) {
            // 引导用户去开"允许来自此来源"
            try {
                ctx.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {}
            return
        }
        val f = java.io.File(apkPath)
        // A missing or mismatched file returns silently.
        if (!f.exists()) return
        if (!isSameSigner(ctx, f)) return
        // The authority must match a FileProvider declared as packageName plus ".fileprovider".
        // The read grant lets the installer open the content URI.
        val apk = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apk, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    /** 安装包须为本应用的包名，且签名与当前已安装版本一致 */
    @Suppress("DEPRECATION")
    private fun isSameSigner(ctx: Context, apk: java.io.File): Boolean {
        return try {
            val pm = ctx.packageManager
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
            if (archive.packageName != ctx.packageName) return false
            val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
            val a = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val b = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            a.isNotEmpty() && a == b
        } catch (_: Exception) { false }
    }
}
