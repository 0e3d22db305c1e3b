/*
 * Finds the bundled mihomo binary in the native library folder and makes it executable. A missing
 * binary throws, so callers decide whether to go on without it.
 */
package com.ralberio.free.core

import android.content.Context
import java.io.File
import java.io.FileNotFoundException

/**
 * mihomo 内核封装。
 *
 * - 二进制：nativeLibraryDir/libmihomo.so
 */
object MihomoCore {
    fun ensureBinary(ctx: Context): File {
        val bin = File(ctx.applicationInfo.nativeLibraryDir, "libmihomo.so")
        if (!bin.exists()) throw FileNotFoundException("二进制不存在: ${bin.absolutePath}")
        if (!bin.canExecute()) bin.setExecutable(true)
        return bin
    }
}
