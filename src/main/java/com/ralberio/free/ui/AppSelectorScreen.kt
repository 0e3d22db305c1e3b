/*
 * Shows a searchable list of installed apps with checkboxes, so the user can pick which packages
 * the per-app proxy applies to, and writes that choice to storage through AppFilter. The app list
 * is loaded once for each value of the system-app switch, narrowed by the search text, and drawn
 * row by row. The checked set lives in Compose state and is written back only when the screen is
 * left, except that select-all and clear write at once. Both exits, the top-bar arrow and the
 * system back key, call saveAndMaybeReconnect, which compares the opening set with the current one
 * and, if they differ while the VPN service runs, stops and then restarts it.
 */
package com.ralberio.free.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberio.free.data.AppFilter
import com.ralberio.free.service.RalberioVpnService
import com.ralberio.free.ui.theme.Bg
import com.ralberio.free.ui.theme.BgElev
import com.ralberio.free.ui.theme.BgElev2
import com.ralberio.free.ui.theme.Line
import com.ralberio.free.ui.theme.Accent
import com.ralberio.free.ui.theme.TextDim
import com.ralberio.free.ui.theme.TextMain
import com.ralberio.free.ui.theme.TextSub

/**
 * 分应用代理选择器：列出已安装应用（默认不显示系统应用，可按需打开），勾选结果存盘。
 * 返回时若选区有变更且 VPN 在运行，会自动重连一次。
 */
@Composable
fun AppSelectorScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var showSystem by remember { mutableStateOf(false) }
    // Keyed on showSystem, so flipping the switch reloads the list from AppFilter, while typing in
    // the search box never reloads it.
    val list = remember(showSystem) { AppFilter.listApps(ctx, showSystem) }
    // Seeded once from the stored selection, and later toggles stay here in memory until a save.
    // It is copied into a mutable set so that each toggle can build a new set from it.
    var selected by remember { mutableStateOf(AppFilter.getSelected(ctx).toMutableSet()) }
    val opened = remember { selected.toSet() }
    // 返回系统键也走统一的"存盘+有变更就重连"
    BackHandler { saveAndMaybeReconnect(ctx, opened, selected); onBack() }
    var query by remember { mutableStateOf("") }
    // Case-insensitive substring match on either the label or the package name. A query of "map"
    // keeps an app labelled "Maps" and also one whose package contains "map". A blank or
    // whitespace-only query shows the whole list.
    val filtered = remember(query, list) {
        if (query.isBlank()) list
        else list.filter { it.label.contains(query, true) || it.pkg.contains(query, true) }
    }

    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Same path as the system back key, so both exits save and decide on reconnecting
                // the same way.
                IconButton(onClick = { saveAndMaybeReconnect(ctx, opened, selected); onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = TextMain)
                }
                Text("分应用代理", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // Counts every selected package, including ones currently hidden by the search
                // text or by the system-app switch.
                Text("已选 ${selected.size}", color = Accent, fontSize = 12.sp, modifier = Modifier.padding(end = 12.dp))
            }
        },
        containerColor = Bg
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索应用", color = TextDim, fontSize = 13.sp) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Accent, unfocusedBorderColor = Line,
                    focusedContainerColor = BgElev, unfocusedContainerColor = BgElev,
                    cursorColor = Accent
                )
            )
            Spacer(Modifier.height(10.dp))
            // Select all replaces the selection with only the filtered packages. With a query of
            // "chr", any previously selected app that does not match it is dropped from the set.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // “全选”作用于当前可见（已过滤）列表
                TextButton(onClick = {
                    selected = filtered.map { it.pkg }.toMutableSet()
                    AppFilter.save(ctx, selected) // 这里只存不重连
                }) { Text("全选", color = TextSub, fontSize = 11.sp) }
                // Clear writes an empty set to storage right away, as select all does, and also
                // without a reconnect.
                TextButton(onClick = {
                    selected = mutableSetOf(); AppFilter.save(ctx, selected)
                }) { Text("清空", color = TextSub, fontSize = 11.sp) }
                Spacer(Modifier.weight(1f))
                Text("系统应用", color = TextDim, fontSize = 11.sp)
                Spacer(Modifier.width(4.dp))
                Switch(
                    checked = showSystem,
                    onCheckedChange = { showSystem = it },
                    modifier = Modifier.height(24.dp).width(40.dp),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = Accent,
                        uncheckedThumbColor = Color(0xFF8A8F98), uncheckedTrackColor = BgElev2,
                        uncheckedBorderColor = Line
                    )
                )
            }
            // In the empty state with the system-app switch off, the hint points to that switch.
            // With the switch on, the hint asks for a different keyword instead.
            if (filtered.isEmpty()) {
                Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (showSystem) "没有找到应用" else "暂无其他应用", color = TextSub, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(if (showSystem) "换个关键词试试" else "打开右上角「系统应用」可查看全部应用", color = TextDim, fontSize = 11.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(filtered) { info ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable {
                                // A fresh set is built and assigned rather than mutating the
                                // current one, because mutableStateOf only recomposes when the
                                // assigned value differs. Mutating in place would keep the same
                                // set object, and the checkbox and counter would not update. The
                                // toggle is not saved here.
                                selected = selected.toMutableSet().apply { if (contains(info.pkg)) remove(info.pkg) else add(info.pkg) }
                            }.padding(vertical = 10.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Rows without an icon skip both the image and its spacer, so the
                            // label starts at the row's left edge.
                            if (info.icon != null) {
                                Image(info.icon.asImageBitmap(), contentDescription = null, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)))
                                Spacer(Modifier.width(12.dp))
                            }
                            Column(Modifier.weight(1f)) {
                                Text(info.label, color = TextMain, fontSize = 14.sp)
                                Text(info.pkg, color = TextDim, fontSize = 10.sp, maxLines = 1)
                            }
                            // Same toggle as the row click, so tapping either the row or the box
                            // flips membership exactly once.
                            Checkbox(
                                checked = selected.contains(info.pkg),
                                onCheckedChange = {
                                    selected = selected.toMutableSet().apply {
                                        if (contains(info.pkg)) remove(info.pkg) else add(info.pkg)
                                    }
                                },
                                colors = CheckboxDefaults.colors(checkedColor = Accent, uncheckedColor = TextDim)
                            )
                        }
                        HorizontalDivider(thickness = 0.5.dp, color = Line)
                    }
                }
            }
        }
    }
}

/** 存盘；若有变更且 VPN 在跑，自动重连一次。 */
private fun saveAndMaybeReconnect(ctx: Context, prev: Set<String>, current: Set<String>) {
    AppFilter.save(ctx, current)
    // When the opening set equals the current selection, nothing else happens, even if the VPN is
    // up.
    if (prev == current) return
    // With the service not running, only the save happens, with no toast and no restart.
    if (!RalberioVpnService.isRunning) return
    Toast.makeText(ctx, "分应用已更改，正在重连…", Toast.LENGTH_SHORT).show()
    try {
        // Stop is sent first as a plain service command. The start below is posted to the main
        // looper 1200 ms later, so the two requests are always issued in that order with a gap
        // between them.
        ctx.startService(Intent(ctx, RalberioVpnService::class.java).setAction(RalberioVpnService.ACTION_STOP))
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // Started as a foreground service with the START action. An exception here is
                // told to the user, since the VPN stays off.
                ctx.startForegroundService(Intent(ctx, RalberioVpnService::class.java).setAction(RalberioVpnService.ACTION_START))
            } catch (e: Exception) { Toast.makeText(ctx, "重连失败，请手动连接", Toast.LENGTH_SHORT).show() }
        }, 1200)
    } catch (e: Exception) { /* 停止失败时忽略 */ }
}
