/*
 * Checks for an update and reports the outcome through three caller-owned Compose state holders.
 */
package com.ralberio.free.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralberio.free.data.UpdateChecker

internal suspend fun checkForUpdate(
    ctx: Context,
    checkingUpdate: MutableState<Boolean>,
    newVersion: MutableState<UpdateChecker.Info?>,
    updateError: MutableState<String?>,
) {
    val info = UpdateChecker.check()
    checkingUpdate.value = false
    // Only a strictly higher versionCode counts; a null or equal result falls to the message
    // branch.
    if (info != null && info.versionCode > UpdateChecker.currentVersionCode(ctx)) {
        newVersion.value = info
        updateError.value = null
    } else {
        updateError.value = "已是最新版本"
    }
}
