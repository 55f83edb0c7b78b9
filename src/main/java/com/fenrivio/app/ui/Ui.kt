/*
 * 应用的配色与时间字体。
 */
package com.fenrivio.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.fenrivio.app.R

/** 应用配色。 */
object Palette {
    val bg = Color(0xFFF4FBF7)
    val ink = Color(0xFF2F3532)
    val dim = Color(0xFF6F7C76)
    val faint = Color(0xFFA3B0AA)
    val ghost = Color(0xFFC2CCC7)
    /**
     * This is the fill of PrimaryButton, and the top colour of cardGradient.
     */
    val accent = Color(0xFF34C99B)
    val accentText = Color(0xFF2C7A5F)
    /**
     * This is shared by GhostButton's fill and by calendar cells with no records.
     */
    val field = Color(0xFFE6EEEA)
    val row = Color(0xFFEDF6F1)
    val warn = Color(0xFFE14B4B)
    /**
     * This is the calendar shade for a day with exactly one record.
     */
    val heat1 = Color(0xFFBFEBD8)
    /**
     * The gradient runs from accent at the top to accentText at the bottom.
     */
    val cardGradient = Brush.verticalGradient(listOf(accent, accentText))
}

/** 时间与标题所用的等宽字体。 */
val timeFontFamily = FontFamily(Font(R.font.time_font))
