/*
 * Enchant codex entry; combos are those with recipeA set, labelled by joining both ingredient
 * names.
 */
package com.fenrivio.app

// ── Enchant codex ───
data class EnchEntry(
    val key: String,
    val name: String,
    val cat: String,
    val line: String,
    val recipeA: String? = null,
    val recipeB: String? = null,
) {
    val isCombo: Boolean get() = recipeA != null
    val recipeLabel: String
        get() = if (recipeA != null) {
            // Needs recipeB set alongside recipeA, else the !! throws.
            nameOf(recipeA) + "+" + nameOf(recipeB!!)
        } else {
            ""
        }
    fun nameOf(key: String): String {
        val hit = ENCH_BY_KEY[key]
        // Keys missing from ENCH_BY_KEY show as the raw key.
        return if (hit != null) hit.name else key
    }
}
