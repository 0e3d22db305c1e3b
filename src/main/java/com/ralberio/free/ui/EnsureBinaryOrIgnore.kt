/*
 * Only Exception subclasses are caught, so Errors from binary preparation still propagate to the
 * caller.
 */
package com.ralberio.free.ui

import android.content.Context
import com.ralberio.free.core.MihomoCore

/** 确保核心二进制就绪,异常忽略 */
internal suspend fun ensureBinaryOrIgnore(ctx: Context) {
    try {
        MihomoCore.ensureBinary(ctx)
    } catch (e: Exception) {
    }
}
