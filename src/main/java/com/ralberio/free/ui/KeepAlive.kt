/*
 * 后台保活: while the caller's effect lives, a session that VpnState still reports as connected gets
 * the VPN service started again when the service is no longer running (a connect under way is left alone).
 */
package com.ralberio.free.ui

import android.content.Context
import android.content.SharedPreferences
import com.ralberio.free.core.VpnState
import com.ralberio.free.data.Account
import com.ralberio.free.service.RalberioVpnService
import kotlinx.coroutines.delay

/** 每 5 秒检查一次；cancel 即结束 */
suspend fun keepAlive(
    ctx: Context,
    prefs: SharedPreferences,
    token: String?,
    liveOnline: Boolean,
    account: Account?,
) {
    if (token == null) return
    while (true) {
        try {
            val s = VpnState.state.value
            if (s == VpnState.CONNECTED && !RalberioVpnService.isRunning) {
                RalberioVpnService.start(ctx)
            }
        } catch (_: Exception) {}
        // Outside the try, so cancelling the effect ends the loop here.
        delay(5000)
    }
}
