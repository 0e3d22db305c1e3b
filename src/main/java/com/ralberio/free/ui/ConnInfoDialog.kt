/*
 * Shows a modal dialog with live connection status, speeds, session traffic and account quota.
 * Every value is read from a VpnState flow collected as Compose state, so the dialog recomposes
 * whenever any of them emits. A one-second ticker keeps the elapsed-time row moving even when no
 * flow changes. Two private composables lay out label/value rows and stacked speed cells. The
 * helpers at the end turn byte counts and rates into strings with 1024-based units.
 */
package com.ralberio.free.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberio.free.core.VpnState
import com.ralberio.free.data.Account
import com.ralberio.free.service.RalberioVpnService
import com.ralberio.free.ui.theme.AccentDanger
import com.ralberio.free.ui.theme.Line
import com.ralberio.free.ui.theme.Accent
import com.ralberio.free.ui.theme.AccentSuccess
import com.ralberio.free.ui.theme.TextDim
import com.ralberio.free.ui.theme.TextMain
import com.ralberio.free.ui.theme.TextSub
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * account may be null, in which case the quota section falls back to zero values instead of
 * hiding.
 */
@Composable
fun ConnInfoDialog(
    account: Account?,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Any state other than the three listed gets the grey colour and the not-connected text.
    val s by VpnState.state.collectAsState()
    val upSpeed by VpnState.upSpeed.collectAsState()
    val downSpeed by VpnState.downSpeed.collectAsState()
    val upload by VpnState.upload.collectAsState()
    val download by VpnState.download.collectAsState()
    val since by VpnState.since.collectAsState()
    val latency by VpnState.latency.collectAsState()
    val nodeName by VpnState.nodeName.collectAsState()

    // Ticks once per second so the connection duration refreshes
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the effect starts once when the dialog enters composition. It is cancelled
    // when the dialog leaves, which ends the otherwise endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }

    val connected = s == VpnState.CONNECTED
    val statusColor = when (s) {
        VpnState.CONNECTED -> AccentSuccess
        VpnState.CONNECTING -> Color(0xFFF2B544)
        VpnState.ERROR -> AccentDanger
        else -> TextDim
    }
    val statusText = when (s) {
        VpnState.CONNECTED -> "已连接"
        VpnState.CONNECTING -> "正在连接…"
        VpnState.ERROR -> "连接失败"
        else -> "未连接"
    }

    // since is an epoch-millisecond start time, and a value of zero or less hides the duration
    // row. For example, now minus since = 3,725,000 ms gives 3725 s, formatted as 01:02:05. Hours
    // are not wrapped at 24, so long sessions show values like 27:00:00.
    val duration = if (since > 0L) {
        val sec = (now - since) / 1000
        "%02d:%02d:%02d".format(Locale.US, sec / 3600, (sec % 3600) / 60, sec % 60)
    } else null

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .width(7.dp)
                        .height(7.dp)
                        .padding(0.dp)
                        .background(statusColor, CircleShape)
                )
                Spacer(Modifier.size(8.dp))
                Text("连接信息", fontWeight = FontWeight.Bold)
                // Latency appears only while connected. The weighted spacer pushes it to the right
                // edge of the title row.
                if (connected) {
                    Spacer(Modifier.weight(1f))
                    Text("${latency}ms", color = TextSub, fontSize = 12.sp)
                }
            }
        },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                InfoLine("状态", statusText, statusColor)
                InfoLine("节点", nodeName ?: "未选择", TextMain)
                if (duration != null) InfoLine("时长", duration, TextMain)
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(thickness = 0.5.dp, color = Line)
                Spacer(Modifier.height(10.dp))
                Text("实时速度", color = TextSub, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Both cells take weight 1f, so upload and download split the row width
                    // equally regardless of text length.
                    SpeedCell("↑ 上行", fmtSpeed(upSpeed), Accent, Modifier.weight(1f))
                    SpeedCell("↓ 下行", fmtSpeed(downSpeed), Color(0xFF8B5CF6), Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(thickness = 0.5.dp, color = Line)
                Spacer(Modifier.height(10.dp))
                Text("本次流量", color = TextSub, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    SpeedCell("↑ 上行累计", fmtSize(upload), Accent, Modifier.weight(1f))
                    SpeedCell("↓ 下行累计", fmtSize(download), Color(0xFF8B5CF6), Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                // The total is summed from the raw byte counts before formatting, so it is not a
                // sum of rounded strings.
                InfoLine("本次合计", fmtSize(upload + download), TextMain)

                Spacer(Modifier.height(10.dp))
                HorizontalDivider(thickness = 0.5.dp, color = Line)
                Spacer(Modifier.height(10.dp))
                // With no account, all three amounts become 0.0. The free-quota row then shows the
                // daily-free text rather than "0.00 GB".
                val balance = account?.balance ?: 0.0
                val used = account?.usedGb ?: 0.0
                val quota = account?.quotaGb ?: 0.0
                // Used quota is shown to three decimals and the other amounts to two, so small
                // usage remains visible.
                InfoLine("今日剩余", "%.2f GB".format(Locale.US, balance), AccentSuccess)
                InfoLine("已用额度", "%.3f GB".format(Locale.US, used), TextMain)
                InfoLine(
                    "免费额度",
                    if (quota > 0) "%.2f GB".format(Locale.US, quota) else "每日免费",
                    TextMain,
                )

                Spacer(Modifier.height(10.dp))
                Text(
                    "流量每 1 秒实时上报到服务器",
                    color = TextDim,
                    fontSize = 10.5.sp,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        dismissButton = {
            TextButton(onClick = {
                RalberioVpnService.stop(ctx)
                onDismiss()
            }) { Text("断开连接", color = AccentDanger) }
        },
    )
}

@Composable
private fun InfoLine(label: String, value: String, valueColor: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = TextSub, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
private fun SpeedCell(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(label, color = TextDim, fontSize = 11.sp)
        Spacer(Modifier.height(3.dp))
        Text(value, color = valueColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Zero or negative rates print "0 B/s" directly; any other rate reuses fmtSize with a "/s" suffix.
 */
private fun fmtSpeed(bps: Long): String = if (bps <= 0) "0 B/s" else "${fmtSize(bps)}/s"

/**
 * Non-positive input returns "0 B" early, so the division loop only ever sees positive values.
 */
private fun fmtSize(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = bytes.toDouble()
    var i = 0
    // The loop divides by 1024 until the value drops below 1024 or the unit reaches TB. Sizes
    // beyond that stay in TB with a large number. For example, 1,572,864 becomes 1536 KB and then
    // 1.5 MB, printed as "1.50 MB".
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    // When no division happened, the exact integer is printed without decimals, for example "512
    // B". Larger units are always printed with two decimals.
    return if (i == 0) "$bytes B" else "%.2f %s".format(Locale.US, v, units[i])
}
