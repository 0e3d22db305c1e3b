/*
 * Defines fixed dark and light palettes, color getters that switch on the mode, and the Material
 * color schemes built from those palettes. The getters read ThemeMode.isDark on every access, so
 * reading them during composition makes the UI recompose when the mode changes. When the app
 * follows the system theme, RalberioTheme first brings ThemeMode in line with the system dark
 * setting. It then wraps content in MaterialTheme with the matching scheme. Colors such as BgElev2
 * or TextDim reach the UI only through the getters, since the schemes map just a subset.
 */
package com.ralberio.free.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Private dark palette; screens reach it only through the getters below, which branch on
 * ThemeMode.isDark.
 */
private val DarkBg        = Color(0xFF0A0E17)
private val DarkBgGradTop = Color(0xFF111A2E)
private val DarkBgElev    = Color(0xFF141A26)
private val DarkBgElev2   = Color(0xFF1B2333)
private val DarkLine      = Color(0xFF232C3D)
private val DarkTextMain  = Color(0xFFE8EDF5)
private val DarkTextSub   = Color(0xFF8B96A8)
private val DarkTextDim   = Color(0xFF5A6474)

private val LightBg        = Color(0xFFF6F8FC)
private val LightBgGradTop = Color(0xFFEEF2FA)
private val LightBgElev    = Color(0xFFFFFFFF)
private val LightBgElev2   = Color(0xFFF0F3F9)
private val LightLine      = Color(0xFFE3E8F0)
private val LightTextMain  = Color(0xFF1A1F2E)
private val LightTextSub   = Color(0xFF5A6478)
private val LightTextDim   = Color(0xFF9AA3B5)

/**
 * Accents used unchanged in dark mode and in DarkColors; the Light variants replace them
 * otherwise.
 */
val Primary       = Color(0xFF7C6BFF)
val Primary2      = Color(0xFF5B8DEF)
val Cyan          = Color(0xFF22D3EE)
val Success       = Color(0xFF2DD48B)
val Danger        = Color(0xFFFF6B6B)
val Warning       = Color(0xFFF5B84C)

/** 浅色模式强调色 */
val PrimaryLight  = Color(0xFF6B5CE0)
val CyanLight     = Color(0xFF0E9BB8)
val SuccessLight  = Color(0xFF16A874)
val DangerLight   = Color(0xFFE5484D)
val WarningLight  = Color(0xFFE09112)

/** ========== 动态主题色（根据模式自动切换） ========== */
val Bg: Color get() = if (ThemeMode.isDark) DarkBg else LightBg
/**
 * Each getter is evaluated on every read, not cached, so a color stored once in a variable keeps
 * the old mode's value.
 */
val BgGradTop: Color get() = if (ThemeMode.isDark) DarkBgGradTop else LightBgGradTop
val BgElev: Color get() = if (ThemeMode.isDark) DarkBgElev else LightBgElev
val BgElev2: Color get() = if (ThemeMode.isDark) DarkBgElev2 else LightBgElev2
val Line: Color get() = if (ThemeMode.isDark) DarkLine else LightLine
val TextMain: Color get() = if (ThemeMode.isDark) DarkTextMain else LightTextMain
val TextSub: Color get() = if (ThemeMode.isDark) DarkTextSub else LightTextSub
val TextDim: Color get() = if (ThemeMode.isDark) DarkTextDim else LightTextDim
/** 强调色常用变体 */
val Accent: Color get() = if (ThemeMode.isDark) Primary else PrimaryLight
val AccentCyan: Color get() = if (ThemeMode.isDark) Cyan else CyanLight
val AccentSuccess: Color get() = if (ThemeMode.isDark) Success else SuccessLight
val AccentDanger: Color get() = if (ThemeMode.isDark) Danger else DangerLight
val AccentWarning: Color get() = if (ThemeMode.isDark) Warning else WarningLight

/**
 * Only these slots are set; every other Material slot keeps the darkColorScheme default.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    secondary = Cyan,
    background = DarkBg,
    onBackground = DarkTextMain,
    surface = DarkBgElev,
    onSurface = DarkTextMain,
    error = Danger,
)

private val LightColors: ColorScheme = lightColorScheme(
    primary = PrimaryLight,
    onPrimary = Color.White,
    secondary = CyanLight,
    background = LightBg,
    onBackground = LightTextMain,
    surface = LightBgElev,
    onSurface = LightTextMain,
    error = DangerLight,
)

/** 主题包装：跟随系统或手动偏好选择配色 */
@Composable
fun RalberioTheme(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val systemDark = isSystemInDarkTheme()

    // 系统深色模式变化时同步（仅在 mode==0 跟随系统时生效）
    if (ThemeMode.mode == 0 && ThemeMode.isDark != systemDark) {
        // Writing state here schedules a recomposition, and on that pass the values match, so no
        // further write happens.
        ThemeMode.syncWithSystem(ctx, systemDark)
    }

    // Read after the sync so that this same pass already uses the updated isDark.
    val colors = if (ThemeMode.isDark) DarkColors else LightColors

    MaterialTheme(colorScheme = colors, content = content)
}
