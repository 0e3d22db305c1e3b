/*
 * Sends a GET for the node list with the token and returns the resulting JSON object.
 */
package com.ralberio.free.service

import com.ralberio.free.data.Api
import org.json.JSONObject

/** 从服务端拉节点列表 */
internal suspend fun fetchNodes(tk: String): JSONObject {
    return Api.get("/api/sub/nodes", tk)
}
