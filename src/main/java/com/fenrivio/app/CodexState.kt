/*
 * Codex snapshot: items by key plus collected and combo totals, with lookups tolerant of missing
 * keys.
 */
package com.fenrivio.app

data class CodexState(
    val items: Map<String, CodexItem>,
    val collected: Int,
    val combosLit: Int,
    val combosUnlocked: Int,
) {
    /**
     * Absent keys count as zero.
     */
    fun countOf(key: String): Int = items[key]?.count ?: 0
    /** Combo keys whose codex item is in the pool. */
    fun unlockedCombos(): Set<String> =
        ENCH_COMBO_KEYS.filter { items[it]?.inPool == true }.toSet()

    companion object {
        // Starting state with no items.
        val EMPTY = CodexState(emptyMap(), 0, 0, 0)
    }
}
