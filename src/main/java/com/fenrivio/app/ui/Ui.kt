/*
 * 应用的配色与时间字体。
 */
package com.fenrivio.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivio.app.R

/** 应用配色。 */
object Palette {
    val bg = Color(0xFFF4FBF7)
    val ink = Color(0xFF2F3532)
    val dim = Color(0xFF6F7C76)
    val faint = Color(0xFFA3B0AA)
    val ghost = Color(0xFFC2CCC7)
    val accent = Color(0xFF34C99B)
    val accentText = Color(0xFF2C7A5F)
    val field = Color(0xFFE6EEEA)
    val row = Color(0xFFEDF6F1)
    val warn = Color(0xFFE14B4B)
    val heat1 = Color(0xFFBFEBD8)
    val cardGradient = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE2F6EC)))
}

/** 时间与标题所用的等宽字体。 */
val timeFontFamily = FontFamily(Font(R.font.time_font))
