/*
 * Keeps the set of package names chosen for per-app routing in private preferences and builds the
 * installed-app list the user picks from. getSelected reads the set and, while it is empty, copies
 * it once from an older preference file through save. save always writes the set together with a
 * mode flag (0 when empty, 1 otherwise), so the two stay consistent. listApps gathers launcher
 * activities first and falls back to all installed applications only if that pass yields nothing,
 * returning labelled 72x72 icons with user apps first. diag only counts user versus system apps
 * for diagnostics.
 */
package com.ralberio.free.data

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Log
import androidx.core.graphics.drawable.toBitmap

/** 分应用路由的应用列表，存于 SharedPreferences 的 "route_apps" 字符串集合。空集合时 route_mode 记为 0。 */
object AppFilter {
    private const val PREF = "ralberio"
    private const val KEY = "route_apps"
    private const val KEY_MODE = "route_mode"

    /** 读取分应用代理列表（新 key），向后兼容：若新 key 为空尝试从旧 key 读并写入新 key */
    fun getSelected(ctx: Context): Set<String> {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val set = sp.getStringSet(KEY, emptySet()) ?: emptySet()
        // A non-empty current set wins, so the older file is consulted only while nothing is
        // stored under the current key.
        if (set.isNotEmpty()) return set
        // 尝试从旧 key ("app_filter"/"packages") 迁移一次
        try {
            val oldSp = ctx.getSharedPreferences("app_filter", Context.MODE_PRIVATE)
            val old = oldSp.getStringSet("packages", emptySet()) ?: emptySet()
            if (old.isNotEmpty()) {
                // Copying through save also sets route_mode to 1, so subsequent calls return the
                // copied set directly from the current key.
                save(ctx, old)
                oldSp.edit().remove("packages").apply()
                Log.i("AppFilter", "已迁移 ${old.size} 个应用到新存储")
                return old
            }
        } catch (e: Exception) {}
        return emptySet()
    }

    fun save(ctx: Context, pkgs: Set<String>) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY, pkgs)
            .putInt(KEY_MODE, if (pkgs.isEmpty()) 0 else 1)
            .apply()
    }

    /**
     * 诊断查询：返回 (非系统应用数, 系统应用数)。查询失败时返回 (-1, -1)。
     */
    fun diag(ctx: Context): Pair<Int, Int> {
        return try {
            val pm = ctx.packageManager
            val all = pm.getInstalledApplications(0)
            // An app counts as user only when neither system flag is set, so updated system apps
            // count as system; for example, 100 apps with 30 user apps gives (30, 70).
            val user = all.count { info ->
                (info.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
            }
            user to (all.size - user)
        } catch (e: Exception) {
            -1 to -1
        }
    }

    /**
     * One picker row: system is true when either system flag is set, and icon is null when it
     * could not be rendered.
     */
    data class AppItem(
        val pkg: String,
        val label: String,
        val system: Boolean,
        val icon: Bitmap?,
    )

    /**
     * 获取已安装应用（不含本应用）：
     * - 先通过 MAIN/LAUNCHER Intent 查询有启动器图标的应用；
     *   若一个都没拿到，再降级到 getInstalledApplications
     * - [includeSystem] = false → 排除系统应用；true → 含系统应用
     * 图标在此函数内加载为 72x72 的 Bitmap 并打包到 AppItem。
     */
    fun listApps(ctx: Context, includeSystem: Boolean = false): List<AppItem> {
        val pm = ctx.packageManager

        // 尝试 1：通过 MAIN/LAUNCHER Intent 获取用户可见应用（带图标）
        val results = mutableMapOf<String, AppItem>()
        try {
            val launchIntent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val launchable = pm.queryIntentActivities(launchIntent, 0)
            Log.i("AppFilter", "queryIntentActivities 返回: ${launchable.size}")
            for (ri in launchable) {
                val info = ri.activityInfo.applicationInfo ?: continue
                val pkg = info.packageName
                // The app's own package is never listed.
                if (pkg == ctx.packageName) continue
                val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                if (!includeSystem && isSystem) continue
                if (results.containsKey(pkg)) continue
                // 标签读取失败时用包名代替
                val label = try { ri.loadLabel(pm).toString() } catch (e: Exception) { pkg }
                // 一次加载图标为 Bitmap 并打包
                val bitmap = try {
                    // The drawable is rendered at exactly 72x72 pixels whatever its original size.
                    ri.loadIcon(pm).toBitmap(72, 72)
                } catch (e: Exception) {
                    null
                }
                results[pkg] = AppItem(pkg, label, isSystem, bitmap)
            }
        } catch (e: Exception) {
            Log.e("AppFilter", "queryIntentActivities 失败: ${e.message}")
        }

        // 尝试 2：若上面没拿到任何应用，降级到 getInstalledApplications
        if (results.isEmpty()) {
            try {
                val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                Log.i("AppFilter", "getInstalledApplications 返回: ${apps.size}")
                for (info in apps) {
                    val pkg = info.packageName
                    if (pkg == ctx.packageName) continue
                    val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                        (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    if (!includeSystem && isSystem) continue
                    if (results.containsKey(pkg)) continue
                    // 标签读取失败时用包名代替
                    val label = try { pm.getApplicationLabel(info).toString() } catch (_: Exception) { pkg }
                    // 一次加载图标为 Bitmap 并打包
                    val bitmap = try {
                        pm.getApplicationIcon(info).toBitmap(72, 72)
                    } catch (e: Exception) {
                        null
                    }
                    results[pkg] = AppItem(pkg, label, isSystem, bitmap)
                }
            } catch (e: Exception) {
                Log.e("AppFilter", "getInstalledApplications 失败: ${e.message}")
            }
        }

        // 排序：非系统应用在前，按标签字母序
        val out = results.values.sortedWith(compareBy({ it.system }, { it.label.lowercase() }))
        Log.i("AppFilter", "最终返回应用数: ${out.size}")
        return out
    }
}
