/*
 * Posts an empty JSON object to the session offline endpoint using the supplied token.
 */
package com.ralberio.free.service

import com.ralberio.free.data.Api

/** 通知服务端会话下线,失败忽略 */
internal suspend fun sendOfflineSession(offToken: String) {
    runCatching { Api.post("/api/session/offline", "{}", offToken) }
}
