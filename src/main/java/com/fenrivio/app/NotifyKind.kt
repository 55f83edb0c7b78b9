/*
 * Each notification kind carries a fixed pair of colours, ring and background, given as ARGB
 * literals, so views take both colours from the kind alone.
 */
package com.fenrivio.app

import androidx.compose.ui.graphics.Color

/**
 * 通知类型：ring 为光环色，bg 为背景色。
 * ERROR 与 DANGER 配色相同。
 */
enum class NotifyKind(val ring: Color, val bg: Color) {
    SUCCESS(Color(0xFF34C99B), Color(0xFFE2F6EC)),
    SOFT(Color(0xFF57B98A), Color(0xFFE7F4EC)),
    CAUTION(Color(0xFFE8A33C), Color(0xFFFDF3E0)),
    WARNING(Color(0xFFEE7B3C), Color(0xFFFDEBDD)),
    DANGER(Color(0xFFE14B4B), Color(0xFFFDE3E3)),
    ERROR(Color(0xFFE14B4B), Color(0xFFFDE3E3)),
    NEUTRAL(Color(0xFF8AA79B), Color(0xFFEDF3F0)),
}
