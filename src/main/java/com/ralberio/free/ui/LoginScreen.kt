/*
 * Renders the Telegram-code login screen: step one sends the user to a Telegram bot, and step two
 * takes a six-digit code and hands it to doLogin. doLogin reports back only through callbacks that
 * write the screen's errMsg and busy state, and passes the token to onSuccess. listTgApps and
 * openTgWith decide how the bot link opens: with no handler it goes to the system chooser or
 * browser, with one client it opens directly, and with several a bottom picker overlay is drawn
 * over the main column inside the outer Box. The footer runs a manual update check through
 * UpdateChecker and offers a download button when it returns a newer version. friendly maps raw
 * server error text to the messages shown under the login button.
 */
package com.ralberio.free.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberio.free.data.Api
import com.ralberio.free.data.UpdateChecker
import com.ralberio.free.security.Hardening
import com.ralberio.free.ui.theme.Bg
import com.ralberio.free.ui.theme.BgElev
import com.ralberio.free.ui.theme.AccentDanger
import com.ralberio.free.ui.theme.Line
import com.ralberio.free.ui.theme.Accent
import com.ralberio.free.ui.theme.TextDim
import com.ralberio.free.ui.theme.TextMain
import com.ralberio.free.ui.theme.TextSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 真实品牌色
private val TG_BLUE = Color(0xFF229ED9)

// 列出能处理 t.me 链接的已安装客户端（按包名去重、按名称排序），出错时返回空列表
fun listTgApps(ctx: Context, botName: String): List<TgApp> {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$botName"))
    val pm = ctx.packageManager
    return try {
        @Suppress("DEPRECATION")
        val resolves = pm.queryIntentActivities(intent, 0)
        // distinctBy keeps the first entry per package, so an app with two matching activities
        // appears once, and sorting by label fixes the picker order. Icon loading runs in its own
        // runCatching so a failing icon gives null and the picker draws a letter tile instead of
        // dropping the app.
        resolves.map { ri ->
            TgApp(
                label = ri.loadLabel(pm).toString(),
                pkg = ri.activityInfo.packageName,
                icon = runCatching { ri.loadIcon(pm) }.getOrNull(),
            )
        }.distinctBy { it.pkg }.sortedBy { it.label }
    } catch (_: Exception) { emptyList() }
}

// 用指定包名 + tg:// 协议打开机器人；失败时回退 t.me 链接
fun openTgWith(ctx: Context, pkg: String, botName: String) {
    val uri = Uri.parse("tg://resolve?domain=$botName")
    val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        ctx.startActivity(intent)
    } catch (e: Exception) {
        runCatching {
            val web = Uri.parse("https://t.me/$botName")
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, web).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

/**
 * accountError only matters by being non-null: it shows a fixed warning banner and its text is
 * never displayed. onSuccess receives the token string from a successful verify call.
 */
@Composable
fun LoginScreen(accountError: String? = null, onSuccess: (token: String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds at most six digits, because the text field's onValueChange rejects any edit that would
    // break that.
    var code by remember { mutableStateOf("") }
    // True from the moment doLogin accepts a code until its coroutine finishes. It disables the
    // login button, swaps its label for a spinner, and blocks the keyboard Done action.
    var busy by remember { mutableStateOf(false) }
    var errMsg by remember { mutableStateOf("") }
    var botName by remember { mutableStateOf("exampleauthbot") }

    // checking, newVersion and updateError together drive the footer: checking greys out the link,
    // newVersion shows the download button, and updateError shows a one-line status.
    var checking by remember { mutableStateOf(false) }
    var newVersion by remember { mutableStateOf<UpdateChecker.Info?>(null) }
    var updateError by remember { mutableStateOf<String?>(null) }

    // 登录页按后退键时提示「请先登录」，不退出 App
    BackHandler(enabled = true) {
        // The back press is consumed here, so the screen cannot be left until onSuccess moves on.
        Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
    }

    // 选择弹框状态：apps 已安装的 Telegram 客户端列表；showPicker 是否展示选择弹框
    val apps = remember { mutableStateOf(listOf<TgApp>()) }
    // Set only when more than one client matches, and cleared by the scrim, a client row or
    // Cancel.
    val showPicker = remember { mutableStateOf(false) }

    // The outer Box lets the picker overlay, drawn after the Column, stack on top of it and cover
    // the whole screen.
    Box(Modifier.fillMaxSize().background(Bg).systemBarsPadding()) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Together with the weight(1f) spacer above the footer, this splits the free vertical
        // space 1:2, so the cards sit above centre.
        Spacer(Modifier.weight(0.5f))
        // Logo
        Box(
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "疾",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text("疾风旗下免费加速", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            "使用 Telegram 授权登录 · 每日免费额度",
            color = TextSub,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(32.dp))

        // 账号异常提示（传入 accountError 时）
        if (accountError != null) {
            // The banner sits above both steps, so a suspended account still sees the login
            // controls under the warning.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(AccentDanger.copy(alpha = 0.12f))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("账号存在异常，已暂停使用，如有疑问请联系客服", color = AccentDanger, fontSize = 12.sp) }
            Spacer(Modifier.height(16.dp))
        }

        // Telegram 授权码登录卡片：步骤 1
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(BgElev)
                .padding(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 步骤 1：打开机器人
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(22.dp).clip(RoundedCornerShape(11.dp)).background(Accent),
                    contentAlignment = Alignment.Center,
                ) { Text("1", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(10.dp))
                Text("在 Telegram 获取授权码", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "打开机器人，发送 /start 获取 6 位数字授权码",
                color = TextSub, fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            // 查已装的 Telegram 客户端 → 没装走浏览器 / 单个直接开 / 多个弹选择菜单
            Button(
                onClick = {
                    val list = listTgApps(ctx, botName)
                    when {
                        // With no matching activity the intent goes out without a package and the
                        // system picks a handler. If none exists, the error appears in the
                        // step-two card, since errMsg is shown only there.
                        list.isEmpty() -> {
                            // 没装 Telegram → 浏览器打开 t.me
                            try {
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$botName"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            } catch (e: Exception) { errMsg = "未安装 Telegram 或浏览器" }
                        }
                        // A single match opens straight away with no picker.
                        list.size == 1 -> openTgWith(ctx, list[0].pkg, botName)
                        else -> { apps.value = list; showPicker.value = true }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TG_BLUE),
            ) { Text("打开机器人", fontSize = 13.sp) }
        }
        Spacer(Modifier.height(14.dp))
        // 步骤 2：填授权码
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(BgElev)
                .padding(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(22.dp).clip(RoundedCornerShape(11.dp)).background(Accent),
                    contentAlignment = Alignment.Center,
                ) { Text("2", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(10.dp))
                Text("填写授权码", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(12.dp))
            // An edit is accepted whole or not at all. Typing a seventh digit or pasting "12 345"
            // leaves the field unchanged rather than trimming or filtering the input.
            OutlinedTextField(
                value = code,
                onValueChange = { v ->
                    if (v.length <= 6 && v.all { it.isDigit() }) code = v
                },
                singleLine = true,
                textStyle = TextStyle(
                    color = TextMain,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 4.sp,   // 加宽字距
                    textAlign = TextAlign.Center,
                ),
                placeholder = { Text("请输入授权码", color = TextDim, fontSize = 14.sp) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (!busy) doLogin(scope, code, { errMsg = it }, { busy = it }, ctx, onSuccess)
                }),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Bg,
                    unfocusedContainerColor = Bg,
                    cursorColor = Accent,
                    focusedBorderColor = Accent,
                    unfocusedBorderColor = Line,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // enabled only requires non-blank input, so three digits still enable the button and
            // doLogin answers with the length message. The early return covers a click that
            // arrives before recomposition has applied busy.
            Button(
                onClick = {
                    if (busy) return@Button
                    doLogin(scope, code, { errMsg = it }, { busy = it }, ctx, onSuccess)
                },
                enabled = !busy && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Accent,
                    disabledContainerColor = Accent.copy(alpha = 0.3f),
                ),
            ) {
                // The spinner replaces the label while busy, and the button keeps its fixed height
                // so the layout does not jump.
                if (busy) CircularProgressIndicator(
                    Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
                ) else Text("登录", fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            // doLogin clears errMsg when it starts a request, so a stale message disappears as
            // soon as a new attempt begins.
            if (errMsg.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    errMsg,
                    color = AccentDanger, fontSize = 12.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Text(
            "登录即代表同意用户协议与隐私政策",
            color = TextDim, fontSize = 11.sp,
        )
        Spacer(Modifier.weight(1f))

        // 版本 + 手动检查更新
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The version text comes from BuildConfig at build time.
            Text("v${com.ralberio.free.BuildConfig.VERSION_NAME}", color = TextDim, fontSize = 11.sp)
            Text(" · ", color = TextDim, fontSize = 11.sp)
            Text(
                if (checking) "检查中…" else "检查更新",
                color = if (newVersion != null) Accent else TextSub,
                fontSize = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(enabled = !checking) {
                        // checking is set before the coroutine starts, so the clickable is
                        // disabled at once and a second tap cannot start a parallel check.
                        checking = true
                        scope.launch {
                            val info = UpdateChecker.check()
                                ?.takeIf { it.versionCode > UpdateChecker.currentVersionCode(ctx) }
                            newVersion = info
                            updateError = null
                            // A null result, or one no newer than this build, is treated as up to
                            // date, and the update status text is reused for that message. A newer
                            // one clears it and shows the download button instead.
                            if (info == null) updateError = "已是最新版"
                            checking = false
                        }
                    }
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
        if (updateError != null) {
            Spacer(Modifier.height(6.dp))
            Text(updateError!!, color = TextDim, fontSize = 10.5.sp)
        }
        // The button reads newVersion again on each tap, so it always downloads the latest result
        // of check.
        if (newVersion != null) {
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = { UpdateChecker.download(ctx, newVersion!!) },
                modifier = Modifier.fillMaxWidth(0.6f).height(38.dp),
                shape = RoundedCornerShape(9.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TG_BLUE),
            ) { Text("下载 v${newVersion!!.versionName}", fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        }
        Spacer(Modifier.height(24.dp))
    }

        // ───────── Telegram 客户端选择弹框 ─────────
        if (showPicker.value) {
            // A tap on the dimmed scrim anywhere outside the sheet dismisses the picker without
            // opening anything.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
                    .clickable { showPicker.value = false },
                contentAlignment = Alignment.BottomCenter,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                        .background(BgElev)
                        .clickable(interactionSource = null, indication = null) {}   // 内部区域吃掉点击，不关闭弹框
                        .padding(20.dp),
                ) {
                    Text("选择用哪个客户端打开", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("将跳转到 @$botName 获取授权码", color = TextSub, fontSize = 11.5.sp)
                    Spacer(Modifier.height(16.dp))
                    apps.value.forEach { a ->
                        // 把客户端图标(Drawable)转成 ImageBitmap 并按包名缓存
                        val iconBmp = remember(a.pkg) {
                            runCatching {
                                a.icon?.let { d ->
                                    val w = d.intrinsicWidth.coerceAtLeast(1)
                                    val h = d.intrinsicHeight.coerceAtLeast(1)
                                    val bm = Bitmap.createBitmap(
                                        w, h, Bitmap.Config.ARGB_8888)
                                    val cv = Canvas(bm)
                                    d.setBounds(0, 0, w, h)
                                    d.draw(cv)
                                    bm.asImageBitmap()
                                }
                            }.getOrNull()
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Bg)
                                .clickable { showPicker.value = false; openTgWith(ctx, a.pkg, botName) }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (iconBmp != null) {
                                Image(
                                    bitmap = iconBmp, contentDescription = null,
                                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)),
                                )
                            } else {
                                Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Accent),
                                    contentAlignment = Alignment.Center) {
                                    // take(1) on an empty label gives an empty string, so the tile
                                    // is then just a coloured square.
                                    Text(a.label.take(1), color = Color.White, fontSize = 14.sp)
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(a.label, color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                // The package name is shown so that two clients with the same
                                // label can be told apart.
                                Text(a.pkg, color = TextDim, fontSize = 10.5.sp, maxLines = 1)
                            }
                            Text("打开 ›", color = Accent, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    Spacer(Modifier.height(6.dp))
                    TextButton(onClick = { showPicker.value = false }, modifier = Modifier.fillMaxWidth()) {
                        Text("取消", color = TextSub)
                    }
                }
            }
        }
    }
}

/**
 * Validates the code, then verifies it on a coroutine in the composable's scope, so leaving the
 * screen cancels a request in flight.
 */
private fun doLogin(
    scope: CoroutineScope, code: String,
    setErr: (String) -> Unit, setBusy: (Boolean) -> Unit,
    ctx: Context, onSuccess: (String) -> Unit,
) {
    // Only the trimmed length is checked here. The digits-only rule is already enforced by the
    // text field, so any six-character input from it is six digits.
    val trimmed = code.trim()
    if (trimmed.length != 6) { setErr("请输入 6 位数字授权码"); return }
    // busy is set before the launch so a second Done or click in the same frame is refused.
    setBusy(true); setErr("")
    scope.launch {
        try {
            // 把设备标识随授权码一起提交校验
            val deviceId = Hardening.deviceId(ctx)
            val payload = "{\"code\":\"$trimmed\",\"device_id\":\"$deviceId\"}"
            val resp = Api.post("/api/auth/tg/verify", payload)
            // A detail key in the response marks a server-side rejection, and its text goes
            // through friendly. Without it, an empty or missing token is still treated as a
            // failure rather than passed on.
            if (resp.has("detail")) {
                setErr(friendly(resp.optString("detail")))
            } else {
                val token = resp.optString("token")
                if (token.isNotEmpty()) onSuccess(token) else setErr("登录失败，请重试")
            }
        } catch (e: Exception) { setErr("网络异常，请检查网络后重试") }
        finally { setBusy(false) }
    }
}

/**
 * The first matching rule wins, so a message containing both 无效 and Telegram becomes the
 * invalid-code text. A blank string matches no keyword and falls to the generic message, and any
 * other unmatched text is shown unchanged.
 */
private fun friendly(raw: String): String = when {
    raw.contains("无效") || raw.contains("不存在") -> "授权码无效，请重新获取"
    raw.contains("已被使用") -> "该授权码已被使用，请重新获取"
    raw.contains("Telegram") -> "请先在 Telegram 机器人中获取授权码"
    raw.contains("封禁") || raw.contains("banned") -> "账号存在异常，请联系客服"
    raw.contains("网络") || raw.contains("连接") -> "网络异常，请检查网络后重试"
    raw.isBlank() -> "操作失败，请稍后重试"
    else -> raw
}
