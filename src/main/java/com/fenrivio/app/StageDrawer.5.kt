/*
 * Draws one frame of a rune-circle animation onto a Compose DrawScope, where p is the animation
 * progress and u turns world units into pixels. drawRunes paints in a fixed order, so later layers
 * cover earlier ones: ground glow, two counter-rotating rings, the hexagram with vertex sparks,
 * the sword, rune glyphs, converging and rising motes, and then pulse, landing, beam, tip-star and
 * sleeve effects. Each layer is timed by windows of p passed to sub, and many multiply a rising
 * window by one minus a later window so the effect appears and then fades. The class holds no
 * fields, so nothing carries over between frames.
 */
package com.fenrivio.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal class StageDrawer {

    /**
     * u multiplies every position, radius, stroke width and dash length, so the whole drawing
     * scales uniformly with it.
     */
    private fun DrawScope.drawRunes(p: Float, u: Float) {
        val cx = 110f                // 环阵/六芒星 中心（世界坐标）
        val cy = 57f

        val lightUp = sub(p, 0.08f, 0.55f)   // 环阵展开 + 符文逐一点亮
        val glow = sub(p, 0.55f, 0.95f)      // 剑身光芒

        // 地面光晕的缓慢脉动
        val breathe = 0.5f + 0.5f * sin(6.283f * p - 1.2f)

        // The ellipse's width grows by up to 3% with breathe, and its left edge moves out by half
        // that growth, so it stays centred on x 110; alpha ranges from 0.084 to 0.144.
        drawOval(
            color = Color(0xFFBE781E).copy(alpha = 0.12f * (0.7f + 0.5f * breathe)),
            topLeft = Offset((cx - 38f * (1f + 0.03f * breathe)) * u, 105f * u),
            size = Size(76f * (1f + 0.03f * breathe) * u, 8f * u),
        )
        // Both angles scale the same eased window, so the two rings turn together in opposite
        // directions at a fixed 120:90 ratio.
        val outerA = easeInOut(sub(p, 0.10f, 0.85f)) * 120f   // 外圈 +120°
        val innerA = -easeInOut(sub(p, 0.10f, 0.85f)) * 90f    // 内圈 -90°
        // 各圈亮度随点亮进度起伏的包络
        val rimEnv = sin(lightUp * PI.toFloat()) * 0.14f + 1f
        // Each envelope is 1 plus a small sine of lightUp with its own phase, so rim, ticks and
        // inner ring swell at slightly different moments. The results can exceed 1, which is why
        // the alphas below are clamped.
        val tickEnv = sin(lightUp * PI.toFloat() * 0.92f + 0.2f) * 0.12f + 1f
        val inEnv = sin(lightUp * PI.toFloat() * 0.85f + 0.4f) * 0.1f + 1f

        // 外圈：虚线环 + 实线环 + 24 个刻度与光点，整体旋转
        withTransform({ rotate(outerA, pivot = Offset(cx * u, cy * u)) }) {
            drawCircle(Color(0xFFF0B95A).copy(alpha = 0.5f + 0.5f * lightUp), 50f * u, Offset(cx * u, cy * u), style = Stroke(width = 1.4f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * u, 5f * u))))
            drawCircle(goldDeep.copy(alpha = ((0.35f + 0.65f * lightUp) * rimEnv).coerceIn(0f, 1f)), 44f * u, Offset(cx * u, cy * u), style = Stroke(width = 2.6f * u))
            // 24 ticks at 15° steps cover the full circle. Each tick runs radially from 39.4 to
            // 42.6, just inside the solid ring at 44, and its dot sits at radius 38.2, 0.13 rad
            // further round.
            for (i in 0 until 24) {
                val a = i * 15.0 * PI / 180.0
                val t = 0.5f + 0.5f * lightUp
                drawLine(goldDeep.copy(alpha = (t * tickEnv).coerceIn(0f, 1f)), Offset((cx + cos(a) * 39.4f).toFloat() * u, (cy + sin(a) * 39.4f).toFloat() * u), Offset((cx + cos(a) * 42.6f).toFloat() * u, (cy + sin(a) * 42.6f).toFloat() * u), strokeWidth = 1.6f * u)
                val a2 = a + 0.13
                drawCircle(gold.copy(alpha = 0.7f), 0.9f * u, Offset((cx + cos(a2) * 38.2f).toFloat() * u, (cy + sin(a2) * 38.2f).toFloat() * u))
            }
        }
        // 内圈：实线环 + 虚线环，反向旋转
        withTransform({ rotate(innerA, pivot = Offset(cx * u, cy * u)) }) {
            drawCircle(gold.copy(alpha = ((0.4f + 0.6f * lightUp) * inEnv).coerceIn(0f, 1f)), 34.6f * u, Offset(cx * u, cy * u), style = Stroke(width = 1.8f * u))
            drawCircle(Color(0xFFEDA33C).copy(alpha = 0.8f), 28.6f * u, Offset(cx * u, cy * u), style = Stroke(width = 1.0f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * u, 5f * u))))
        }

        // ── 六芒星 + 星位 点亮 ──
        val hubA = 0.35f + 0.65f * lightUp
        // Two triangles make the hexagram, with apexes at y 25 and y 89. Every vertex lies about
        // 32 units from (110,57); for example, (137.7,73) is 27.7 across and 16 down. vPos below
        // repeats these six points in the same order.
        val hex = Path().apply {
            moveTo(cx * u, 25f * u); lineTo(137.7f * u, 73f * u); lineTo(82.3f * u, 73f * u); close()
            moveTo(cx * u, 89f * u); lineTo(82.3f * u, 41f * u); lineTo(137.7f * u, 41f * u); close()
        }
        drawPath(hex, Color(0xFFEDA33C).copy(alpha = hubA), style = Stroke(width = 1.1f * u))

        // 六个顶点：依次鼓起的光点 + 白色高光（点亮时与结尾回响时各一次）
        val vertexDelay = listOf(0f, 0.1125f, 0.225f, 0.169f, 0.281f, 0.056f)
        val vertexWidth = listOf(0.172f, 0.182f, 0.190f, 0.175f, 0.186f, 0.179f)
        val vertexBounce = listOf(1.42f, 1.58f, 1.72f, 1.50f, 1.66f, 1.46f)
        val vertexVisBump = listOf(1.18f, 1.10f, 1.08f, 1.05f, 1.15f, 1.13f)
        val vPos = listOf(110f to 25f, 137.7f to 73f, 82.3f to 73f, 110f to 89f, 82.3f to 41f, 137.7f to 41f)
        vPos.forEachIndexed { i, (x, y) ->
            val d = vertexDelay[i]
            // s is a bump that starts at the vertex's delay and falls over the following 0.22.
            // From the delays, the vertices light in index order 0, 5, 1, 3, 2, 4.
            val s = sub(p, d, d + vertexWidth[i]) * (1f - sub(p, d + vertexWidth[i], d + vertexWidth[i] + 0.22f))
            // The phase offset of 1.05 rad per vertex keeps the dots twinkling out of step; pulse
            // is clamped to 0.3..1.15 before it scales hubA.
            val pulse = 0.55f + 0.45f * s + 0.12f * sin(6.283f * p + i * 1.05f)
            drawCircle(gold.copy(alpha = hubA * pulse.coerceIn(0.3f, 1.15f)), 1.9f * (1f + 0.3f * s) * u, Offset(x * u, y * u))
            // vEcho is a triangle peaking at p = 0.82 + 0.3·d and reaching zero 0.045 to either
            // side. For vertex 1 (d 0.1125), it peaks near p 0.854, so the echoes ripple in the
            // same order as the lighting.
            val vEcho = max(1f - min(1f, abs(p - (0.82f + d * 0.3f)) / 0.045f), 0f)
            // The white highlight takes the larger of the lighting term and the echo term, and is
            // skipped when both drivers are below 0.02.
            if (s > 0.02f || vEcho > 0.02f) drawCircle(Color.White.copy(alpha = max((vertexBounce[i] - 1f) * s * 0.85f, (vertexVisBump[i] - 1f) * vEcho * 2.2f).coerceIn(0f, 1f)), 1.1f * u, Offset(x * u, y * u))
        }

        // Drawn after the rings and hexagram but before the runes and motes, so those later layers
        // paint over it.
        drawSword(glow = glow, u = u)

        // ── 符文字形：沿内圈分布、随内圈旋转，依次点亮 ──
        val runeW = listOf(0.151f, 0.145f, 0.145f, 0.144f, 0.15f, 0.146f, 0.157f, 0.154f)
        val runeRb = listOf(1.49f, 1.34f, 1.45f, 1.51f, 1.54f, 1.59f, 1.33f, 1.4f)
        val runeRt = listOf(0.44f, 0.43f, 0.43f, 0.47f, 0.5f, 0.5f, 0.48f, 0.48f)
        for (j in 0 until 8) {
            // Runes sit on the inner ring's radius of 34.6 and add innerA in radians, so they
            // follow the inner ring's rotation without being inside its withTransform.
            val a = j * 45.0 * PI / 180.0 + rotInRad(innerA)
            val x = cx + cos(a).toFloat() * 34.6f
            val y = sin(a).toFloat() * 34.6f + cy
            // Rune j's window starts at 0.15 + 0.055·j, so rune 7 starts at 0.535. A rune whose
            // window has not opened is skipped before its tail and echo terms are computed.
            val runeP = sub(p, j * 0.055f + 0.15f, j * 0.055f + 0.15f + runeW[j])
            if (runeP <= 0f) continue
            // Odd runes use the square root, which brightens them sooner: at runeP 0.25, an odd
            // rune gets 0.5 and an even one 0.25.
            val runeA = if (j % 2 == 1) sqrt(runeP) else runeP
            val peakGain = (runeRb[j] - 1f) * 0.55f * sin(min(runeP, 1f) * PI.toFloat() * 0.5f) + 1f
            // tailB and echoB are two late flashes staggered by 0.006 and 0.007 per rune. They are
            // added on top of the main ramp, and the sum is clamped to 1.
            val tailB = sub(p, j * 0.006f + 0.8f, j * 0.006f + 0.85f) * (1f - sub(p, j * 0.006f + 0.85f, j * 0.006f + 0.93f))
            val echoB = sub(p, j * 0.007f + 0.855f, j * 0.007f + 0.885f) * (1f - sub(p, j * 0.007f + 0.885f, j * 0.007f + 0.945f))
            drawRuneGlyph(
                j, x * u, y * u, u * 0.82f,
                gold.copy(alpha = (runeA * peakGain + runeRt[j] * tailB * 0.4f + (if (j % 2 == 1) 0.82f else 0.85f) * echoB * 0.45f).coerceIn(0f, 1f)),
            )
        }

        // ── 16 个光尘：从外圈向中心汇聚 ──
        val moteStart = listOf(0.172f, 0.182f, 0.192f, 0.203f, 0.213f, 0.223f, 0.233f, 0.244f, 0.266f, 0.276f, 0.287f, 0.297f, 0.307f, 0.318f, 0.328f, 0.338f)
        val moteEnd = listOf(0.854f, 0.836f, 0.846f, 0.887f, 0.879f, 0.871f, 0.907f, 0.959f, 0.962f, 0.925f, 0.981f, 1.007f, 0.947f, 0.97f, 0.973f, 0.999f)
        val moteR = listOf(2.27f, 2.41f, 1.63f, 1.81f, 2.28f, 1.9f, 2.39f, 1.57f, 2.56f, 2.59f, 1.57f, 1.92f, 2.63f, 2.65f, 1.7f, 2.42f)
        val moteMo = listOf(0.96f, 0.94f, 0.99f, 0.92f, 0.83f, 0.98f, 0.94f, 0.88f, 0.92f, 0.94f, 0.85f, 0.99f, 0.94f, 0.93f, 0.95f, 0.92f)
        val moteMw = listOf(1.18f, 1.18f, 1.12f, 1.07f, 1.2f, 1.14f, 1.07f, 1.12f, 1.15f, 1.16f, 1.19f, 1.07f, 1.1f, 1.09f, 1.11f, 1.18f)
        val moteMf = listOf(0.84f, 0.83f, 0.77f, 0.7f, 0.77f, 0.72f, 0.62f, 0.61f, 0.6f, 0.71f, 0.63f, 0.85f, 0.78f, 0.8f, 0.73f, 0.58f)
        // Nothing is drawn before p 0.12, and the earliest mote window opens at 0.172.
        if (p > 0.12f) {
            for (j in 0 until 16) {
                // Motes 0–7 start at 45° steps offset by 0.4 rad on radius 46, and motes 8–15
                // repeat those angles shifted a further 0.22 rad; mote 9, for example, starts at
                // π/4 + 0.62 ≈ 1.405 rad.
                val startA = j % 8 / 8.0 * 2 * PI + 0.4 + (if (j >= 8) 0.22 else 0.0)
                val bx = cx + cos(startA).toFloat() * 46f
                val by = sin(startA).toFloat() * 46f + cy
                val t = sub(p, moteStart[j], moteEnd[j])
                // The second branch of et starts at 0.62 and reaches 1 at t 1. At t 0.775 it gives
                // 0.62 + 0.38·0.25 = 0.715, so the final stretch speeds up quadratically.
                if (t <= 0f) continue
                // 前段缓入缓出，后段加速冲向中心
                val et = if (t < 0.55f) easeInOut(t / 0.55f) * 0.62f
                else (t - 0.55f) / 0.45f * 0.38f * ((t - 0.55f) / 0.45f) + 0.62f
                // mfDip is a triangle centred on et 0.3 with half-width 0.16. At its peak mfA
                // falls to moteMf (0.58 for mote 15), and mfA is 1 outside et 0.14..0.46.
                val mfDip = (1f - abs(et - 0.3f) / 0.16f).coerceIn(0f, 1f)
                val mfA = 1f - (1f - moteMf[j]) * mfDip
                // Motes converge on (110,52), the same point as the landing glow and ring, not on
                // the ring centre (110,57).
                val x = bx + (110f - bx) * et
                val y = by + (52f - by) * et
                // mwTri brightens a mote by up to moteMw − 1 around et 0.55. The base alpha grows
                // from 0.35 to 0.95 with et before moteMo and mfA scale it.
                val mwTri = (1f - abs(et - 0.55f) / 0.18f).coerceIn(0f, 1f)
                drawCircle(
                    goldLight.copy(alpha = (((moteMw[j] - 1f) * mwTri + 1f) * ((et * 0.6f + 0.35f) * moteMo[j] * mfA)).coerceIn(0f, 1f)),
                    moteR[j] * u, Offset(x * u, y * u),
                )
            }
        }

        // ── 4 个从外圈上升的光点 ──
        val rRise = listOf(8f, 11f, 9.5f, 12f)
        val rMo = listOf(0.85f, 0.95f, 0.9f, 1.0f)
        val rMoteW = listOf(0.426f, 0.448f, 0.437f, 0.459f)
        val rRs = listOf(1.12f, 1.24f, 1.18f, 1.3f)
        val rRw = listOf(1.4f, 1.34f, 1.32f, 1.37f)
        for (j in 0 until 4) {
            val mt = sub(p, j * 0.04f + 0.55f, j * 0.04f + 0.55f + rMoteW[j])
            // Rising motes draw only strictly inside their window, so each vanishes at mt 1 rather
            // than lingering.
            if (mt <= 0f || mt >= 1f) continue
            val ma = j * 1.9f + 0.5f
            // The radius peaks mid-window: for mote 3 at mt 0.5, it is (1.3·0.22 + 0.88)·1.3 ≈
            // 1.52 units. The x position wobbles ±2 units, and y climbs by rRise.
            drawCircle(
                gold.copy(alpha = ((1f - mt) * 0.75f * rMo[j] * ((rRw[j] - 1f) * (1f - abs(mt - 0.55f) / 0.2f).coerceIn(0f, 1f) + 1f)).coerceIn(0f, 1f)),
                (rRs[j] * 0.22f * sin(mt * PI.toFloat()) + 0.88f) * 1.3f * u,
                Offset((cx + cos(ma) * 40f + sin(5f * mt + j) * 2f) * u, (sin(ma) * 40f + cy - rRise[j] * mt) * u),
            )
        }

        // ── 向外扩散的光环 ──
        val pulseP = sub(p, 0.55f, 0.9f)
        // The ring expands from radius 30 to 57.5 (0.6 to 1.15 times 50) while its alpha falls
        // from 0.8 to 0.
        if (pulseP > 0f && pulseP < 1f) {
            drawCircle(goldLight.copy(alpha = (1f - pulseP) * 0.8f), (pulseP * 0.55f + 0.6f) * 50f * u, Offset(cx * u, cy * u), style = Stroke(width = 2f * u))
        }

        // ── 落点光晕 + 落点光环 ──
        val landP = sub(p, 0.72f, 0.8f) * (1f - sub(p, 0.86f, 0.97f))
        // Below an alpha of 0.01 the radial gradient is not built at all.
        if (landP > 0.01f) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(goldLight.copy(alpha = landP), Color.Transparent),
                    center = Offset(110f * u, 52f * u), radius = 12f * u,
                ),
                radius = 12f * u, center = Offset(110f * u, 52f * u),
            )
        }
        val landRing = sub(p, 0.71f, 0.9f)
        if (landRing in 0.01f..0.99f) {
            // The radius grows from 3 to 14.4 as landRing goes from 0 to 1, while alpha fades to
            // 0.
            drawCircle(gold.copy(alpha = (1f - landRing) * 0.8f), (11.4f * landRing + 3f) * u, Offset(110f * u, 52f * u), style = Stroke(width = 1.6f * u))
        }

        // ── 光柱汇入（p 0.52→0.62 出现；p 0.90→0.97 淡出）──
        val beamA = sub(p, 0.52f, 0.62f) * (1f - sub(p, 0.90f, 0.97f))
        // The 3.2-wide rectangle spans x 108.4..111.6, centred on 110, and runs from y 12 down to
        // 54, just above the landing point.
        if (beamA > 0.01f) drawRect(
            brush = Brush.verticalGradient(
                listOf(goldLight.copy(alpha = beamA * 0.9f), gold.copy(alpha = beamA * 0.25f)),
                startY = 12f * u, endY = 54f * u,
            ),
            topLeft = Offset(108.4f * u, 12f * u), size = Size(3.2f * u, 42f * u),
        )

        // ── 剑尖星芒（p 0.85→0.93 出现，0.97 后淡出）──
        val aTip = sub(p, 0.85f, 0.93f) * (1f - sub(p, 0.97f, 1f))
        if (aTip > 0.01f) {
            // At full aTip the star radius is 7·1.25 = 8.75 units, and its rotation moves from 24°
            // to 8° about its own centre.
            val tipR = 7f * (0.95f * aTip + 0.3f)
            withTransform({ rotate(24f - 16f * aTip, pivot = Offset(110f * u, 11f * u)) }) { drawPath(starPath(110f * u, 11f * u, tipR * u), Color(0xFFFFF3C4).copy(alpha = aTip)) }
        }

        // ── 底部光环沿剑身上移 ──
        val sleeveP = sub(p, 0.8f, 0.96f)
        if (sleeveP > 0f) {
            // The sleeve's centre rises from y 88 to 54 while its alpha fades from 0.9 to 0.45;
            // the oval is 34 wide from x 93, so it is centred on 110.
            val sy = 88f - 34f * sleeveP
            drawOval(
                color = goldLight.copy(alpha = (1f - 0.5f * sleeveP) * 0.9f),
                topLeft = Offset(93f * u, (sy - 4.6f) * u),
                size = Size(34f * u, 9.2f * u),
                style = Stroke(width = 2.2f * u),
            )
        }
    }

    // 内圈旋转角（度）换算为弧度
    private fun rotInRad(rotIn: Float): Double = rotIn * PI / 180.0
}
