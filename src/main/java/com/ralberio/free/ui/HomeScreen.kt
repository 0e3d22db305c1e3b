/*
 * Renders the signed-in home screen: today's quota, notices and the security banner, the connect
 * button with its status (tap for ConnInfoDialog), the node picker dialog, smart route, per-app
 * proxy, theme mode, version with the update check and dialog, and logout. Node names are fetched
 * each time the picker opens; the selection itself lives in the "selected_node" preference.
 */
package com.ralberio.free.ui

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberio.free.BuildConfig
import com.ralberio.free.core.NodePayloads
import com.ralberio.free.core.VpnState
import com.ralberio.free.data.Account
import com.ralberio.free.data.UpdateChecker
import com.ralberio.free.security.RemoteConfig
import com.ralberio.free.service.RalberioVpnService
import com.ralberio.free.service.fetchNodes
import com.ralberio.free.service.sendOfflineSession
import com.ralberio.free.ui.theme.Accent
import com.ralberio.free.ui.theme.AccentDanger
import com.ralberio.free.ui.theme.AccentSuccess
import com.ralberio.free.ui.theme.AccentWarning
import com.ralberio.free.ui.theme.Bg
import com.ralberio.free.ui.theme.BgElev
import com.ralberio.free.ui.theme.BgElev2
import com.ralberio.free.ui.theme.Line
import com.ralberio.free.ui.theme.TextDim
import com.ralberio.free.ui.theme.TextMain
import com.ralberio.free.ui.theme.TextSub
import com.ralberio.free.ui.theme.ThemeMode
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * account null shows "--" in the quota card. A null token skips node loading and skips the
 * offline-session call on logout. cfg only supplies the title. Everything else is read from the
 * VpnState flows, the "ralberio" preferences or local remember state, so leaving and re-entering
 * composition resets the dialogs and the loaded node list.
 */
@Composable
fun HomeScreen(
    account: Account?,
    cfg: RemoteConfig.Cfg?,
    token: String?,
    liveOnline: Boolean,
    onOpenApps: () -> Unit,
    notices: List<Notice>,
    securityNotice: String?,
    onTapVersion: () -> Unit,
    onLogout: () -> Unit,
) {
    val ctx = LocalContext.current
    // The scope is tied to this composition; update-check and logout coroutines launched in it are
    // cancelled if HomeScreen leaves it.
    val scope = rememberCoroutineScope()
    // Private preferences file that stores selected_node and smart_route; it is remembered, so it
    // is looked up once per composition.
    val prefs = remember { ctx.getSharedPreferences("ralberio", Context.MODE_PRIVATE) }

    // Each flow is collected as Compose state, so a change in VpnState redraws the status card.
    val s by VpnState.state.collectAsState()
    val nodeName by VpnState.nodeName.collectAsState()
    val upSpeed by VpnState.upSpeed.collectAsState()
    val downSpeed by VpnState.downSpeed.collectAsState()
    val message by VpnState.message.collectAsState()
    // ERROR and disconnected both count as inactive. The button then connects, the status area is
    // not clickable, and the last message can show.
    val active = s == VpnState.CONNECTING || s == VpnState.CONNECTED
    // Opened by tapping the status area while active; closed by ConnInfoDialog's dismiss callback.
    var showConnInfo by remember { mutableStateOf(false) }

    // 节点选择：空字符串 = 自动选择
    val selectedNode = remember { mutableStateOf(prefs.getString("selected_node", "") ?: "") }
    // Setting this to true shows the picker dialog and also restarts the loading effect keyed on
    // it.
    val showNodePicker = remember { mutableStateOf(false) }
    // Held only in memory: it survives closing the picker and is replaced on the next successful
    // load.
    var nodes by remember { mutableStateOf(listOf<String>()) }
    val nodeErr = remember { mutableStateOf("") }
    // Read once from preferences; the toggle below writes both this state and the preference.
    var smartRoute by remember { mutableStateOf(prefs.getBoolean("smart_route", false)) }

    // 检查更新 + 更新弹窗状态
    val checkingUpdate = remember { mutableStateOf(false) }
    // Stays null until a check finds a version; the update dialog needs it non-null as well as
    // showUpdate.
    val newVersion = remember { mutableStateOf<UpdateChecker.Info?>(null) }
    val updateError = remember { mutableStateOf<String?>(null) }
    val showUpdate = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    // Null progress is shown as 0%.
    val dlProgress = remember { mutableStateOf<UpdateChecker.Progress?>(null) }
    val dlLog = remember { mutableStateOf("") }
    // Set once a download has finished. From then on the dialog shows the progress view, and it
    // offers a dismiss button even for a forced update.
    val dlDone = remember { mutableStateOf<File?>(null) }

    // Keyed on Unit, so it runs once when HomeScreen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { ensureBinaryOrIgnore(ctx) }

    // Reloads the names every time the picker opens; the old list stays shown meanwhile.
    LaunchedEffect(showNodePicker.value) {
        // Closing the picker changes the key, which cancels a load still in flight; the early
        // return keeps the close itself from fetching.
        if (!showNodePicker.value) return@LaunchedEffect
        // Without a token nothing is fetched, and the list and error text keep their last values.
        val tk = token ?: return@LaunchedEffect
        nodeErr.value = ""
        try {
            // A node without a name yields an empty string, and duplicate names are kept as
            // separate rows.
            val names = NodePayloads.toNodeList(fetchNodes(tk)).map { it.optString("name") }
            nodes = names
            // This message is only visible while the list is empty, matching the check in the
            // picker.
            if (names.isEmpty()) nodeErr.value = "暂无可用节点"
        } catch (e: Exception) { nodeErr.value = "节点加载失败，请稍后重试" }
    }

    // VPN 授权：系统弹窗同意后再启动服务
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) RalberioVpnService.start(ctx)
    }
    // VpnService.prepare returns null when VPN permission is already granted, so the service
    // starts at once. Otherwise the system consent screen runs, and the service starts only on
    // RESULT_OK.
    val connect: () -> Unit = {
        val intent = VpnService.prepare(ctx)
        if (intent != null) vpnConsent.launch(intent) else RalberioVpnService.start(ctx)
    }

    // The whole screen scrolls as one column, padded clear of the system bars.
    Column(
        Modifier.fillMaxSize().background(Bg).systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Accent),
                contentAlignment = Alignment.Center,
            ) { Text("疾", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(10.dp))
            // Falls back to the fixed title when cfg is null or its appName is blank.
            Text(
                cfg?.appName?.takeIf { it.isNotBlank() } ?: "疾风旗下免费加速",
                color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(16.dp))

        // 安全状态横幅
        if (securityNotice != null) {
            // A null notice hides both the banner and its spacer.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(AccentDanger.copy(alpha = 0.12f)).padding(12.dp),
            ) { Text(securityNotice, color = AccentDanger, fontSize = 12.sp) }
            Spacer(Modifier.height(12.dp))
        }

        // 今日额度
        Section {
            Text("今日剩余", color = TextSub, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            // Locale.US keeps a dot as the decimal separator on every device; a balance of 1.5
            // shows as "1.50 GB".
            Text(
                if (account != null) "%.2f GB".format(Locale.US, account.balance) else "--",
                color = AccentSuccess, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                // Three decimals so that small usage still shows; for example, 0.0123 becomes
                // "0.012 GB".
                Stat("已用", if (account != null) "%.3f GB".format(Locale.US, account.usedGb) else "--", Modifier.weight(1f))
                // A quota of zero or less shows the free-daily label instead of a number.
                val quota = when {
                    account == null -> "--"
                    account.quotaGb > 0 -> "%.2f GB".format(Locale.US, account.quotaGb)
                    else -> "每日免费"
                }
                Stat("额度", quota, Modifier.weight(1f))
                // Only the exact status "active" counts as normal; any other string shows as
                // abnormal.
                Stat("状态", if (account == null) "--" else if (account.status == "active") "正常" else "异常", Modifier.weight(1f))
            }
        }

        // 公告
        notices.forEach { n ->
            Spacer(Modifier.height(12.dp))
            // One card per notice, each preceded by its own spacer, so an empty list adds no gap.
            Section {
                Text(n.title, color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Text(n.content, color = TextSub, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))

        // 连接状态 + 连接按钮
        Section {
            // Disconnected and any unlisted state fall back to the dim color.
            val statusColor = when (s) {
                VpnState.CONNECTED -> AccentSuccess
                VpnState.CONNECTING -> AccentWarning
                VpnState.ERROR -> AccentDanger
                else -> TextDim
            }
            // Clipped before clickable so the ripple follows the rounded corners. Clicking is
            // disabled while inactive, so a stopped connection opens no dialog.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(enabled = active) { showConnInfo = true }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(statusColor, CircleShape))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        when (s) {
                            VpnState.CONNECTED -> "已连接"
                            VpnState.CONNECTING -> "正在连接…"
                            VpnState.ERROR -> "连接失败"
                            else -> "未连接"
                        },
                        color = statusColor, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    if (active) Text("详情 ›", color = TextSub, fontSize = 12.sp)
                }
                if (active) {
                    Spacer(Modifier.height(8.dp))
                    // Prefers the node name that VpnState reports, then the saved choice, then the
                    // auto-select label when that is blank.
                    Text("节点：${nodeName ?: selectedNode.value.ifBlank { "自动选择" }}", color = TextSub, fontSize = 12.sp)
                    // speedText switches to MB/s at 1048576 bytes per second: 1536 shows as "1.5
                    // KB/s" and 2097152 as "2.00 MB/s".
                    Text("↑ ${speedText(upSpeed)}   ↓ ${speedText(downSpeed)}", color = TextSub, fontSize = 12.sp)
                }
                // The message shows only while inactive. The !! is needed because a delegated
                // property can't be smart-cast; the null check on the same line already excludes
                // null.
                if (!active && !message.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(message!!, color = AccentDanger, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            // While connecting, the same stop call cancels the attempt; from the error state, a
            // tap connects again.
            Button(
                onClick = { if (active) RalberioVpnService.stop(ctx) else connect() },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (active) AccentDanger else Accent),
            ) {
                // ERROR falls into the default label, matching the connect action the button takes
                // in that state.
                Text(
                    when (s) {
                        VpnState.CONNECTED -> "断开连接"
                        VpnState.CONNECTING -> "取消连接"
                        else -> "立即连接"
                    },
                    fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // 设置项
        Section {
            // Setting the flag opens the dialog and triggers a fresh node load.
            Row(
                Modifier.fillMaxWidth().clickable { showNodePicker.value = true }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("线路选择", color = TextMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("${selectedNode.value.ifBlank { "自动选择" }} ›", color = TextSub, fontSize = 12.sp)
            }
            // The whole row is toggleable and the Switch gets a null onCheckedChange, so a tap
            // toggles once. The new value is saved with apply, which writes to disk in the
            // background.
            Row(
                Modifier.fillMaxWidth().toggleable(value = smartRoute, role = Role.Switch, onValueChange = {
                    smartRoute = it; prefs.edit().putBoolean("smart_route", it).apply()
                }).padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("智能分流", color = TextMain, fontSize = 14.sp)
                    Text("国内网站直连，其余走代理", color = TextDim, fontSize = 11.sp)
                }
                // Display only: taps are handled by the row.
                Switch(
                    checked = smartRoute, onCheckedChange = null,
                    modifier = Modifier.height(24.dp).width(40.dp),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = Accent,
                        uncheckedThumbColor = Color(0xFF8A8F98), uncheckedTrackColor = BgElev2,
                        uncheckedBorderColor = Line,
                    ),
                )
            }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpenApps).padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("分应用代理", color = TextMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("›", color = TextSub, fontSize = 14.sp)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("主题", color = TextMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The list index is what ThemeMode.set receives and what ThemeMode.mode is
                // compared with, so the label order has to follow ThemeMode's numbering.
                listOf("跟随系统", "浅色", "深色").forEachIndexed { i, label ->
                    val on = ThemeMode.mode == i
                    Text(
                        label, color = if (on) Color.White else TextSub, fontSize = 12.sp,
                        modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (on) Accent else BgElev2)
                            .clickable { ThemeMode.set(ctx, i) }.padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        // 版本 + 检查更新
        Row(Modifier.align(Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
            // Tapping the version text only calls onTapVersion.
            Text(
                "v${BuildConfig.VERSION_NAME}", color = TextDim, fontSize = 11.sp,
                modifier = Modifier.clickable(onClick = onTapVersion).padding(horizontal = 6.dp, vertical = 3.dp),
            )
            Text(" · ", color = TextDim, fontSize = 11.sp)
            // Disabled while a check is running, so repeated taps don't start parallel checks.
            Text(
                if (checkingUpdate.value) "检查中…" else "检查更新",
                color = TextSub, fontSize = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(enabled = !checkingUpdate.value) {
                        // Clears the previous result first. showUpdate is set now, but the dialog
                        // appears only once checkForUpdate fills newVersion.
                        checkingUpdate.value = true; updateError.value = null; newVersion.value = null; showUpdate.value = true
                        scope.launch { checkForUpdate(ctx, checkingUpdate, newVersion, updateError) }
                    }
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
        // An error from the last check shows under the version row until the next check clears it.
        updateError.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = TextDim, fontSize = 10.5.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        Spacer(Modifier.height(8.dp))
        // With a token, sendOfflineSession runs to completion before onLogout is called; both run
        // in the screen's scope.
        TextButton(
            onClick = { scope.launch { token?.let { sendOfflineSession(it) }; onLogout() } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("退出登录", color = AccentDanger, fontSize = 13.sp) }
    }

    // Receives the account as given, which may be null.
    if (showConnInfo) ConnInfoDialog(account) { showConnInfo = false }

    // ---- 节点选择弹窗 ----
    if (showNodePicker.value) {
        // Dismissing flips the flag back, which also cancels any node load still running.
        AlertDialog(
            onDismissRequest = { showNodePicker.value = false },
            title = { Text("选择线路", fontWeight = FontWeight.Bold) },
            text = {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    // The auto-select row is always first, above the fetched names.
                    item { AutoSelectItem(prefs, selectedNode, showNodePicker)(this) }
                    // A row is marked by comparing its name text with the saved selection.
                    // NodeSelectAction receives the same prefs and state holders as the
                    // auto-select row.
                    items(nodes) { n ->
                        val on = n == selectedNode.value
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
                                .background(if (on) Accent.copy(0.1f) else Color.Transparent)
                                .clickable(onClick = NodeSelectAction(n, prefs, selectedNode, showNodePicker))
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(n, color = if (on) Accent else TextMain, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            if (on) Text("✓", color = AccentSuccess, fontSize = 13.sp)
                        }
                    }
                    // Shown only with an empty list; before the first load finishes, nodeErr is
                    // still empty.
                    if (nodes.isEmpty()) item { NodeErrorItem(nodeErr)(this) }
                }
            },
            confirmButton = { TextButton(onClick = { showNodePicker.value = false }) { Text("关闭") } },
        )
    }

    // ---- 更新弹窗 ----
    val info = newVersion.value
    // Needs both a true showUpdate and a found version; a check that finds nothing leaves the
    // dialog hidden.
    if (showUpdate.value && info != null) {
        // Tapping outside or pressing back does nothing for a forced update or while downloading.
        AlertDialog(
            onDismissRequest = { if (!info.force && !downloading.value) showUpdate.value = false },
            title = { Text("发现新版本 ${info.versionName}", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Before a download starts, the changelog is shown, with a fixed text when it
                    // is blank; afterwards the progress view replaces it.
                    if (!downloading.value && dlDone.value == null) {
                        Text(info.changelog.ifBlank { "修复已知问题，优化使用体验。" }, fontSize = 12.sp)
                    } else {
                        // A percent of 45 gives a bar fraction of 0.45.
                        val pct = dlProgress.value?.percent ?: 0
                        Text("$pct%", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                    // Download log text appears below either view when present.
                    if (dlLog.value.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(dlLog.value, fontSize = 11.sp)
                    }
                }
            },
            confirmButton = {
                UpdateActionButton(
                    ctx, scope, info, dlDone, showUpdate, dlProgress, dlLog, downloading,
                    installLabel = { Text("立即安装") },
                    downloadingLabel = { Text("下载中…") },
                    downloadLabel = { Text("下载并安装") },
                )
            },
            dismissButton = {
                if (!info.force || dlDone.value != null) TextButton(onClick = { showUpdate.value = false }) { DialogButtonLabel(dlDone) }
            },
        )
    }
}

/**
 * Shared card: full width, rounded, with an elevated background and 16 dp padding around the
 * caller's column content.
 */
@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(BgElev).padding(16.dp),
        content = content,
    )
}

/**
 * Label over value; callers give each one a weight of 1, so three share a row equally.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = TextDim, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** 字节/秒 → KB/s 或 MB/s */
private fun speedText(bps: Long): String =
    if (bps >= 1024 * 1024) "%.2f MB/s".format(Locale.US, bps / 1048576.0)
    else "%.1f KB/s".format(Locale.US, bps / 1024.0)
