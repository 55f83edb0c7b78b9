/*
 * Shows a floating notification pill that slides and fades in while a NotifyData is supplied and
 * leaves when it turns null, so callers control it only by setting or clearing that value.
 * NotifyHost lays out a white rounded card with an icon, a bold title and an optional body.
 * NotifyIcon fills a circle with kind.bg and strokes a per-kind glyph in kind.ring.
 */
package com.fenrivio.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivio.app.ui.Palette
import com.fenrivio.app.ui.timeFontFamily

/** 轻量通知胶囊：按类型绘制的圆形图标、标题与可选副标题。 */
@Composable
private fun NotifyIcon(kind: NotifyKind, modifier: Modifier = Modifier) {
    Box(modifier = modifier.size(38.dp).clip(CircleShape).background(kind.bg), contentAlignment = Alignment.Center) {
        // The 22dp glyph canvas sits centred in the 38dp circle, leaving 8dp on each side.
        androidx.compose.foundation.Canvas(modifier = Modifier.size(22.dp)) {
            // 图标坐标基于 24×24 视图框，按实际宽度缩放
            val s = size.width / 24f
            // The stroke width scales with s. For example, a 44px canvas gives s ≈ 1.83 and a
            // stroke of about 4px.
            val stroke = androidx.compose.ui.graphics.drawscope.Stroke(
                width = 2.2f * s,
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
                join = androidx.compose.ui.graphics.StrokeJoin.Round,
            )
            // Builds an open polyline: the first point is a moveTo, every later point is a lineTo,
            // and all coordinates are multiplied by s.
            fun buildPath(vararg pts: Pair<Float, Float>): androidx.compose.ui.graphics.Path {
                val p = androidx.compose.ui.graphics.Path()
                pts.forEachIndexed { i, (x, y) ->
                    if (i == 0) p.moveTo(x * s, y * s) else p.lineTo(x * s, y * s)
                }
                return p
            }
            when (kind) {
                // A three-point tick.
                NotifyKind.SUCCESS, NotifyKind.SOFT ->
                    drawPath(buildPath(4f to 12.5f, 9f to 17.5f, 20f to 6.5f), color = kind.ring, style = stroke)
                // An exclamation mark: a stem from y 5 to 13, plus a 0.4-unit segment that round
                // caps turn into a dot.
                NotifyKind.CAUTION, NotifyKind.WARNING, NotifyKind.DANGER -> {
                    drawPath(buildPath(12f to 5f, 12f to 13f), color = kind.ring, style = stroke)
                    drawPath(buildPath(12f to 16.8f, 12f to 17.2f), color = kind.ring, style = stroke)
                }
                // Two diagonals that cross at the centre (12, 12) to form an X.
                NotifyKind.ERROR -> {
                    drawPath(buildPath(6f to 6f, 18f to 18f), color = kind.ring, style = stroke)
                    drawPath(buildPath(18f to 6f, 6f to 18f), color = kind.ring, style = stroke)
                }
                // An info mark: the dot is on top at 6.6 to 7, and the stem runs from 11 to 17.
                NotifyKind.NEUTRAL -> {
                    drawPath(buildPath(12f to 11f, 12f to 17f), color = kind.ring, style = stroke)
                    drawPath(buildPath(12f to 6.6f, 12f to 7f), color = kind.ring, style = stroke)
                }
            }
        }
    }
}

@Composable
fun NotifyHost(data: NotifyData?, modifier: Modifier = Modifier) {
    // Enter starts half the pill's height lower and exit ends a third lower. A 60px pill enters
    // from 30px below.
    AnimatedVisibility(
        visible = data != null,
        modifier = modifier,
        enter = slideInVertically { it / 2 } + fadeIn(),
        exit = slideOutVertically { it / 3 } + fadeOut(),
    ) {
        // Once data is null, this block returns early, so the exit animation draws nothing from
        // the previous message.
        val d = data ?: return@AnimatedVisibility
        // The shadow comes before the clip and uses clip = false so it isn't cut off. The outer
        // padding keeps a 20dp margin, and the inner padding insets the content inside the
        // background.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp)
                .shadow(14.dp, RoundedCornerShape(24.dp), clip = false)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xF7FFFFFF))  // rgba(255,255,255,.97)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NotifyIcon(d.kind)
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column whatever width the icon and spacer leave.
            Column(modifier = Modifier.weight(1f)) {
                Text(d.title, color = Palette.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Bold, fontFamily = timeFontFamily)
                // A null or empty body drops the second line entirely.
                if (!d.body.isNullOrEmpty()) {
                    Text(d.body, color = Color(0x8C2F3532), fontSize = 13.5.sp, lineHeight = 19.sp)
                }
            }
        }
    }
}
