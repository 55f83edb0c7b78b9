/*
 * Draws one frame of a potion-pouring animation in which the sword blade is dyed while a bottle
 * tilts, pours, and sets off a splash, ripples, rising bubbles and drifting dust. Every coordinate
 * is in design units and is multiplied by u. Every timing value comes from the progress p, so the
 * same p always produces the same frame. Layers are painted in order: sword, blade dye, bottle,
 * stream and splash crown, ripples, bubbles, then dust. Later layers cover earlier ones.
 */
package com.fenrivio.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no fields. drawPotion is a DrawScope extension, so it can only run inside a draw block
 * that supplies that receiver.
 */
class StageDrawer {

    // ── 药水：剑身被染色，药瓶倾倒 ──
    private fun DrawScope.drawPotion(p: Float, u: Float) {
        val dye = sub(p, 0.35f, 0.82f)
        val glow = sub(p, 0.7f, 0.95f)
        // The bob is a swing of at most 0.55 degrees, because rotate takes degrees.
        val bob = sin(9.4f * p) * 0.55f
        rotate(bob, Offset(u * 110f, 92f * u)) {
            drawSword(glow = glow * 0.55f, u = u)
        }
        // When dye is 0.5, the first factor peaks at 1.3. The second factor adds up to 0.22 late
        // in the animation, so the alphas below can pass 1, for example 0.7 × 1.3 × 1.22 ≈ 1.11,
        // and are clamped.
        val dyeEnv = (sin(dye * 3.1415927f) * 0.3f + 1f) *
            (sub(p, 0.86f, 0.9f) * 0.22f * (1f - sub(p, 0.94f, 1f)) + 1f)
        if (dye > 0.01f) {
            // The blade outline is used as a clip, so the gradient and stripes paint only inside
            // the sword.
            val blade = swordPath(110f, 8f, 88f, 5.4f)
            clipPath(blade) {
                // The gradient band is centred on y = 40 and reaches spread units above and below
                // it. With dye = 1 it spans y = −6 to 86 and x = 104 to 116.
                val spread = dye * 46f
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF9D7BFF).copy(alpha = (dyeEnv * 0.7f).coerceAtMost(1.0f)),
                            Color(0xFF7FE7C4).copy(alpha = (0.65f * dyeEnv).coerceAtMost(1.0f)),
                            Color(0xFFF5B942).copy(alpha = (0.6f * dyeEnv).coerceAtMost(1.0f))
                        ),
                        (40f - spread) * u,
                        (spread + 40f) * u
                    ),
                    Offset(104f * u, (40f - spread) * u),
                    Size(12f * u, 2 * spread * u)
                )
                // Two 1.4-unit stripes sit at x = 110 ± 2.6. They grow downward from y = 40 by up
                // to 40 units.
                for (dx in floatArrayOf(-2.6f, 2.6f)) {
                    drawRect(
                        Color(0xFF8FF0CE).copy(alpha = 0.6f),
                        Offset((dx + 110f - 0.7f) * u, u * 40f),
                        Size(1.4f * u, dye * 40f * u)
                    )
                }
            }
        }
        // The tilt is 0 before 0.1, eases up over 0.1–0.35, holds at 1 over 0.35–0.7, eases down
        // over 0.7–0.9, and returns to 0.
        val tiltAlpha = when {
            p < 0.1f -> 0.0f
            p < 0.35f -> easeInOut(sub(p, 0.1f, 0.35f))
            p < 0.7f -> 1.0f
            p < 0.9f -> 1.0f - easeInOut(sub(p, 0.7f, 0.9f))
            else -> 0.0f
        }
        // After 0.9, a single sine hump of up to 2.2 degrees wobbles the bottle as it settles.
        val shakeBob = if (p > 0.9f) sin(sub(p, 0.9f, 1.0f) * 3.1415927f) * 2.2f else 0.0f
        val transformPivot = Offset(u * 66f, u * 30f)
        rotate(-52f * tiltAlpha + shakeBob, transformPivot) {
            // The neck runs from x = 58 to 74 and down to y = 22. Three cubics form the rounded
            // body, whose bottom is near y = 61.
            val bottlePath = Path().apply {
                moveTo(u * 58f, u * 8f)
                lineTo(74f * u, 8f * u)
                lineTo(74f * u, 22f * u)
                cubicTo(u * 86f, u * 30f, u * 88f, u * 44f, u * 80f, u * 54f)
                cubicTo(u * 73f, u * 63f, u * 59f, u * 63f, u * 52f, u * 54f)
                cubicTo(u * 44f, u * 44f, u * 46f, u * 30f, u * 58f, u * 22f)
                close()
            }
            clipPath(bottlePath) {
                // 反向旋转，使瓶内液面保持水平
                rotate(tiltAlpha * 52f - shakeBob, Offset(u * 66f, u * 40f)) {
                    drawRect(
                        Brush.verticalGradient(listOf(Color(0xFF9D7BFF), Color(0xFF6C4BD8))),
                        Offset(u * 40f, (6f * tiltAlpha + 34f) * u),
                        Size(u * 52f, 34f * u)
                    )
                }
                // The highlight alpha goes from 0.2 up to 0.244 at p = 0.5.
                drawRect(
                    Color.White.copy(alpha = ((sin(p * 3.1415927f) * 0.22f + 1f) * 0.2f).coerceAtMost(1.0f)),
                    Offset(50f * u, 10f * u),
                    Size(6f * u, 44f * u)
                )
            }
            // The outline is drawn after the clip block, so its stroke is not cut by the bottle
            // path.
            drawPath(
                bottlePath,
                Color(0xFF9FC9E8).copy(alpha = 0.5f),
                style = Stroke(width = u * 1.8f)
            )
            // The cork is drawn inside the same rotation, so it tilts with the bottle.
            drawRoundRect(
                Color(0xFF8A5A33),
                Offset(57f * u, 2f * u),
                Size(18f * u, 7f * u),
                CornerRadius(2.5f * u, 2.5f * u)
            )
        }
        // 倒出的液流及落点水花
        if (tiltAlpha > 0.55f && p < 0.78f) {
            // This is 0 at tilt 0.55 and 1 at full tilt, and the 0.68–0.78 window then fades it
            // out. For example, tilt 0.775 gives 0.5.
            val streamA = (tiltAlpha - 0.55f) / 0.45f * (1f - sub(p, 0.68f, 0.78f))
            val wob = sin(40f * p) * 0.8f
            // The ribbon runs from the bottle lip near (88, 34) to a two-unit-wide end at (110,
            // 41). The end moves only 0.4 of the wobble, so the landing point stays steady.
            val stream = Path().apply {
                moveTo((88f + wob) * u, 34f * u)
                quadraticBezierTo(97f * u, 38f * u, (0.4f * wob + 109f) * u, 41f * u)
                lineTo((0.4f * wob + 111f) * u, 41f * u)
                quadraticBezierTo(99f * u, 39f * u, (90f + wob) * u, 35.5f * u)
                close()
            }
            drawPath(stream, Color(0xFF9D7BFF).copy(alpha = streamA * 0.85f))
            val crownLen = floatArrayOf(4.6f, 6.8f, 3.8f, 5.9f, 5.2f)
            val crownA = floatArrayOf(0.9f, 0.78f, 0.95f, 0.84f, 0.88f)
            val crownSt = floatArrayOf(1.28f, 1.2f, 1.39f, 1.37f, 1.33f)
            for (i in 0 until 5) {
                // The angles run from −150° to −30° in 30° steps. Negative y points up on screen,
                // so the sprays fan upward.
                val rad = (i * 30f - 150f) * 3.1415927f / 180f
                // The stretch factor peaks at streamA = 0.5. For example, spray 0 gives 4.6 × 0.5
                // × 1.28 ≈ 2.94.
                val len = crownLen[i] * streamA * ((crownSt[i] - 1f) * sin(streamA * 3.1415927f) + 1f)
                drawLine(
                    Color(0xFFB18CFF).copy(alpha = crownA[i] * streamA),
                    Offset(u * 110f, u * 41f),
                    Offset((cos(rad) * len + 110f) * u, (sin(rad) * len + 41f) * u),
                    u * 1.3f,
                    StrokeCap.Round
                )
            }
        }
        // 落点涟漪
        val ripA = sub(p, 0.32f, 0.45f) * (1f - sub(p, 0.75f, 0.9f))
        if (ripA > 0f) {
            val ripRate = floatArrayOf(1.6f, 1.42f, 1.24f)
            val ripPeak = floatArrayOf(0.55f, 0.45f, 0.38f)
            val ripOff = floatArrayOf(0f, 0.5f, 0.8f)
            val ripSize = floatArrayOf(1f, 1f, 1.3f)
            val ripEnv = floatArrayOf(0.1f, 0.08f, 0.06f)
            for (k in 0 until 3) {
                // Each ring wraps at its own rate and restarts small. For example, k = 1 at p =
                // 0.5 gives 1.21 % 1 = 0.21.
                val ph = (ripRate[k] * p + ripOff[k]) % 1f
                // Left + width/2 always equals 110 and top + height/2 equals 41, so every ring
                // stays centred on the stream's landing point while it widens.
                drawOval(
                    Color(0xFFB18CFF).copy(
                        alpha = ((1f - ph) * ripPeak[k] * ripA * (ripEnv[k] * sin(ph * 3.1415927f) + 1f))
                            .coerceIn(0f, 1f)
                    ),
                    Offset((107f - 9f * ph * ripSize[k]) * u, (39.8f - 3.6f * ph * ripSize[k]) * u),
                    Size((9f * ph * ripSize[k] + 3f) * 2 * u, (3.6f * ph * ripSize[k] + 1.2f) * 2 * u),
                    style = Stroke(width = u * 1.2f)
                )
            }
        }
        // This array has 6 entries and is indexed by i % 6. The other bubble arrays hold one value
        // for each of the 11 bubbles.
        val bubProgOffs = floatArrayOf(1.0f, 0.92f, 1.08f, 0.96f, 1.04f, 0.9f)
        val bubBs0 = floatArrayOf(0.85f, 0.74f, 0.86f, 0.8f, 0.76f, 0.82f, 0.78f, 0.74f, 0.85f, 0.85f, 0.82f)
        val bubBo1 = floatArrayOf(0.93f, 0.98f, 0.97f, 1.0f, 0.92f, 0.87f, 0.9f, 0.84f, 0.84f, 0.96f, 0.99f)
        val bubRw1 = floatArrayOf(1.13f, 1.19f, 1.16f, 1.1f, 1.21f, 1.12f, 1.18f, 1.22f, 1.15f, 1.11f, 1.2f)
        if (p > 0.3f) {
            repeat(11) { i ->
                val pr = ((p - 0.3f) * 1.35f * bubProgOffs[i % 6] + i * 0.083f) % 1.0f
                val xOff = 2.4f * sin((i % 4 * 0.9f + 8.2f) * pr + i * 1.7f)
                // i × 29 % 13 − 6 spreads the bases from −4.8 to 4.8 around x = 110. For example,
                // bubble 1 sits at 107.6 plus its sway.
                val drawX = (i * 29 % 13 - 6) * 0.8f + 110f + xOff
                // Bubbles rise from y = 84 at pr = 0 to y = 18 at pr = 1.
                val dY = 84f - pr * 66f
                // ── 漩涡扭转 + 破裂膨胀 ──
                val swirlAmt = if (pr >= 0.84f && pr <= 0.94f) {
                    val swt = (pr - 0.84f) / 0.10f
                    sin(swt * Math.PI.toFloat())
                } else 0f
                // The base radius is 1.1, 1.65 or 2.2 depending on i % 3. It grows from bubBs0
                // toward 1.32 as the bubble rises, and the swirl adds up to 5%.
                val dr = (1.1f + (i % 3) * 0.55f) * (bubBs0[i] * (1f - pr) + 1.32f * pr) * (1f + swirlAmt * 0.05f)
                // 淡出在 pr > 0.92
                val fadeAlpha = if (pr > 0.92f) {
                    // fe goes from 0 to 1 over pr 0.92–1, so each bubble's alpha falls linearly to
                    // 0 just before it wraps.
                    val fe = (pr - 0.92f) / 0.08f
                    (0.78f + (i % 4) * 0.05f) * (1f - fe)
                } else {
                    0.78f + (i % 4) * 0.05f
                }
                // 破裂闪光：pr 在 0.78~0.94 范围内
                val brFlash = if (pr >= 0.78f && pr <= 0.94f) {
                    val bf = (pr - 0.78f) / 0.16f
                    // For bubble 3, bubBo1 is 1.0, which gives a peak flash of 1 + 0.2 × 1.2 =
                    // 1.24.
                    1f + (bubBo1[i] - 0.80f) * 1.2f * sin(bf * Math.PI.toFloat())
                } else 1f
                // 增亮：swirlAmt > 0 时按 bubRw1 提高透明度
                val rwExtra = if (swirlAmt > 0f) 1f + (bubRw1[i] - 1.0f) * 0.8f * swirlAmt else 1f
                // Both clamps keep the flash and the brightening from pushing alpha above 1.
                val finalAlpha = ((fadeAlpha * brFlash).coerceAtMost(1.0f) * rwExtra).coerceAtMost(1.0f)
                // A half-alpha body is drawn first, then a 0.38-radius highlight offset up and to
                // the left.
                drawCircle(
                    Color(0xFFB18CFF).copy(alpha = finalAlpha * 0.5f),
                    dr * u, Offset(drawX * u, dY * u)
                )
                drawCircle(
                    Color.White.copy(alpha = finalAlpha),
                    dr * 0.38f * u,
                    Offset((drawX - dr * 0.3f) * u, (dY - dr * 0.3f) * u)
                )
            }
        }
        // 粉尘
        val dustProgOffs = floatArrayOf(1.02f, 1.18f, 0.94f, 1.12f, 1.06f)
        val dustRadius = floatArrayOf(1.05f, 1.35f, 1.15f, 1.28f, 1.0f)
        val dustAlphaBase = floatArrayOf(0.55f, 0.45f, 0.52f, 0.48f, 0.50f)
        val dustSizeStart = floatArrayOf(1.46f, 1.47f, 1.16f, 1.41f, 1.22f)
        val dustSizeEnd = floatArrayOf(0.8f, 0.97f, 0.81f, 0.90f, 0.96f)
        repeat(5) { i ->
            val dp = (1.1f * p * dustProgOffs[i] + i * 0.23f) % 1.0f
            // Dust drifts right from x = 84 to 136 and rises from y = 66 to 36, with ±5 and ±3
            // unit wobbles.
            val x = dp * 52f + 84f + sin(7f * dp + i) * 5f
            val y = 66f - dp * 30f + cos(5f * dp + i * 2f) * 3f
            val dMul = (dustSizeStart[i] * (1f - dp) + dustSizeEnd[i] * dp) / 1.15f
            // Alpha falls linearly with dp. After dp = 0.66, up to 45% more is removed.
            val a = (1f - dp) * dustAlphaBase[i] * (1f - ((dp - 0.66f) / 0.34f).coerceIn(0f, 1f) * 0.45f)
            drawCircle(
                Color(0xFF9D7BFF).copy(alpha = a),
                dustRadius[i] * dMul * u, Offset(x * u, y * u)
            )
        }
    }
}
