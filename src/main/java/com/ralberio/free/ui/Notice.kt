package com.ralberio.free.ui

/** 公告数据。 */
data class Notice(val id: Int, val title: String, val content: String, val kind: String)
