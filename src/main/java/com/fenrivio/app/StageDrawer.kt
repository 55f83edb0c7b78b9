/*
 * Draws animated scenes onto a Compose DrawScope. Each Scene value selects its own routine, which
 * receives the same progress p and scale u. The wipe routine draws, in order, the sword with a
 * rust alpha, a cloth that travels down the blade and back, star pops when the cloth turns, arcing
 * gold particles, and rising dust. Each later draw paints over the earlier ones. Every value is
 * computed from p on each call, so no state carries between frames.
 */
package com.fenrivio.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Dispatches each scene to its drawing routine.
object StageDrawer {

    /**
     * Because the when is an expression body it must be exhaustive, so adding a Scene value will
     * not compile until a branch is added here.
     */
    fun DrawScope.drawScene(scene: Scene, p: Float, u: Float) = when (scene) {
        Scene.WIPE -> drawWipe(this, p, u)
        Scene.FORGE -> drawForge(this, p, u)
        Scene.SHARPEN -> drawSharpen(this, p, u)
        Scene.POTION -> drawPotion(this, p, u)
        Scene.RUNES -> drawRunes(this, p, u)
        Scene.STICK -> drawStickScene(this, p, u)
        Scene.TWIRL -> drawTwirlScene(this, p, u)
        Scene.SAW -> drawSawScene(this, p, u)
        Scene.FLAME -> drawFlameScene(this, p, u)
        Scene.LIGHTNING -> drawLightningScene(this, p, u)
        Scene.THORNS -> drawThornsScene(this, p, u)
        Scene.INDOMITABLE -> drawIndomitableScene(this, p, u)
        Scene.GALE -> drawGaleScene(this, p, u)
        Scene.VOID -> drawVoidScene(this, p, u)
        Scene.FATE -> drawFateScene(this, p, u)
        Scene.TIMESTOP -> drawTimestopScene(this, p, u)
        Scene.DEVOUR -> drawDevourScene(this, p, u)
        Scene.COPY -> drawCopyScene(this, p, u)
        Scene.QUENCH -> drawQuenchScene(this, p, u)
        Scene.FROST -> drawFrostScene(this, p, u)
        Scene.MOON -> drawMoonScene(this, p, u)
        Scene.LEVITATE -> drawLevitateScene(this, p, u)
        Scene.MOLTEN -> drawMoltenScene(this, p, u)
        Scene.VINES -> drawVinesScene(this, p, u)
        Scene.SLICE -> drawSliceScene(this, p, u)
        Scene.HUM -> drawHumScene(this, p, u)
        Scene.BLOOD -> drawBloodScene(this, p, u)
        Scene.HEAVEN -> drawHeavenScene(this, p, u)
        Scene.SHUTTLE -> drawShuttleScene(this, p, u)
        Scene.BASTION -> drawBastionScene(this, p, u)
        Scene.GREED -> drawGreedScene(this, p, u)
    }

    // ---- 擦刀 ----
    private fun drawWipe(scope: DrawScope, p: Float, u: Float) {
        val w1 = sub(p, 0.06f, 0.34f)
        val w2 = sub(p, 0.40f, 0.66f)
        // The weights 0.45 and 0.55 blend the two wipe windows, the 0.75 + 0.25 factor lifts the
        // result after 0.66, and 0.8 scales the whole.
        val rustAlpha = (0.45f * w1 + 0.55f * w2) * (0.75f + 0.25f * sub(p, 0.66f, 0.85f)) * 0.80f
        drawSword(scope, rustAlpha = rustAlpha, u = u)

        // easeInOut gets sub(p, 0.06, 0.38) on the way down and one minus a later window on the
        // way back, so the return mirrors the descent.
        val wipeT = when {
            p < 0.06f -> 0f
            p < 0.38f -> easeInOut(sub(p, 0.06f, 0.38f))
            p < 0.70f -> 1f - easeInOut(sub(p, 0.38f, 0.70f))
            else -> 0f
        }
        // This window is wider than the one where wipeT moves, so the cloth rests at the top just
        // before and after the stroke.
        if (p in 0.03f..0.78f) {
            // ty runs from 18 with wipeT 0 to 76 with wipeT 1.
            val ty = 18f + 58f * wipeT
            // The sway is one full sine period over wipeT, so tx is 110 at both ends and swings up
            // to 3 units either side in between.
            val tx = 110f + sin(wipeT * PI.toFloat() * 2f) * 3f
            // 刀身高光
            scope.drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = (0.40f + max(w1, w2) * 0.35f) * (1f + 0.16f * sub(p, 0.86f, 0.91f) * (1f - sub(p, 0.95f, 1.00f)))), Color.Transparent),
                    startY = (ty - 9f) * u, endY = (ty + 9f) * u
                ),
                topLeft = Offset(104.6f * u, 8f * u), size = Size(10.8f * u, 80f * u)
            )
            // 擦布
            val lid = Path().apply {
                // Every path point is an offset from (tx, ty) in design units, multiplied by u to
                // reach pixels.
                moveTo((tx - 17.5f) * u, (ty + 4f) * u)
                cubicTo((tx - 10) * u, (ty - 7) * u, (tx + 6) * u, (ty - 8) * u, (tx + 12.5f) * u, (ty - 1) * u)
                cubicTo((tx + 8) * u, (ty + 7) * u, (tx - 12) * u, (ty + 10) * u, (tx - 17.5f) * u, (ty + 4) * u)
                close()
            }
            scope.drawPath(lid, Color(0xFFBFE3D2).copy(alpha = 0.85f))
            val body = Brush.verticalGradient(listOf(Color(0xFFFFF6E3), Color(0xFFF3E3BD)), (ty - 10) * u, (ty + 26) * u)
            // The left flap adds swaySx and the right flap subtracts it, so the two hanging ends
            // swing in opposite directions.
            val swaySx = sin(p * 18f) * 1.6f
            scope.drawPath(Path().apply {
                moveTo((tx - 13) * u, (ty - 2) * u)
                cubicTo((tx - 19) * u, (ty + 10) * u, (tx - 17 + swaySx) * u, (ty + 22) * u, (tx - 13 + swaySx) * u, (ty + 27) * u)
                lineTo((tx - 4 + swaySx) * u, (ty + 25) * u)
                cubicTo((tx - 7) * u, (ty + 14) * u, (tx - 6) * u, (ty + 6) * u, (tx - 5) * u, (ty - 2) * u)
                close()
            }, body)
            scope.drawPath(Path().apply {
                moveTo((tx - 15) * u, (ty + 2) * u)
                cubicTo((tx - 8) * u, (ty - 9) * u, (tx + 8) * u, (ty - 10) * u, (tx + 15) * u, (ty - 3) * u)
                cubicTo((tx + 10) * u, (ty + 5) * u, (tx - 10) * u, (ty + 8) * u, (tx - 15) * u, (ty + 2) * u)
                close()
            }, body)
            scope.drawPath(Path().apply {
                moveTo((tx + 5) * u, (ty + 1) * u)
                cubicTo((tx + 7) * u, (ty + 12) * u, (tx + 8 - swaySx) * u, (ty + 20) * u, (tx + 12 - swaySx) * u, (ty + 26) * u)
                lineTo((tx + 18 - swaySx) * u, (ty + 22) * u)
                cubicTo((tx + 16) * u, (ty + 10) * u, (tx + 14) * u, (ty + 4) * u, (tx + 13) * u, (ty - 1) * u)
                close()
            }, body)
            // 布纹
            repeat(3) { i ->
                val bumpY = (ty - 4f) + i * 4.5f
                // Each line drops 1.5 units from left to right, and the three lines sit 4.5 units
                // apart starting at ty - 4.
                scope.drawLine(Color(0xFFE3CBA0), Offset((tx - 10) * u, bumpY * u), Offset((tx + 10) * u, (bumpY + 1.5f) * u),
                    strokeWidth = 1.2f * u, cap = StrokeCap.Round)
            }
            // 金缝
            scope.drawPath(
                Path().apply { moveTo((tx - 11) * u, (ty + 21) * u); quadraticBezierTo(tx * u, (ty + 26) * u, (tx + 13) * u, (ty + 20) * u) },
                goldDeep, style = Stroke(width = 1.4f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.2f * u, 2.4f * u)))
            )
        }

        // 金星
        listOf(Triple(0.38f, 110f, 78f), Triple(0.70f, 110f, 16f)).forEachIndexed { i, (t0, px, py) ->
            val pop = sub(p, t0, t0 + 0.04f) * (1f - sub(p, t0 + 0.04f, t0 + 0.14f))
            // The pop times 0.38 and 0.70 match the turn points of wipeT, and (110, 78) and (110,
            // 16) lie near the cloth's lowest and highest points, where ty is 76 and 18.
            if (pop > 0f) {
                // starPath is built at the origin in design units, and the translate and scale
                // place it. restore must pair with this save, or later draws would keep the
                // transform.
                scope.drawContext.canvas.save(); scope.drawContext.canvas.translate(px * u, py * u); scope.drawContext.canvas.scale(u, u)
                val s = 3f + 5f * pop
                // The alpha is clamped because the 1.38 multiplier pushes it above 1 when pop is
                // high.
                scope.drawPath(starPath(0f, 0f, s * listOf(1.0f, 1.14f)[i]), Color(0xFFFFF3C4).copy(alpha = (listOf(1.17f, 1.38f)[i] * pop).coerceAtMost(1f)))
                scope.drawContext.canvas.restore()
            }
            // A second, larger and fainter star follows each pop after a 0.13 delay.
            val pop2 = sub(p, t0 + 0.13f, t0 + 0.18f) * (1f - sub(p, t0 + 0.18f, t0 + 0.32f))
            if (pop2 > 0f) {
                scope.drawContext.canvas.save(); scope.drawContext.canvas.translate(px * u, py * u); scope.drawContext.canvas.scale(u, u)
                scope.drawPath(starPath(0f, 0f, (listOf(1.44f, 1.58f)[i] * 8f) * (0.5f + 0.5f * pop2)), Color(0xFFFFF3C4).copy(alpha = (listOf(0.5f, 0.36f)[i] * pop2 * 0.7f)))
                scope.drawContext.canvas.restore()
            }
        }

        // 金粉
        if (p in 0.08f..0.95f) {
            val ag = floatArrayOf(0.92f, 1.0f, 1.08f, 0.96f, 1.04f, 0.90f)
            val rad = floatArrayOf(1f, 0.85f, 1.12f, 0.92f, 1.06f, 0.88f)
            val al = floatArrayOf(0.90f, 0.82f, 0.95f, 0.86f, 0.92f, 0.80f)
            repeat(6) { i ->
                val seed = i * 1.37f
                // The i % 3 phase staggers the particles. For example, p = 0.5 and i = 1 gives
                // (0.44 × 1.6 + 0.22) % 1 = 0.924.
                val rawT = ((p - 0.06f) * 1.6f + (i % 3) * 0.22f) % 1f
                val dir = if (i % 2 == 0) 1f else -1f
                val ox = 110f + dir * 6f
                // i = 0 to 5 gives launch heights 25, 34, 43, 52, 61 and 70.
                val oy = 25f + (i * 9) % 48
                val pt = particlePos(
                    ox, oy,
                    velX = dir * (16f + seed * 4f), velY = -12f - seed * 3f,
                    gravity = ag[i] * 55f, t = rawT
                )
                // The sine reaches zero at rawT = 0.625 and stays there because of min, so after
                // that dip is 1. At rawT = 0.3125 it bottoms out at the table value, for example
                // 0.64 for i = 0.
                val dip = 1f - (1f - floatArrayOf(0.64f, 0.55f, 0.65f, 0.64f, 0.66f, 0.71f)[i]) * sin(min(rawT * 1.6f, 1f) * PI.toFloat())
                val a = (1f - rawT) * al[i] * dip
                // The first factor wobbles the size around 1, and the second shrinks it linearly
                // to the table value at rawT = 1.
                val rMul = ((floatArrayOf(0.87f, 0.93f, 0.99f, 1.01f, 1.13f, 0.91f)[i] - 1f) * sin(rawT * PI.toFloat()) + 1f) *
                    (1f - (1f - floatArrayOf(0.52f, 0.51f, 0.43f, 0.37f, 0.48f, 0.54f)[i]) * rawT)
                // The 0.4·u term keeps a visible minimum radius as (1.5 - rawT) falls.
                scope.drawCircle(goldLight.copy(alpha = a), (1.5f - rawT) * rad[i] * rMul * u + 0.4f * u, Offset(pt.x * u, pt.y * u))
                // A trailing speck starts from the particle's current spot and is evaluated at
                // half the time.
                val pt2 = particlePos(
                    pt.x, pt.y, velX = dir * 6f, velY = 4f,
                    gravity = ag[i] * 60f, t = rawT * 0.5f
                )
                scope.drawCircle(gold.copy(alpha = a * 0.6f), rad[i] * 0.9f * u, Offset(pt2.x * u, pt2.y * u))
                // 落点余光
                if (rawT in 0.78f..0.97f) {
                    // The sine arc runs from zero at 0.78 to a peak near 0.875 and back to zero at
                    // 0.97.
                    val ea = floatArrayOf(0.55f, 0.5f, 0.58f, 0.52f, 0.48f, 0.5f)[i] * al[i] * sin(((rawT - 0.78f) / 0.19f) * PI.toFloat())
                    // These are the main particle's launch values at t = 1, so the afterglow sits
                    // where the particle ends its cycle.
                    val lp = particlePos(ox, oy, dir * (16f + seed * 4f), -12f - seed * 3f, ag[i] * 55f, 1f)
                    scope.drawCircle(goldLight.copy(alpha = ea * 0.8f), rad[i] * 0.9f * u, Offset(lp.x * u, lp.y * u))
                }
            }
        }

        // 浮尘
        val rdx = floatArrayOf(1.85f, 3.24f, -3.64f, -1.87f, -2.17f)
        val rar = floatArrayOf(0.55f, 0.48f, 0.60f, 0.50f, 0.57f)
        repeat(5) { i ->
            val spdRm = floatArrayOf(1.0f, 0.94f, 1.06f, 0.97f, 1.03f)[i]
            // For example, p = 0.5 and i = 2 gives (0.636 + 0.38) % 1 = 0.016, so that mote has
            // just restarted at the bottom.
            val rt = (1.2f * p * spdRm + i * 0.19f) % 1f
            // As rt goes from 0 to 1, x moves from 78 to 142 with a sideways bulge whose direction
            // alternates by index.
            val rx = 78f + 64f * rt + sin(rt * PI.toFloat()) * (if (i % 2 == 0) 8f else -8f) + rdx[i] * sin(rt * PI.toFloat())
            val ry = 96f - 62f * rt + cos(rt * PI.toFloat() * 2f) * 4f
            // The size factor rises linearly from 0.8 at rt = 0 to a per-mote peak at 0.68, then
            // moves to a per-mote end value at rt = 1.
            val fc = if (rt < 0.68f) 0.8f + (floatArrayOf(1.44f, 1.43f, 1.39f, 1.39f, 1.45f)[i] - 0.8f) * (rt / 0.68f) else
                floatArrayOf(1.44f, 1.43f, 1.39f, 1.39f, 1.45f)[i] + (floatArrayOf(0.74f, 0.82f, 0.97f, 0.97f, 0.77f)[i] - floatArrayOf(1.44f, 1.43f, 1.39f, 1.39f, 1.45f)[i]) * ((rt - 0.68f) / 0.32f)
            // Between rt 0.6 and 0.92 the brightness swells, peaking at 1.3 around rt = 0.76.
            val rRr = if (rt in 0.6f..0.92f) 1f + 0.3f * sin(((rt - 0.6f) / 0.32f) * PI.toFloat()) else 1f
            val al = (1f - rt) * rar[i] * (1f - sin(rt * PI.toFloat() * 0.85f) * 0.38f) * rRr
            scope.drawCircle(Color(0xFF9FE8C8).copy(alpha = al), floatArrayOf(1.3f, 1.1f, 1.45f, 1.2f, 1.35f)[i] * (fc / 1.1f) * u, Offset(rx * u, ry * u))
        }
    }

}
