/*
 * Drives the app's top-level screen from shared remembered state: the saved token, account,
 * notices, remote config, integrity result and update-download progress. A one-time startup effect
 * loads config, checks integrity, checks for an update and registers the device when no token is
 * saved. Token-keyed effects then poll live account data and send a security report. The
 * composable body picks between the update dialog, the app selector, the login screen and the home
 * screen based on that state. Writing `token` is the hub: it restarts the keyed effects and
 * switches the visible screen.
 */
package com.ralberio.free.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberio.free.data.Account
import com.ralberio.free.data.Api
import com.ralberio.free.data.ApiAuthError
import com.ralberio.free.data.UpdateChecker
import com.ralberio.free.security.Hardening
import com.ralberio.free.security.Integrity
import com.ralberio.free.security.RemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun RalberioApp() {
    val ctx = LocalContext.current
    // The private "ralberio" preferences file holds the only persisted copy of the token; every
    // login, registration, ban and logout writes or removes it here.
    val prefs = remember { ctx.getSharedPreferences("ralberio", Context.MODE_PRIVATE) }
    // Seeded from preferences, so a saved token skips device registration and starts polling on
    // the first composition.
    var token by remember { mutableStateOf(prefs.getString("token", null)) }
    var account by remember { mutableStateOf<Account?>(null) }
    var notices by remember { mutableStateOf(listOf<Notice>()) }
    var tapCount by remember { mutableIntStateOf(0) }
    var liveOnline by remember { mutableStateOf(false) }
    var bannedMsg by remember { mutableStateOf<String?>(null) }
    var showSelector by remember { mutableStateOf(false) }
    // APK 在线更新
    var updateInfo by remember { mutableStateOf<UpdateChecker.Info?>(null) }
    var showUpdate by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var dlProgress by remember { mutableStateOf<UpdateChecker.Progress?>(null) }
    var dlLog by remember { mutableStateOf("") }
    var dlDone by remember { mutableStateOf<java.io.File?>(null) }
    var cfg by remember { mutableStateOf<RemoteConfig.Cfg?>(null) }
    var integrityResult by remember { mutableStateOf<Integrity.Result?>(null) }

    // Runs once per composition lifetime, in order: config, then integrity (it needs `sigSha256`
    // from the config), then update prefetch on IO, then the update check, then device
    // registration last.
    LaunchedEffect(Unit) {
        cfg = RemoteConfig.load(ctx)
        // With no config loaded, an empty expected signature is passed.
        integrityResult = Integrity.check(ctx, cfg?.sigSha256 ?: "")
        withContext(Dispatchers.IO) { prefetchUpdate(ctx) }
        // A second config load is attempted only while `Api.apiSecret` is still empty; unlike the
        // first load, its exception is swallowed.
        if (Api.apiSecret.isEmpty()) {
            try { RemoteConfig.load(ctx) } catch (_: Exception) {}
        }
        // APK 在线更新检查 — 写日志便于排查
        val curCode = UpdateChecker.currentVersionCode(ctx)
        android.util.Log.i("UpdateCheck", "当前版本 code=$curCode，开始检查更新…")
        val info = UpdateChecker.check()
        if (info == null) {
            android.util.Log.e("UpdateCheck", "\u59ab\u20ac\u93cc\u30e5\u3051\u7490\u30ef\u7d19\u7f03\u6220\u7cb6\u93b4\u682b\ue137\u935a\u5d89\u68f6\u68f0\u6a48\u7d1a")
        } else {
            android.util.Log.i("UpdateCheck", "线上版本 code=${info.versionCode} name=${info.versionName} force=${info.force}")
            // Only a strictly higher remote code opens the dialog. For example, current 12 and
            // remote 13 shows it, while 13 against 13 logs up to date.
            if (info.versionCode > curCode) {
                android.util.Log.i("UpdateCheck", "发现新版本，弹出更新窗口")
                updateInfo = info; showUpdate = true
            } else {
                android.util.Log.i("UpdateCheck", "已是最新版本")
            }
        }
        // 已有 token 就不再注册设备
        if (token != null) return@LaunchedEffect
        // Registration posts the device id and keeps the returned token only if it is non-empty.
        // Any failure leaves `token` null, so the login screen is shown instead.
        try {
            val did = Hardening.deviceId(ctx)
            val resp = Api.post("/api/auth/device", JSONObject().apply { put("device_id", did) }.toString())
            val ntk = resp.optString("token", "")
            if (ntk.isNotEmpty()) { prefs.edit().putString("token", ntk).apply(); token = ntk }
        } catch (_: Exception) {}
    }

    // 实时刷新余额/已用/状态 + 抓取公告（0.5 秒一次）
    LaunchedEffect(token) {
        // The key is `token`, so every token change cancels this loop and starts a new one; a null
        // token stops polling entirely.
        val tk = token ?: return@LaunchedEffect
        while (true) {
            delay(500); // 0.5 秒刷一次余额/状态
            try {
                val live = Api.get("/api/live", tk)
                // An `ok` of false is only logged and polling carries on; a missing field counts
                // as ok.
                if (!live.optBoolean("ok", true)) {
                    android.util.Log.w("LiveRefresh", "账号异常: ${live.optString("reason", "账号异常")}")
                }
                val prev = account
                // Balance, usage, status and quota come from the live response. Email,
                // subscription URL, Telegram fields and trial quota are carried over from the
                // previous account, or empty or zero on the first poll.
                val na = Account(
                    email = prev?.email ?: "",
                    balance = live.optDouble("balance", 0.0),
                    usedGb = live.optDouble("used_gb", 0.0),
                    status = live.optString("status", "active"),
                    subUrl = prev?.subUrl ?: "",
                    tgName = prev?.tgName ?: "",
                    tgUsername = prev?.tgUsername ?: "",
                    tgPhotoUrl = prev?.tgPhotoUrl ?: "",
                    trialGb = prev?.trialGb ?: 0,
                    quotaGb = live.optDouble("quota_gb", prev?.quotaGb ?: 0.0)
                )
                // The new account is published when any field changed, status and quota included.
                if (na != prev) {
                    account = na
                }
                live.optJSONArray("notices")?.let { arr ->
                    val nl = (0 until arr.length()).map { i -> arr.getJSONObject(i).let { o ->
                        Notice(o.optInt("id"), o.optString("title"), o.optString("content"), o.optString("kind","info")) } }
                    // Notices are replaced whenever the list differs, edited text included.
                    if (nl != notices) notices = nl
                }
            } catch (e: ApiAuthError) {
                android.util.Log.w("LiveRefresh", "\u93ba\u581f\u6f48\u6fb6\u8fa8\u6665\u951b\u5c7e\u7afb\u95c4?token")
                // An auth error clears the stored token and in-memory state. That switches the UI
                // to login and cancels both token-keyed effects; the return ends this loop at
                // once.
                prefs.edit().remove("token").apply(); token = null; account = null
                return@LaunchedEffect
            } catch (_: Exception) {}
        }
    }

    // 安全上报 — token 一获得就报
    LaunchedEffect(token) {
        val tk = token ?: return@LaunchedEffect
        try {
            // Reuses the startup integrity result when it is ready; otherwise the check is run
            // again here.
            val h = integrityResult ?: Integrity.check(ctx, cfg?.sigSha256 ?: "")
            val payload = JSONObject().apply {
                put("device_id", Hardening.deviceId(ctx))
                put("sig_ok", h.signatureOk)
                put("hook", h.hookDetected)
                put("rooted", h.rootSuspicious)
                put("debugger", h.debuggable)
                // The version sent is this build's version name.
                put("version", com.ralberio.free.BuildConfig.VERSION_NAME)
                put("package_hash", Hardening.apkDigest(ctx))
            }
            val r = Api.post("/api/device/report", payload.toString(), tk)
            // A banned reply stores the reason for the login screen and drops the token, which
            // ends polling and shows login with that message.
            if (r.optBoolean("banned", false)) {
                bannedMsg = r.optString("reason", "\u6769\u6fca\ue749")
                prefs.edit().remove("token").apply()
                token = null
            }
        } catch (_: Exception) {}
    }

    // 后台保活
    LaunchedEffect(token, tapCount, cfg) {
        // Relaunched whenever token, `tapCount` or `cfg` changes; `liveOnline` and `account` are
        // read at launch time only, not as keys.
        keepAlive(ctx, prefs, token, liveOnline, account)
    }

    // ---- APK 版本更新弹窗 ----
    if (showUpdate && updateInfo != null) {
        // Non-null here because the enclosing condition just checked it.
        val u = updateInfo!!
        val scope = rememberCoroutineScope()
        // Flow: the start button sets `downloading` and begins the download. `onDone` stores the
        // file and immediately calls install with it. The confirm button can later re-run install
        // from `dlDone`, and an install error resets the download fields.
        AlertDialog(
            onDismissRequest = { if (!u.force && !downloading) showUpdate = false },
            title = {
                Text(
                    when {
                        // Title precedence is finished file, then in-progress download, then the
                        // offer.
                        dlDone != null -> "下载完成"
                        downloading -> "正在下载更新"
                        else -> "发现新版本 ${u.versionName}"
                    },
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The changelog view shows only before a download starts; once `downloading`
                    // or `dlDone` is set, the progress view replaces it.
                    if (!downloading && dlDone == null) {
                        Text("更新内容：", fontSize = 13.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            u.changelog.ifBlank { "修复已知问题，优化使用体验。" },
                            fontSize = 12.sp
                        )
                        if (u.size > 0) {
                            Spacer(Modifier.height(8.dp))
                            // Size is in bytes, so 15728640 bytes shows as "15.0 MB".
                            Text(
                                "安装包 ${"%.1f".format(u.size / 1024.0 / 1024.0)} MB",
                                fontSize = 11.sp
                            )
                        }
                    } else {
                        // 进度模式：百分比 + 速度 + 字节
                        val p = dlProgress
                        // Shows 0% until the first progress callback arrives.
                        val pct = p?.percent ?: 0
                        Text(
                            "$pct%",
                            fontSize = 22.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        // The percent maps to a fraction, so 37 fills 0.37 of the bar.
                        LinearProgressIndicator(
                            progress = { pct / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        // Byte counts and speed appear only once the total size is known.
                        if (p != null && p.total > 0) {
                            Text(
                                "${"%.1f".format(p.downloaded / 1024.0 / 1024.0)} / ${"%.1f".format(p.total / 1024.0 / 1024.0)} MB",
                                fontSize = 12.sp
                            )
                            // Speed is bytes per second shown in KB/s, so 204800 shows as "200
                            // KB/s". The remaining time is appended only when positive.
                            Text(
                                "速度 ${"%.0f".format(p.speedBps / 1024.0)} KB/s" +
                                    (if (p.remainSec > 0) " · 剩余 ${p.remainSec} 秒" else ""),
                                fontSize = 11.sp
                            )
                        }
                        if (dlLog.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(dlLog, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "提示：下载时建议关闭 VPN，速度会更快",
                            fontSize = 11.sp,
                            color = androidx.compose.ui.graphics.Color(0xFFF59E0B)
                        )
                    }
                }
            },
            confirmButton = {
                when {
                    // 下载完成 → 触发安装（系统接管）
                    dlDone != null -> Button(onClick = {
                        downloadAndInstallUpdate(
                            ctx = ctx, scope = scope,
                            file = dlDone,
                            onError = { dlDone = null; dlLog = ""; dlProgress = null; showUpdate = true }
                        )
                    }) { Text("立即安装") }
                    // 下载中 → 禁用按钮
                    downloading -> Button(enabled = false, onClick = {}) {
                        // Disabled while downloading, so a second tap cannot start a parallel
                        // download.
                        Text("下载中…")
                    }
                    // 初始态 → 点击开始下载
                    else -> Button(onClick = {
                        downloading = true
                        dlLog = "准备连接…"
                        downloadAndInstallUpdate(
                            ctx = ctx, scope = scope,
                            file = null,
                            onProgress = { p -> dlProgress = p },
                            onLogging = { l -> dlLog = l },
                            onDone = { f ->
                                dlDone = f; downloading = false
                                // 下载完自动触发安装
                                downloadAndInstallUpdate(
                                    ctx = ctx, scope = scope, file = f,
                                )
                            },
                            onError = {
                                downloading = false; dlLog = ""; dlProgress = null
                            }
                        )
                    }) { Text("下载并安装") }
                }
            },
            dismissButton = {
                if (!u.force || dlDone != null) {
                    // Clears all download state. A forced update can still be postponed here once
                    // the file has finished downloading.
                    TextButton(onClick = {
                        showUpdate = false; dlProgress = null; dlLog = ""; dlDone = null
                    }) { Text(if (dlDone != null) "稍后安装" else "稍后") }
                }
            }
        )
    }

    // The selector replaces the whole screen through an early return, but the update dialog above
    // has already been emitted and stays visible over it.
    if (showSelector) {
        AppSelectorScreen(onBack = { showSelector = false })
        return
    }

    when {
        // The ban message takes precedence because the ban also nulls the token. A successful
        // login clears the message and saves the new token.
        bannedMsg != null -> LoginScreen(bannedMsg, onSuccess = {
            bannedMsg = null; prefs.edit().putString("token", it).apply(); token = it
        })
        token == null -> LoginScreen(onSuccess = {
            prefs.edit().putString("token", it).apply(); token = it
        })
        else -> {
            // 安全状态横幅（签名/hook 异常给提示）
            val chk = integrityResult
            // A signature mismatch wins over hook detection, and no banner shows while the
            // integrity check is still pending.
            val banner = when {
                chk == null -> null
                !chk.signatureOk -> "当前安装包非官方版本，请前往官方渠道下载"
                chk.hookDetected -> "运行环境异常，请使用官方安装包"
                else -> null
            }
            // Tapping the version bumps `tapCount`, which relaunches the keep-alive effect. Logout
            // clears the token, which stops polling and returns to login.
            HomeScreen(
                account, cfg, token, liveOnline,
                onOpenApps = { showSelector = true },
                notices = notices,
                securityNotice = banner,
                onTapVersion = { tapCount++ },
                onLogout = {
                    prefs.edit().remove("token").apply()
                    token = null; account = null
                }
            )
        }
    }
}
