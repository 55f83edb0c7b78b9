/*
 * Each constant pairs a lookup key with an optional enchantment entry, camMag, camOX and camOY
 * values and a glow colour. The first eight constants pass null for ench, while the rest fetch
 * theirs from ENCH_BY_KEY by their own key. The companion splits entries by whether ench is null,
 * and byKey maps a key string back to its constant.
 */
package com.fenrivio.app

import androidx.compose.ui.graphics.Color

enum class Scene(
    val key: String,
    val ench: EnchEntry?,
    val camMag: Float,
    val camOX: Float = 0.50f,
    val camOY: Float = 0.46f,
    val glow: Color,
) {
    /**
     * Colours are ARGB longs with alpha 0xFF, so every glow is fully opaque.
     */
    WIPE("wipe", null, camMag = 3.6f, glow = Color(0xFFFFD968)),
    FORGE("forge", null, camMag = 3.8f, camOY = 0.62f, glow = Color(0xFFFFB35C)),
    SHARPEN("sharpen", null, camMag = 3.3f, camOY = 0.54f, glow = Color(0xFF9FD8FF)),
    POTION("potion", null, camMag = 3.7f, camOY = 0.38f, glow = Color(0xFFC496FF)),
    RUNES("runes", null, camMag = 3.3f, camOY = 0.40f, glow = Color(0xFFFFD968)),
    STICK("stick", null, camMag = 3.5f, camOX = 0.52f, camOY = 0.50f, glow = Color(0xFFFFD9A0)),
    TWIRL("twirl", null, camMag = 3.9f, camOY = 0.52f, glow = Color(0xFFFFCF99)),
    SAW("saw", null, camMag = 3.6f, camOY = 0.50f, glow = Color(0xFFFFD968)),
    /**
     * ENCH_BY_KEY is indexed like a map, so a key it lacks yields null and moves that scene from
     * NAMED into CRAFT.
     */
    FLAME("flame", ENCH_BY_KEY["flame"], camMag = 3.6f, camOY = 0.46f, glow = Color(0xFFFFB35C)),
    LIGHTNING("lightning", ENCH_BY_KEY["lightning"], camMag = 3.8f, camOY = 0.38f, glow = Color(0xFF9FD8FF)),
    THORNS("thorns", ENCH_BY_KEY["thorns"], camMag = 3.5f, camOY = 0.50f, glow = Color(0xFFA9F2D4)),
    INDOMITABLE("indomitable", ENCH_BY_KEY["indomitable"], camMag = 3.4f, camOY = 0.52f, glow = Color(0xFFFFD968)),
    GALE("gale", ENCH_BY_KEY["gale"], camMag = 3.6f, camOY = 0.48f, glow = Color(0xFFA9F2D4)),
    VOID("void", ENCH_BY_KEY["void"], camMag = 3.9f, camOY = 0.48f, glow = Color(0xFFD9B8FF)),
    FATE("fate", ENCH_BY_KEY["fate"], camMag = 4.0f, camOY = 0.46f, glow = Color(0xFFFFD968)),
    TIMESTOP("timestop", ENCH_BY_KEY["timestop"], camMag = 3.8f, camOY = 0.46f, glow = Color(0xFFFFD968)),
    DEVOUR("devour", ENCH_BY_KEY["devour"], camMag = 3.9f, camOY = 0.48f, glow = Color(0xFFD9B8FF)),
    COPY("copy", ENCH_BY_KEY["copy"], camMag = 3.7f, camOY = 0.50f, glow = Color(0xFFFFD968)),
    QUENCH("quench", ENCH_BY_KEY["quench"], camMag = 3.5f, camOY = 0.58f, glow = Color(0xFFBFE8FF)),
    FROST("frost", ENCH_BY_KEY["frost"], camMag = 3.6f, camOY = 0.44f, glow = Color(0xFFBFE8FF)),
    MOON("moon", ENCH_BY_KEY["moon"], camMag = 3.45f, camOX = 0.46f, camOY = 0.40f, glow = Color(0xFFEAFCFF)),
    LEVITATE("levitate", ENCH_BY_KEY["levitate"], camMag = 3.5f, camOY = 0.50f, glow = Color(0xFFA9F2D4)),
    MOLTEN("molten", ENCH_BY_KEY["molten"], camMag = 3.5f, camOY = 0.60f, glow = Color(0xFFFFD968)),
    VINES("vines", ENCH_BY_KEY["vines"], camMag = 3.5f, camOY = 0.48f, glow = Color(0xFFA9F2D4)),
    SLICE("slice", ENCH_BY_KEY["slice"], camMag = 3.4f, camOY = 0.38f, glow = Color(0xFFFFD968)),
    HUM("hum", ENCH_BY_KEY["hum"], camMag = 3.5f, camOY = 0.48f, glow = Color(0xFFFFD968)),
    BLOOD("blood", ENCH_BY_KEY["blood"], camMag = 3.8f, camOY = 0.40f, glow = Color(0xFFFF9D9D)),
    HEAVEN("heaven", ENCH_BY_KEY["heaven"], camMag = 3.4f, camOY = 0.36f, glow = Color(0xFFFFB35C)),
    SHUTTLE("shuttle", ENCH_BY_KEY["shuttle"], camMag = 3.6f, camOY = 0.50f, glow = Color(0xFFD9B8FF)),
    BASTION("bastion", ENCH_BY_KEY["bastion"], camMag = 3.6f, camOY = 0.54f, glow = Color(0xFFFFD968)),
    GREED("greed", ENCH_BY_KEY["greed"], camMag = 3.9f, camOY = 0.48f, glow = Color(0xFFFFD968));

    companion object {
        /** 不带附魔的场景 */
        val CRAFT: List<Scene> = entries.filter { it.ench == null }
        /** 带附魔的场景 */
        val NAMED: List<Scene> = entries.filter { it.ench != null }

        /**
         * This is a linear, case-sensitive scan over entries; the keys are unique, so at most one
         * constant matches, and an unknown key returns null.
         */
        fun byKey(key: String): Scene? = entries.find { it.key == key }
    }
}
