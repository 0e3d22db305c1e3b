/*
 * The signed-in account as the screens show it. App.kt builds it from each /api/live answer.
 */
package com.ralberio.free.data

data class Account(
    val email: String,
    val balance: Double,        // 今日剩余额度（GB）
    val usedGb: Double,
    val status: String,
    val subUrl: String,
    val tgName: String,
    val tgUsername: String,
    val tgPhotoUrl: String,
    val trialGb: Int,
    val quotaGb: Double,
)
