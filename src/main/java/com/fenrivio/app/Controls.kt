/*
 * 几种共用控件：主按钮、次按钮、面板标题和底部面板容器。
 */
package com.fenrivio.app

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivio.app.ui.Palette

/** 主按钮：实心强调色。 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping comes before background, so the accent fill and the ripple follow the 16dp rounded
    // corners. Clickable comes before padding, so the 13dp vertical inset is part of the tap
    // target. The caller's modifier is applied first, which lets a width or weight passed in
    // decide the button's size.
    Box(
        modifier.clip(RoundedCornerShape(16.dp)).background(Palette.accent)
            .clickable(onClick = onClick).padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/** 次按钮：浅底深字。 */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The modifier chain is the same as in PrimaryButton. Only the fill (Palette.field) and the
    // text colour (Palette.ink) differ, so a change to the shape or padding should be made in both
    // buttons.
    Box(
        modifier.clip(RoundedCornerShape(16.dp)).background(Palette.field)
            .clickable(onClick = onClick).padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/** 面板标题。 */
@Composable
fun SheetTitle(text: String) {
    // The 20dp horizontal padding matches the side inset that the sheets use for their other rows.
    Text(text, color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp))
}

/** 底部面板：可见时盖一层暗幕，点暗幕关闭，内容贴底。 */
@Composable
fun BottomSheetContainer(visible: Boolean, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The scrim and the panel sit in two separate AnimatedVisibility blocks, so the scrim fades
    // while the panel slides. The scrim is composed first and therefore lies underneath the panel.
    // Its clickable passes null as the indication, so a tap on the scrim calls onClose without
    // showing a ripple.
    AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
        Box(Modifier.fillMaxSize().background(Color(0x66000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClose))
    }
    // The lambda returns the panel's full height as the offset, so the panel starts, and ends,
    // exactly one panel height below its resting place.
    AnimatedVisibility(visible, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The panel gets its own empty, ripple-free click handler. Taps inside the panel are
            // handled there instead of reaching the scrim beneath it and closing the sheet.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color.White).clickable(remember { MutableInteractionSource() }, null) {}) { content() }
        }
    }
}
