/*
 * Reads the same finished-file state as the update button, so after recomposition the dismiss
 * label matches the current download stage.
 */
package com.ralberio.free.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

/** 升级对话框关闭按钮标签:下载已完成 → "关闭",否则 → "稍后" */
@Composable
internal fun RowScope.DialogButtonLabel(
    dlDone: MutableState<File?>,
) {
    Text(if (dlDone.value != null) "关闭" else "稍后")
}
