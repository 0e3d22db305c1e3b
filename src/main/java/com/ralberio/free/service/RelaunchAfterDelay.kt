/*
 * Waits two seconds, then acts only if the shared VPN state still reads "connected".
 */
package com.ralberio.free.service

import com.ralberio.free.core.VpnState

/**
 * 延迟 2 秒后若仍处于已连接状态，则重启核心。
 */
internal suspend fun relaunchAfterDelay(service: RalberioVpnService) {
    kotlinx.coroutines.delay(2000)
    if (VpnState.state.value == VpnState.CONNECTED) {
        VpnState.log("\u59ab\u20ac\u5a34\u5b2a\u57cc\u9350\u546e\u7273\u95ab\u20ac\u9351\u7334\u7d1d\u9477\ue044\u59e9\u95b2\u5d85\u7f13")
        // Any failure from the relaunch is swallowed, so it never reaches the calling coroutine.
        runCatching { service.relaunchCore() }
    }
}
