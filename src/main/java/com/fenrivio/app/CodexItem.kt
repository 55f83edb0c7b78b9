/*
 * Codex entry record; aCount and bCount default to zero when omitted.
 */
package com.fenrivio.app

data class CodexItem(
    val key: String,
    val count: Int,
    val inPool: Boolean,
    val aCount: Int = 0,
    val bCount: Int = 0,
)
