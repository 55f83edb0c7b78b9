package com.fenrivio.app

/** 加惩后的"回执": 新总数 + 本次附魔(若有). */
data class AddReceipt(
    val count: Int,
    val enchKey: String? = null,   // 本次获得的附魔 key
    val enchCount: Int = 0,
    val enchFirst: Boolean = false,
    val unlocks: List<EnchUnlock> = emptyList()
)
