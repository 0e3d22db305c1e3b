/*
 * Tracks a running byte total and how much of it was reported. For example, with 500 added and 300
 * reported, pending is 200.
 */
package com.ralberio.free.ui

/**
 * 全局流量计数。
 *
 *  - sessionBytes：当前会话累计字节数
 *  - reportedBytes：已上报的字节数
 */
object FlowCounter {
    @Volatile var sessionBytes: Long = 0L
    @Volatile var reportedBytes: Long = 0L

    /**
     * Both are zeroed together, so pending returns 0 right after a reset.
     */
    fun reset() { sessionBytes = 0L; reportedBytes = 0L }
    /** 累加到当前会话 */
    @Synchronized fun add(n: Long) { sessionBytes += n }
    /** 当前未上报的差额（不小于 0） */
    fun pending(): Long = (sessionBytes - reportedBytes).coerceAtLeast(0L)
    /** 将会话总额记录为已上报 */
    fun markReported() { reportedBytes = sessionBytes }
}
