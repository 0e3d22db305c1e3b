/*
 * Streams progress and log messages into Compose state while downloading, then clears the
 * downloading flag and stores the file on success.
 */
package com.ralberio.free.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralberio.free.data.UpdateChecker
import java.io.File

/** 真正下载更新包 */
internal suspend fun downloadUpdate(
    ctx: Context,
    info: UpdateChecker.Info,
    dlProgress: MutableState<UpdateChecker.Progress?>,
    dlLog: MutableState<String>,
    downloading: MutableState<Boolean>,
    dlDone: MutableState<File?>,
) {
    val f = UpdateChecker.downloadWithProgress(
        ctx, info,
        { p -> dlProgress.value = p },
        { m -> dlLog.value = m },
    )
    // This runs whether or not a file came back, so a null result still ends the in-progress
    // state.
    downloading.value = false
    if (f != null) { dlDone.value = f; dlLog.value = "下载完成，点击立即安装" }
}
