/*
 * Chooses one of three update buttons from shared state: install a finished file, an inert
 * in-progress button, or start a download. Installing hides the dialog and resets all state.
 * Starting sets the flag before launching, so the next recomposition shows the in-progress button.
 */
package com.ralberio.free.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralberio.free.data.UpdateChecker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 升级按钮三态(下载已完成 / 下载中无操作 / 初始下载按钮) */
@Composable
internal fun UpdateActionButton(
    ctx: Context,
    scope: CoroutineScope,
    info: UpdateChecker.Info,
    dlDone: MutableState<File?>,
    showUpdate: MutableState<Boolean>,
    dlProgress: MutableState<UpdateChecker.Progress?>,
    dlLog: MutableState<String>,
    downloading: MutableState<Boolean>,
    installLabel: @Composable RowScope.() -> Unit,
    downloadingLabel: @Composable RowScope.() -> Unit,
    downloadLabel: @Composable RowScope.() -> Unit,
) {
    // A finished file takes priority over the downloading flag.
    if (dlDone.value != null) {
        TextButton(onClick = {
            val f = dlDone.value!!
            UpdateChecker.install(ctx, f.absolutePath)
            showUpdate.value = false; dlDone.value = null; dlProgress.value = null; dlLog.value = ""
        }, content = installLabel)
    } else if (downloading.value) {
        // The empty handler makes taps do nothing while a download runs.
        TextButton(onClick = {}, content = downloadingLabel)
    } else {
        // Old progress and files are cleared before launching, so stale values never show during
        // the new download.
        TextButton(onClick = {
            downloading.value = true; dlProgress.value = null; dlLog.value = "准备下载…"; dlDone.value = null
            scope.launch { downloadUpdate(ctx, info, dlProgress, dlLog, downloading, dlDone) }
        }, content = downloadLabel)
    }
}
