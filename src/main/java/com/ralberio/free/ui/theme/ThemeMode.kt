/*
 * Holds the saved theme mode and the resolved isDark flag as Compose state, so readers recompose
 * when either changes. The mode is saved under theme_mode in the ralberio preferences. Call init
 * before the first composition, or isDark keeps its default of true.
 */
package com.ralberio.free.ui.theme

import android.content.Context

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * 0 = 跟随系统, 1 = 浅色, 2 = 深色
 */
object ThemeMode {
    var mode: Int by mutableStateOf(0)
        private set
    /** 当前是否深色模式（mode=0 时跟随系统，其余手动） */
    var isDark: Boolean by mutableStateOf(true)
        private set

    fun init(ctx: Context) {
        val prefs = ctx.getSharedPreferences("ralberio", Context.MODE_PRIVATE)
        mode = prefs.getInt("theme_mode", 0)
        apply(ctx)
    }

    fun set(ctx: Context, m: Int) {
        mode = m
        ctx.getSharedPreferences("ralberio", Context.MODE_PRIVATE)
            .edit().putInt("theme_mode", m).apply()
        apply(ctx)
    }

    private fun apply(ctx: Context) {
        // Any mode other than 1 or 2 goes to the else branch and follows the night bit of the
        // current configuration.
        isDark = when (mode) {
            1 -> false
            2 -> true
            else -> {
                val uiMode = ctx.resources.configuration.uiMode
                (uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    // 系统模式变化时，如果 mode==0 同步更新
    fun syncWithSystem(ctx: Context, systemDark: Boolean) {
        if (mode == 0) isDark = systemDark
    }
}
