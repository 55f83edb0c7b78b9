/*
 * Plays a four-second enchant-success stage animation. StageOverlay and StageGlowFx each run their
 * own linear progress p from 0 to 1, which restarts whenever seq changes, and every timed value
 * comes from p. StageOverlay zooms the scene canvas about a pivot that the scene provides, using
 * camScale. It hands drawing to StageDrawer.drawScene in a 220-unit-wide space and fades the
 * caption in and out with sub. StageGlowFx paints a radial halo whose opacity and size follow
 * their own curve of p.
 */
package com.fenrivio.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivio.app.ui.Palette

/** 各工艺对应的副标题文案。 */
val CRAFT_SUB = mapOf(
    "wipe"    to "拭剑·布过之处，刃光初现",
    "forge"   to "锻剑·千锤百炼，终成一刃",
    "sharpen" to "磨剑·石上十年，锋芒自生",
    "potion"  to "涂药·药液浸刃，色变三重",
    "runes"   to "符文·六芒既成，星尘汇聚",
    "stick"   to "擦棒·布行棒身，热痕初生",
    "twirl"   to "旋棒·双手对搓，棒身生光",
    "saw"     to "拉锯·往复之间，火花四溅",
)

/**
 * Maps p to its place inside the window [a, b], clamped to 0..1. For example, sub(0.685, 0.66,
 * 0.71) = 0.025 / 0.05 = 0.5; any p before a gives 0 and any p after b gives 1.
 */
fun sub(p: Float, a: Float, b: Float) = ((p - a) / (b - a)).coerceIn(0f, 1f)
fun easeOut(t: Float) = 1f - (1f - t) * (1f - t) * (1f - t)
/**
 * Quadratic ease-in-out, symmetric about 0.5: easeInOut(0.25) = 0.125 and easeInOut(0.75) = 1 -
 * 0.25 / 2 = 0.875, with both halves meeting at 0.5.
 */
fun easeInOut(t: Float) = if (t < 0.5f) 2f * t * t else 1f - (-2f * t + 2f).let { it * it } / 2f

/**
 * 相机缩放关键帧：0.63–0.71 间缓动推到 [mag]，之后微推，收尾回落到 1。
 */
fun camScale(p: Float, mag: Float): Float = when {
    // Each segment starts where the previous one ends: 1.15 at 0.52, 1.19 at 0.63, mag at 0.71,
    // 1.015·mag at 0.80, 1.02·mag at 0.87, 1.03 at 0.96 and 1 at p = 1, so the zoom never jumps.
    // With mag = 1.5, p = 0.67 gives 1.19 + 0.31 × 0.5 = 1.345.
    p < 0.52f -> 1f + (p / 0.52f) * 0.15f
    p < 0.63f -> 1.15f + ((p - 0.52f) / 0.11f) * 0.04f
    p < 0.71f -> 1.19f + (mag - 1.19f) * easeInOut((p - 0.63f) / 0.08f)
    p < 0.80f -> mag + 0.015f * mag * ((p - 0.71f) / 0.09f)
    p < 0.87f -> 1.015f * mag + 0.005f * mag * ((p - 0.80f) / 0.07f)
    p < 0.96f -> 1.02f * mag + (1.03f - 1.02f * mag) * ((p - 0.87f) / 0.09f)
    else      -> 1.03f - ((p - 0.96f) / 0.04f) * 0.03f
}

// ──────────────────────── 剑精灵 ────────────────────
val BladeSilver = listOf(Color(0xFFF2FFF8), Color(0xFFB9EFD6), Color(0xFF6FD3AC), Color(0xFF9FE8C8))
val Gold = Color(0xFFF5B942)
val GoldDeep = Color(0xFFE8A33C)
val GoldLight = Color(0xFFFFD968)

/**
 * Five-point blade outline: the tip at (cx, topY), shoulders 16% of the way down at 0.92 of the
 * half width, and a flat base of full width at botY. Points are used as given, with no unit
 * scaling.
 */
fun DrawScope.swordPath(cx: Float, topY: Float, botY: Float, halfW: Float): Path = Path().apply {
    moveTo(cx, topY)
    lineTo(cx + halfW * 0.92f, topY + (botY - topY) * 0.16f)
    lineTo(cx + halfW, botY)
    lineTo(cx - halfW, botY)
    lineTo(cx - halfW * 0.92f, topY + (botY - topY) * 0.16f)
    close()
}

/** 画一把精灵剑。glow/heat 大于 0.01 时被点亮。 */
internal fun DrawScope.drawSword(
    cx: Float = 110f, tipY: Float = 8f, guardY: Float = 88f,
    glow: Float = 0f, heat: Float = 0f, u: Float,
) {
    val halfW = 5.4f
    val body = swordPath(cx * u, tipY * u, guardY * u, halfW * u)
    // The halo path is the outline grown 3 above the tip, 2 below the base and 3.5 on each side.
    // It turns orange when heat exceeds glow, and its alpha follows the larger of the two.
    if (glow > 0.01f || heat > 0.01f) {
        val c = if (heat > glow) Color(0xFFFF8A3C) else GoldLight
        drawPath(swordPath(cx * u, (tipY - 3f) * u, (guardY + 2f) * u, (halfW + 3.5f) * u), color = c.copy(alpha = 0.28f * maxOf(glow, heat)))
    }
    drawPath(body, brush = Brush.verticalGradient(BladeSilver, startY = tipY * u, endY = guardY * u))
    // 血槽高光
    drawLine(Color.White.copy(alpha = 0.75f), start = Offset(cx * u, (tipY + 6f) * u), end = Offset(cx * u, (guardY - 4f) * u), strokeWidth = 1.1f * u, cap = StrokeCap.Round)
    // 加热
    if (heat > 0.01f) clipPath(body) {
        // The heat tint fills the blade rectangle, but its gradient runs from pale yellow 34 units
        // above the guard to orange at the guard, so the lower blade reads hottest. clipPath keeps
        // it inside the outline.
        drawRect(Brush.verticalGradient(listOf(Color(0xFFFFF3C4).copy(alpha = heat), Color(0xFFFF8A3C).copy(alpha = heat * 0.9f)), startY = (guardY - 34f) * u, endY = guardY * u), topLeft = Offset((cx - halfW) * u, tipY * u), size = Size(halfW * 2 * u, (guardY - tipY) * u))
    }
    // 发光着色
    if (glow > 0.01f) clipPath(body) {
        drawRect(GoldLight.copy(alpha = 0.55f * glow), topLeft = Offset((cx - halfW) * u, tipY * u), size = Size(halfW * 2 * u, (guardY - tipY) * u))
    }
    // Guard, grip and pommel stack downward. The guard is 5.4 tall at guardY, and the grip runs 11
    // units from guardY + 5.4. The pommel is centred at guardY + 19.4, so its 3.4 radius overlaps
    // the grip end at guardY + 16.4.
    drawRoundRect(GoldDeep, topLeft = Offset((cx - 13f) * u, guardY * u), size = Size(26f * u, 5.4f * u), cornerRadius = CornerRadius(2.7f * u, 2.7f * u))
    drawRoundRect(Color(0xFF8A5A33), topLeft = Offset((cx - 3.2f) * u, (guardY + 5.4f) * u), size = Size(6.4f * u, 11f * u), cornerRadius = CornerRadius(3f * u, 3f * u))
    drawCircle(Gold, radius = 3.4f * u, center = Offset(cx * u, (guardY + 19.4f) * u))
}

/**
 * Gives a position under constant acceleration, with g multiplying t² directly. For example,
 * origin 0, velocity (10, -20), gravity 5 and t = 2 give (20, -20).
 */
fun particlePos(ox: Float, oy: Float, velX: Float, velY: Float, gravity: Float, t: Float) =
    Offset(ox + velX * t, oy + velY * t + gravity * t * t)

// ──────────────────────── 开场动画（4s）────────────────────────

/**
 * 舞台：圆角浅色卡片，[seq] 变化时重播一轮 4 秒动画。
 *   [reducedMotion]    为 true 时不播放，直接停在 p = 0.85 的静帧
 *   [subcaption]       可选副标题；null 不显示
 */
@Composable
fun StageOverlay(
    scene: Scene,
    seq: Long,
    reducedMotion: Boolean,
    subcaption: String? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on seq, so a new seq gets a fresh Animatable at 0, and the effect below restarts with
    // it.
    val prog = remember(seq) { Animatable(0f) }
    LaunchedEffect(seq) {
        // Reduced motion jumps straight to 0.85. There labelA is already 1 and fade is fixed at 1,
        // so the caption shows in full.
        if (reducedMotion) prog.snapTo(0.85f)
        else { prog.snapTo(0f); prog.animateTo(1f, tween(4000, easing = LinearEasing)) }
    }
    val p = prog.value
    // The caption fades in over 0.66–0.71, as the camera reaches mag, and fades out over the last
    // 6% of the run.
    val labelA = sub(p, 0.66f, 0.71f)
    val fade = if (reducedMotion) 1f else 1f - sub(p, 0.94f, 1.00f)

    Box(
        modifier = modifier
            .shadow(16.dp, RoundedCornerShape(22.dp), clip = false)
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xF2FFFFFF))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(Modifier.size(250.dp, 136.dp)) {
                // u converts the 220-unit-wide design space to pixels, so the drawing scales with
                // the canvas width.
                val u = size.width / 220f
                if (reducedMotion) {
                    StageDrawer.drawScene(this, scene, p, u)
                } else {
                    val s = camScale(p, scene.camMag)
                    val px = scene.camOX * size.width
                    val py = scene.camOY * size.height
                    // Translating to the pivot, scaling, then translating back zooms about (camOX,
                    // camOY), given as fractions of the canvas, instead of about the top-left
                    // corner. save/restore keep the transform from reaching later drawing.
                    drawContext.canvas.save()
                    drawContext.canvas.translate(px, py); drawContext.canvas.scale(s, s); drawContext.canvas.translate(-px, -py)
                    StageDrawer.drawScene(this, scene, p, u)
                    drawContext.canvas.restore()
                }
            }
            Spacer(Modifier.height(2.dp))
            // The bottom padding sits on the subcaption when there is one and on this title
            // otherwise, so the card keeps one 2dp bottom gap.
            Text(
                text = "附魔成功",
                color = Palette.accentText.copy(alpha = labelA * fade),
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
                style = TextStyle(shadow = Shadow(Color(0xE6F4FFF9), blurRadius = 7f)),
                modifier = Modifier.padding(bottom = if (subcaption != null) 0.dp else 2.dp),
            )
            if (subcaption != null) {
                Text(
                    text = subcaption,
                    color = Color(0xFF5A8A76).copy(alpha = labelA * fade),
                    fontSize = 12.5.sp,
                    style = TextStyle(shadow = Shadow(Color(0xF2F4FFF9), blurRadius = 6f)),
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
    }
}

/** 只画场景静帧（p = 0.8），不带舞台和标题。 */
@Composable
fun SceneCanvas(scene: Scene, modifier: Modifier = Modifier) {
    // Draws a fixed frame at p = 0.8, with u again computed as width / 220.
    Canvas(modifier) { StageDrawer.drawScene(this, scene, 0.8f, size.width / 220f) }
}

/**
 * 舞台背后的径向光晕：单个圆形 radialGradient，透明度和尺寸随 [seq] 触发的 4 秒进度变化。
 * 颜色取自异象的 glow 字段；reducedMotion 时不绘制。
 */
@Composable
fun StageGlowFx(scene: Scene, seq: Long, reducedMotion: Boolean, modifier: Modifier = Modifier) {
    // Under reduced motion nothing is composed, so no animation starts.
    if (reducedMotion) return
    val prog = remember(seq) { Animatable(0f) }
    LaunchedEffect(seq) { prog.snapTo(0f); prog.animateTo(1f, tween(4000, easing = LinearEasing)) }
    val p = prog.value
    // Opacity curve: rises to 0.5 by p = 0.30 and 0.85 by 0.70, peaks at 1 at 0.84, then falls
    // linearly to 0 at p = 1. For example, p = 0.92 gives 1 - 0.08 / 0.16 = 0.5.
    val env = if (p < 0.30f) (p / 0.30f) * 0.50f
              else if (p < 0.70f) 0.50f + ((p - 0.30f) / 0.40f) * 0.35f
              else if (p < 0.84f) 0.85f + ((p - 0.70f) / 0.14f) * 0.15f
              else 1f - ((p - 0.84f) / 0.16f)
    val a = env.coerceIn(0f, 1f)
    // The scale grows quickly at first, from 0.22 at p = 0 to 1.10 at p = 1. For example, p = 0.5
    // gives 0.875 × 0.88 + 0.22 = 0.99.
    val r = easeOut(p) * 0.88f + 0.22f          // 光团随进度放大
    Box(modifier, contentAlignment = Alignment.Center) {
        // scale comes before background, so the gradient circle itself shrinks or grows within the
        // 360dp box. The colour stops run from scene.glow through a fixed mint to transparent at
        // the rim.
        Box(Modifier.size(360.dp).scale(r).background(
            Brush.radialGradient(
                listOf(
                    scene.glow.copy(alpha = 0.50f * a),
                    Color(0xFF8CE6C3).copy(alpha = 0.26f * a),
                    Color.Transparent,
                ),
            ),
            shape = CircleShape,
        ))
    }
}
