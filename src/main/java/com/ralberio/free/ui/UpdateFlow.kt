/*
 * Keeps the update info fetched at start-up and drives the in-app download and install for App.kt's
 * update dialog. Callbacks run on the main thread, since they write Compose state.
 */
package com.ralberio.free.ui

import android.content.Context
import com.ralberio.free.data.UpdateChecker
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Volatile private var prefetched: UpdateChecker.Info? = null

/** 预取更新信息，失败忽略 */
suspend fun prefetchUpdate(ctx: Context) {
    try {
        prefetched = UpdateChecker.check()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {}
}

/** file 为空：下载（带进度）；否则直接安装 */
fun downloadAndInstallUpdate(
    ctx: Context,
    scope: CoroutineScope,
    file: File?,
    onProgress: (UpdateChecker.Progress) -> Unit = {},
    onLogging: (String) -> Unit = {},
    onDone: (File) -> Unit = {},
    onError: () -> Unit = {},
) {
    if (file != null) {
        try {
            UpdateChecker.install(ctx, file.absolutePath)
        } catch (_: Exception) {
            onError()
        }
        return
    }
    scope.launch {
        val f = try {
            val info = prefetched ?: UpdateChecker.check()?.also { prefetched = it }
            if (info == null) null
            else UpdateChecker.downloadWithProgress(
                ctx, info,
                // Called from IO: each report is posted to the main thread in order.
                { p -> scope.launch(Dispatchers.Main) { onProgress(p) } },
                { m -> scope.launch(Dispatchers.Main) { onLogging(m) } },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        withContext(Dispatchers.Main) { if (f != null) onDone(f) else onError() }
    }
}
