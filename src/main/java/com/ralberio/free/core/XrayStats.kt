/*
 * Reads the text CoreController.queryAllOutboundTrafficStats returns, entries "tag,direction,value"
 * joined by ";", and sums the proxy outbound's uplink and downlink. Malformed entries are skipped,
 * so any input, blank included, gives a pair and never an exception.
 */
package com.ralberio.free.core

object XrayStats {

    /** 返回 proxy 出站的 (上行, 下行) 字节数。 */
    fun parse(raw: String): Pair<Long, Long> {
        var up = 0L
        var down = 0L
        for (entry in raw.split(";")) {
            val parts = entry.split(",").map { it.trim() }
            if (parts.size != 3 || parts[0] != NodePayloads.PROXY_TAG) continue
            val bytes = parts[2].toLongOrNull() ?: continue
            when (parts[1]) {
                "uplink" -> up += bytes
                "downlink" -> down += bytes
            }
        }
        return up to down
    }
}
