/*
 * Holds the VPN connection status, node name, traffic totals, speeds, latency and an in-memory log
 * as process-wide StateFlows that observers collect, while only this object's functions write
 * them. A session normally goes through connecting, then connected, and ends with stopped or
 * failed. The since value holds the session start time in milliseconds and is 0 when no session is
 * running. reset zeroes everything except the log buffer and the reconnect counter.
 */
package com.ralberio.free.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object VpnState {
    const val STOPPED = "stopped"
    const val CONNECTING = "connecting"
    const val CONNECTED = "connected"
    const val ERROR = "error"

    private val _state = MutableStateFlow(STOPPED)
    val state: StateFlow<String> = _state

    private val _nodeName = MutableStateFlow<String?>(null)
    val nodeName: StateFlow<String?> = _nodeName

    private val _upload = MutableStateFlow(0L)
    val upload: StateFlow<Long> = _upload

    private val _download = MutableStateFlow(0L)
    val download: StateFlow<Long> = _download

    private val _since = MutableStateFlow(0L)
    val since: StateFlow<Long> = _since

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // 日志缓冲，只保留最近 300 条
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs

    // 同步计数：变化时观察方可据此刷新
    private val _syncedCounter = MutableStateFlow(0L)
    val syncedCounter: StateFlow<Long> = _syncedCounter

    // 软重连请求：每次请求计数 +1
    private val _reconnect = MutableStateFlow(0L)
    val reconnect: StateFlow<Long> = _reconnect

    // 上/下行速率（字节/秒）
    private val _upSpeed = MutableStateFlow(0L)
    val upSpeed: StateFlow<Long> = _upSpeed
    private val _downSpeed = MutableStateFlow(0L)
    val downSpeed: StateFlow<Long> = _downSpeed

    fun setSpeeds(up: Long, down: Long) {
        _upSpeed.value = up
        _downSpeed.value = down
    }

    // 当前已连接节点的延迟（毫秒），0 = 未测
    private val _latency = MutableStateFlow(0L)
    val latency: StateFlow<Long> = _latency
    fun setLatency(ms: Long) { _latency.value = ms }

    /**
     * Each call raises the counter by one, for example from 0 to 1, so every request produces a
     * new value that observers receive.
     */
    fun requestReconnect() { _reconnect.value += 1 }

    // 唯一的“打日志”入口：写进内存缓冲、同时走 logcat（TAG 为 MengMengVPN）
    fun log(message: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Appends the entry and keeps only the newest 300; with 300 already stored, one more entry
        // drops the oldest.
        _logs.update { (it + "$stamp  $message").takeLast(300) }
        Log.i("MengMengVPN", message)
    }

    fun clearLogs() { _logs.value = emptyList() }

    // 记录最新的同步计数
    fun markSynced(counter: Long) { _syncedCounter.value = counter }

    fun connecting(node: String?) {
        _nodeName.value = node
        _message.value = null
        // Clears the previous node's latency, because 0 means not yet measured.
        _latency.value = 0
        _since.value = System.currentTimeMillis()
        _state.value = CONNECTING
    }

    fun connected() {
        // Keeps the start time set by connecting and sets one only when since is still 0.
        if (_since.value == 0L) _since.value = System.currentTimeMillis()
        _message.value = null
        _state.value = CONNECTED
    }

    /**
     * Node name, totals, speeds and latency are kept; only the status, start time and message
     * change.
     */
    fun stopped(reason: String? = null) {
        _state.value = STOPPED
        _since.value = 0L
        _message.value = reason
    }

    fun failed(reason: String?) {
        _state.value = ERROR
        _since.value = 0L
        _message.value = reason
    }

    /**
     * The logs and the reconnect counter are not changed here.
     */
    fun reset() {
        _state.value = STOPPED
        _since.value = 0L
        _nodeName.value = null
        _upload.value = 0L
        _download.value = 0L
        _upSpeed.value = 0L
        _downSpeed.value = 0L
        _latency.value = 0L
        _message.value = null
        _syncedCounter.value = 0L
    }

    /**
     * Adds the deltas to running totals, which only reset sets back to zero.
     */
    fun addTraffic(up: Long, down: Long) {
        _upload.value += up
        _download.value += down
    }
}
