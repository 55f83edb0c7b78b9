/*
 * Draws animated scenes onto a Compose DrawScope. Each Scene value selects its own routine, which
 * receives the same progress p and scale u. The wipe routine draws, in order, the sword with a
 * rust alpha, a cloth that travels down the blade and back, star pops when the cloth turns, arcing
 * gold particles, and rising dust. Each later draw paints over the earlier ones. Every value is
 * computed from p on each call, so no state carries between frames.
 */
package com.fenrivio.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// Dispatches each scene to its drawing routine.
object StageDrawer {

    // ---- 各场景共用的小工具 ----

    /** 关键帧插值：stops 为 (时刻, 值)，按时刻线性插值；首帧前取首值，末帧后取末值。 */
    private fun kf(t: Float, vararg stops: Pair<Float, Float>): Float {
        if (t <= stops.first().first) return stops.first().second
        for (i in 1 until stops.size) {
            val (t1, v1) = stops[i]
            if (t <= t1) {
                val (t0, v0) = stops[i - 1]
                return if (t1 == t0) v1 else v0 + (v1 - v0) * (t - t0) / (t1 - t0)
            }
        }
        return stops.last().second
    }

    /** 四角闪星：中心 (cx, cy)，外半径 r，内收到 r 的 0.28。 */
    private fun starPath(cx: Float, cy: Float, r: Float): Path = Path().apply {
        val k = r * 0.28f
        moveTo(cx, cy - r)
        lineTo(cx + k, cy - k); lineTo(cx + r, cy); lineTo(cx + k, cy + k)
        lineTo(cx, cy + r); lineTo(cx - k, cy + k); lineTo(cx - r, cy); lineTo(cx - k, cy - k)
        close()
    }

    /** 带锈的剑：先画剑，再在剑身上叠一层透明度为 rustAlpha 的锈色。 */
    private fun drawSword(scope: DrawScope, rustAlpha: Float, u: Float) {
        scope.drawSword(u = u)
        if (rustAlpha > 0.01f) scope.clipPath(scope.swordPath(110f * u, 8f * u, 88f * u, 5.4f * u)) {
            drawRect(Color(0xFF9A6A45).copy(alpha = rustAlpha.coerceIn(0f, 1f)), Offset(104.6f * u, 8f * u), Size(10.8f * u, 80f * u))
        }
    }

    /** 只描出 path 的前 t（0..1）那一段。 */
    private fun DrawScope.drawPathProgress(path: Path, t: Float, color: Color, width: Float, alpha: Float) {
        val pm = PathMeasure()
        pm.setPath(path, false)
        val seg = Path()
        pm.getSegment(0f, pm.length * t.coerceIn(0f, 1f), seg, true)
        drawPath(seg, color.copy(alpha = alpha), style = Stroke(width = width, cap = StrokeCap.Round))
    }

    /** 在 220 宽的设计坐标里作画：block 内的坐标与尺寸都按 u 放大。 */
    private inline fun DrawScope.inVirtual(u: Float, block: DrawScope.() -> Unit) =
        withTransform({ scale(u, u, Offset.Zero) }, block)

    /** 附魔成品的光：0.84 起亮，0.92 最亮，末尾回落一半。 */
    private fun enchGlow(p: Float): Float = sub(p, 0.84f, 0.92f) * (1f - 0.5f * sub(p, 0.94f, 1f))

    /** 设计坐标下的成品光晕：以剑身中部为心，q 层同心光团，透明度随 glow。 */
    private fun DrawScope.drawGlowSetQ(p: Float, glow: Float, q: Int) {
        if (glow <= 0.01f) return
        val r = 40f + 12f * sub(p, 0.84f, 1f)
        for (i in 0 until q) {
            val ri = r * (1f - i * 0.25f)
            drawCircle(Brush.radialGradient(listOf(GoldLight.copy(alpha = 0.45f * glow), Color.Transparent),
                center = Offset(110f, 50f), radius = ri), ri, Offset(110f, 50f))
        }
    }

    /**
     * Because the when is an expression body it must be exhaustive, so adding a Scene value will
     * not compile until a branch is added here.
     */
    fun drawScene(scope: DrawScope, scene: Scene, p: Float, u: Float) = with(scope) { when (scene) {
        Scene.WIPE -> drawWipe(this, p, u)
        Scene.FORGE -> drawForge(p, u)
        Scene.SHARPEN -> drawSharpen(p, u)
        Scene.POTION -> drawPotion(p, u)
        Scene.RUNES -> drawRunes(p, u)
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
    } }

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
                GoldDeep, style = Stroke(width = 1.4f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.2f * u, 2.4f * u)))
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
                scope.drawCircle(GoldLight.copy(alpha = a), (1.5f - rawT) * rad[i] * rMul * u + 0.4f * u, Offset(pt.x * u, pt.y * u))
                // A trailing speck starts from the particle's current spot and is evaluated at
                // half the time.
                val pt2 = particlePos(
                    pt.x, pt.y, velX = dir * 6f, velY = 4f,
                    gravity = ag[i] * 60f, t = rawT * 0.5f
                )
                scope.drawCircle(Gold.copy(alpha = a * 0.6f), rad[i] * 0.9f * u, Offset(pt2.x * u, pt2.y * u))
                // 落点余光
                if (rawT in 0.78f..0.97f) {
                    // The sine arc runs from zero at 0.78 to a peak near 0.875 and back to zero at
                    // 0.97.
                    val ea = floatArrayOf(0.55f, 0.5f, 0.58f, 0.52f, 0.48f, 0.5f)[i] * al[i] * sin(((rawT - 0.78f) / 0.19f) * PI.toFloat())
                    // These are the main particle's launch values at t = 1, so the afterglow sits
                    // where the particle ends its cycle.
                    val lp = particlePos(ox, oy, dir * (16f + seed * 4f), -12f - seed * 3f, ag[i] * 55f, 1f)
                    scope.drawCircle(GoldLight.copy(alpha = ea * 0.8f), rad[i] * 0.9f * u, Offset(lp.x * u, lp.y * u))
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

    /*
     * Draws one animated forging stage onto a Compose DrawScope from just a progress value p and a
     * scale factor u. Every shape is placed in fixed design coordinates multiplied by u, and all
     * timing comes from p, so each call builds its frame from local values only. Three hammer hits at
     * fixed p values feed the quantities the layers share: heat, billet squash, hammer angle and spark
     * timing. Layers are painted back to front in call order, so a later layer overlays an earlier
     * one, ending with the background glow and a pass inside inVirtual.
     */
    /**
     * Holds no fields; drawForge is a private DrawScope extension, so it can only run inside this
     * class with a DrawScope receiver.
     */

    /**
     * p places the frame on the stage timeline, with hits at 0.30, 0.52 and 0.74 and a finishing
     * phase from about 0.84; u turns design units into pixels, so every offset, size and stroke
     * width is multiplied by it.
     */
    private fun DrawScope.drawForge(p: Float, u: Float) {
        // 砧台：顶面、梯形砧身、底座
        drawRoundRect(Color(0xFF6B7280), Offset(88f * u, 100f * u), Size(44f * u, 6f * u), CornerRadius(2f * u))
        Path().apply {
            moveTo(98f * u, 106f * u); lineTo(122f * u, 106f * u); lineTo(117f * u, 114f * u); lineTo(103f * u, 114f * u); close()
        }.let { drawPath(it, Color(0xFF4B5563)) }
        drawRoundRect(Color(0xFF374151), Offset(94f * u, 114f * u), Size(32f * u, 4f * u), CornerRadius(2f * u))

        // 三次锤击的时刻；每击后热度在 0.16 内衰减
        val hitTimes = floatArrayOf(0.30f, 0.52f, 0.74f)
        var hitVal = 0f
        // Each passed hit gives a heat that falls linearly to zero 0.16 after it, and the largest
        // is kept; at p = 0.38 the 0.30 hit gives 1 - 0.08/0.16 = 0.5 and the later hits add
        // nothing.
        hitTimes.forEach { h -> val t = (p - h); if (t >= 0f) hitVal = maxOf(hitVal, (1f - t / 0.16f).coerceIn(0f, 1f)) }
        // 成品发光进度（0.84~0.97）
        val finishW = sub(p, 0.84f, 0.97f)
        if (hitVal > 0.03f) {
            drawRoundRect(Color.White.copy(alpha = hitVal * 0.16f), Offset(98f * u, 106f * u), Size(24f * u, 8f * u), CornerRadius(2f * u))
            drawRoundRect(Color.White.copy(alpha = hitVal * 0.12f), Offset(94f * u, 114f * u), Size(32f * u, 4f * u), CornerRadius(2f * u))
        }
        // 终段（0.88 后）砧台余光
        val anvilBob = kf(p, 0.88f to 1.02f, 0.90f to 1.05f, 0.93f to 1.09f, 0.96f to 1.035f, 1.0f to 1.02f)
        if (p > 0.88f) {
            // Maps the keyframed bob above 1 into an alpha, so a stop of 1.09 gives 0.144 and 1.02
            // gives 0.032.
            val hl = ((anvilBob - 1f) * 1.6f).coerceIn(0f, 1f)
            drawRoundRect(Color.White.copy(alpha = hl), Offset(98f * u, 106f * u), Size(24f * u, 8f * u), CornerRadius(2f * u))
            drawRoundRect(Color.White.copy(alpha = hl * 0.75f), Offset(94f * u, 114f * u), Size(32f * u, 4f * u), CornerRadius(2f * u))
        }
        // 三道热射线：基础亮度 + 锤击热度加强
        val swordGlowBoost = 0.55f * hitVal + 0.25f
        listOf(-34f, 0f, 34f).forEach { dx ->
            drawLine(
                Color(0xFFFF9A3C).copy(alpha = swordGlowBoost), Offset((110f + dx * 0.4f) * u, 92f * u), Offset((110f + dx) * u, 76f * u),
                strokeWidth = 2.6f * u, cap = StrokeCap.Round,
            )
        }

        // 锻击形变：每击后挤压再回弹，每过一击坯料略变薄
        var strain = 0f
        var hitsPassed = 0
        hitTimes.forEach { h ->
            val t = p - h
            if (t >= 0f) {
                hitsPassed++
                strain = when {
                    // Strain climbs to 1 over 0.09 after a hit and falls back over the next 0.11.
                    // At p = 0.35 it is 0.05/0.09 ≈ 0.56; once a hit is 0.20 old, only strain from
                    // another hit remains.
                    t < 0.09f -> maxOf(strain, t / 0.09f)
                    t < 0.20f -> maxOf(strain, 1f - (t - 0.09f) / 0.11f)
                    else -> strain
                }
            }
        }
        // Each passed hit thins the billet by a third of 7%, so after all three the resting height
        // factor is 0.93.
        val restThin = 1f - hitsPassed * 0.07f / 3f
        // At full strain after one hit, sqY = 0.977 * 0.8 ≈ 0.78 and sqX = 1.05.
        val sqY = restThin * (1f - 0.20f * strain)        // 垂直压扁
        val sqX = 1f + 0.05f * strain                     // 水平胀宽

        // 地面阴影，随锤击节律闪动
        val swordY = 100f - 7f * sqY
        val shadowEnv = kf(p, 0f to 1f, 0.30f to 1f, 0.315f to 0.84f, 0.345f to 1f, 0.52f to 1f,
            0.535f to 0.84f, 0.565f to 1f, 0.74f to 1f, 0.755f to 0.84f, 0.785f to 1f,
            0.89f to 1f, 0.90f to 0.78f, 0.94f to 0.88f, 1.0f to 1f)
        // Left edge 110 - 53*sqX with width 106*sqX keeps the shadow centred on x 110 while it
        // widens with the billet.
        drawOval(Color(0xFF1F2937).copy(alpha = shadowEnv * 0.18f), Offset((110f - 53f * sqX) * u, 100.4f * u), Size(106f * sqX * u, 3f * u))
        // 红热坯料：0.84 起逐渐淡出
        val hotEnv = kf(p, 0.84f to 1f, 0.86f to 0.78f, 0.88f to 0.56f, 0.90f to 0.34f, 0.92f to 0.12f, 1.0f to 0.12f)
        // Top at swordY = 100 - 7*sqY and height 7*sqY keep the billet's bottom edge fixed at y
        // 100 on the anvil top while squash lowers only its top.
        drawRoundRect(
            Brush.verticalGradient(listOf(Color(0xFFFFC46B).copy(alpha = hotEnv), Color(0xFFFF8A3C).copy(alpha = hotEnv))),
            Offset((110f - 53f * sqX) * u, swordY * u), Size(106f * sqX * u, 7f * sqY * u), CornerRadius(3.5f * u),
        )
        // Two grain lines at 35% and 68% of the billet's current height, so they move with the
        // squash.
        listOf(0.35f, 0.68f).forEach { tf ->
            val ty = (swordY + 7f * sqY * tf) * u
            drawLine(Color(0xFFD97A2B).copy(alpha = hotEnv * 0.35f), Offset((110f - 48f * sqX) * u, ty), Offset((110f + 48f * sqX) * u, ty), strokeWidth = 1f * u)
        }
        // A white flash at the point of impact, shown only while a hit's heat is above 0.05.
        if (hitVal > 0.05f) drawOval(Color.White.copy(alpha = hitVal * 0.5f), Offset(100f * u, 94.6f * u), Size(20f * u, 3.4f * u))

        // 剑：成品发光随 finishW 增强，热度随之减弱
        drawSword(110f, 0f, 99f, finishW, hitVal * (1f - finishW), u)

        // 终段由下往上扫过剑身的高光条
        val sweepIn = kf(p, 0.86f to 0f, 0.885f to 0.48f, 0.91f to 0.95f, 0.94f to 0.48f, 0.97f to 0f)
        if (sweepIn > 0f) {
            // As sub(p, 0.86, 0.97) goes from 0 to 1, the bar's top moves from y 83 up to 37.
            val sy = 83f - sub(p, 0.86f, 0.97f) * 46f
            drawRoundRect(Color.White.copy(alpha = sweepIn), Offset(108.2f * u, sy * u), Size(3.6f * u, 16f * u), CornerRadius(1.8f * u))
        }

        // 锤的挥动相位：蓄力抬起 → 砸落 → 回弹
        val strikePhase = if (p < 0.16f) 0f else hitTimes.maxOf { h ->
            val pre = sub(p, h - 0.13f, h - 0.03f)          // 蓄力抬起
            val slam = sub(p, h - 0.03f, h)                 // 重击
            val recov = sub(p, h, h + 0.10f)                // 反弹复位
            // For each hit, the windup rises over the 0.10 before h - 0.03, the slam completes in
            // the last 0.03, and recovery then lowers the phase to 0.3 over 0.10; the largest
            // value across the hits drives the hammer.
            maxOf((1f - slam) * pre, slam * (1f - 0.7f * recov))
        }
        // 锤：绕 (146,18) 旋转，-38° 举起到 +14° 落下；0.92 后不再绘制
        if (p < 0.92f) {
            // With e from easeOut, the angle is -38 + 52e degrees, so e = 0.5 gives -12.
            val ang = -38f + easeOut(strikePhase) * 52f
            val pv = Offset(146f * u, 18f * u)
            // The pivot at (146, 18) is also scaled by u, so the swing keeps its place at any
            // size.
            withTransform({ rotate(ang, pv) }) {
                // 锤柄
                Path().apply { moveTo(148.7f * u, 20.2f * u); lineTo(114.9f * u, 61.1f * u); lineTo(110.5f * u, 57.5f * u); lineTo(143.3f * u, 15.8f * u); close() }.let { drawPath(it, Color(0xFF8A5A33)) }
                // 锤头
                Path().apply {
                    moveTo(104f * u, 43.5f * u); lineTo(124f * u, 42.8f * u); quadraticBezierTo(133f * u, 43.5f * u, 135.5f * u, 46f * u)
                    quadraticBezierTo(137f * u, 48f * u, 135.5f * u, 51f * u); quadraticBezierTo(133f * u, 54.5f * u, 124f * u, 55.8f * u)
                    lineTo(104f * u, 56.5f * u); quadraticBezierTo(101.5f * u, 56f * u, 101.5f * u, 53f * u)
                    lineTo(101.5f * u, 47f * u); quadraticBezierTo(101.5f * u, 44f * u, 104f * u, 43.5f * u); close()
                }.let { drawPath(it, Color(0xFF4A4A52)) }
                // 锤头击打面
                Path().apply { moveTo(104f * u, 43.5f * u); lineTo(108f * u, 43.2f * u); lineTo(108f * u, 56.2f * u); lineTo(104f * u, 56.5f * u)
                    quadraticBezierTo(101.5f * u, 56f * u, 101.5f * u, 53f * u); lineTo(101.5f * u, 47f * u); quadraticBezierTo(101.5f * u, 44f * u, 104f * u, 43.5f * u); close() }.let { drawPath(it, Color(0xFFC9CDD4)) }
                // 锤柄插入处（斜置椭圆）
                withTransform({ rotate(38.9f, Offset(119f * u, 51.5f * u)) }) {
                    drawOval(Color(0xFF26292D), Offset(116f * u, 47.9f * u), Size(6f * u, 7.2f * u))
                    drawOval(Color(0xFF6E4525), Offset(116.6f * u, 48.5f * u), Size(4.8f * u, 6f * u))
                }
                Path().apply { moveTo(116.5f * u, 50.2f * u); lineTo(121.5f * u, 50.2f * u); lineTo(121f * u, 52f * u); lineTo(117f * u, 52f * u); close() }.let { drawPath(it, Color(0xFF79828B)) }
                // 锤柄缠绕线
                listOf(floatArrayOf(139.4f, 31.7f, 133.8f, 27.7f), floatArrayOf(135.3f, 36.8f, 129.7f, 32.8f), floatArrayOf(131.3f, 41.8f, 125.7f, 37.8f)).forEach {
                    drawLine(Color(0xFF6E4525), Offset(it[0] * u, it[1] * u), Offset(it[2] * u, it[3] * u), strokeWidth = 1.1f * u)
                }
            }
        }

        // 每次锤击的火星：按飞行距离排序后错开出现，奇偶击偏向不同一侧
        hitTimes.forEachIndexed { hi, h ->
            val sx = FloatArray(7); val sy0 = FloatArray(7); val gg = FloatArray(7); val slen = FloatArray(7)
            (0 until 7).forEach { i ->
                val ang = (-160f + i * 24f) * Math.PI.toFloat() / 180f
                // Speeds differ by index: for i = 1 the factor 0.90 + 7 * 0.02 = 1.04 times 35
                // gives 36.4.
                val spd = (26f + (i % 3) * 9f) * (0.90f + (i * 37 % 10) * 0.02f)
                var vx = cos(ang) * spd
                // On even hits, sparks moving right are sped up by 1.35 and those moving left
                // slowed to 0.7; odd hits reverse this.
                vx *= if (if (hi % 2 == 0) vx > 0 else vx < 0) 1.35f else 0.7f
                // Subtracting 6 from the vertical speed adds an upward kick, since y grows
                // downward.
                sx[i] = vx; sy0[i] = sin(ang) * spd - 6f; gg[i] = 85f * (0.92f + (i % 5) * 0.04f)
                // slen is the distance from the launch point (110, 96) to where particlePos puts
                // the spark at the end of its flight.
                val lp = particlePos(110f, 96f, sx[i], sy0[i], gg[i], 1f); slen[i] = sqrt((lp.x - 110f) * (lp.x - 110f) + (lp.y - 96f) * (lp.y - 96f))
            }
            // rank 0 is the spark with the shortest flight and rank 6 the longest.
            val rank = IntArray(7); slen.indices.sortedBy { slen[it] }.forEachIndexed { r, idx -> rank[idx] = r }
            // Allowing g up to 1.15 instead of 1 lets the latest spark finish, since its start is
            // delayed by at most about 0.02.
            val g = (p - h) / 0.30f
            if (g in 0f..1.15f) {
                (0 until 7).forEach { i ->
                    val jit = i * 37 % 10 / 9f
                    // The start delay grows with rank plus a small per-index jitter, so longer
                    // flights set off slightly later; for i = 1 at rank 3 it is (0.036 + 0.278 *
                    // 0.014) / 4 ≈ 0.010.
                    val tt = ((p - h) - (rank[i] * 0.012f + (jit - 0.5f) * 0.014f) / 4f) / 0.30f
                    if (tt in 0f..1f) {
                        val pt = particlePos(110f, 96f, sx[i], sy0[i], gg[i], tt)
                        val flare = 0.4f + (i * 41 % 10) * 0.025f
                        // dip peaks at tt = 0.34 and lasts 0.13 either side; at its peak it dims
                        // the alpha to the spark's flare factor.
                        val dip = (1f - abs(tt - 0.34f) / 0.13f).coerceIn(0f, 1f)
                        // bounce peaks at tt = 0.86 and briefly lifts the spark by up to 1.6 + (i
                        // % 3) * 0.5 units, as if it had bounced.
                        val bounce = (1f - abs(tt - 0.86f) / 0.09f).coerceIn(0f, 1f)
                        val altR = 0.35f + (i * 53 % 10) * 0.02f
                        val a = ((1f - tt) * (0.88f + (i * 13 % 10) * 0.014f) * (1f - (1f - flare) * dip)).coerceIn(0f, 1f)
                        drawCircle(Color(0xFFFFC46B).copy(alpha = a), (1.35f + (i * 29 % 10) * 0.1f - tt * 0.9f) * u, Offset(pt.x * u, (pt.y - (1.6f + i % 3 * 0.5f) * bounce) * u))
                        if (tt > 0.55f) drawCircle(Color(0xFFFFE9A3).copy(alpha = (a * altR * 1.6f).coerceIn(0f, 1f)), (0.8f + (i * 29 % 10) * 0.06f) * u, Offset((pt.x + 2.2f + i % 3) * u, (pt.y - 1.2f * bounce) * u))
                    }
                }
                // 两侧溅射线，偏向一侧更长
                val side = ((p - h) / 0.22f)
                // The list is the dominant side and its mirror, so each hit draws exactly two
                // splash lines.
                if (side in 0f..1f) (floatArrayOf(if (hi % 2 == 0) 1f else -1f).let { listOf(it[0], -it[0]) }).forEach { s ->
                    val len = ((30f * side * if (s == (if (hi % 2 == 0) 1f else -1f)) 1f else 0.62f) + 6f) * s
                    // y0 first rises slightly, then falls with side squared, at 95.5 when side is
                    // 0.5.
                    val x0 = 110f + len; val y0 = 94f - side * 2f + side * side * 10f
                    drawLine(Color(0xFFFFE9A3).copy(alpha = (1f - side) * 0.85f), Offset(x0 * u, y0 * u), Offset((x0 + 7f * s) * u, (y0 - 1.6f) * u), strokeWidth = 1.5f * u, cap = StrokeCap.Round)
                }
            }
        }

        // 砧台下方的余烬：6 粒，各自起止时间和脉动
        val embEd = floatArrayOf(2.169f, 1.342f, 0.51f, 0.899f, 1.785f, 2.611f)
        val embDur = floatArrayOf(2.607f, 2.951f, 2.963f, 2.606f, 2.73f, 2.975f)
        val embPeak = floatArrayOf(1.251f, 1.348f, 1.398f, 1.324f, 1.289f, 1.258f)
        val embPulses = arrayOf(
            floatArrayOf(0.211f),
            floatArrayOf(0.173f, 0.324f, 0.455f),
            floatArrayOf(0.139f, 0.291f, 0.442f, 0.593f),
            floatArrayOf(0.188f, 0.36f, 0.532f, 0.68f),
            floatArrayOf(0.195f, 0.336f),
            floatArrayOf(),
        )
        for (j in 0 until 6) {
            // Start times and durations are divided by 4, the same factor by which the smoke code
            // multiplies p. Ember 2 lives from p = 0.1275 to about 0.868.
            val es = embEd[j] / 4f
            val et = sub(p, es, embDur[j] / 4f + es)
            if (et <= 0f || et >= 1f) continue
            val eoJ = j * 29 % 10 * 0.03f + 0.5f
            val ebJ = j * 17 % 10 * 0.03f + 1.3f
            // Each pulse q adds a rise from 1 at q - 0.025 to the ember's peak at q and a return
            // to 1 by q + 0.04. Ember 5 has no pulses, so only its two end stops are added.
            val eStops = buildList { add(0f to 1f); embPulses[j].forEach { q -> add((q - 0.025f) to 1f); add(q to embPeak[j]); add((q + 0.04f) to 1f) }; add(1f to 1f) }
            val embWave = kf(et, *eStops.toTypedArray())
            // 亮度包络：渐亮 → 减弱 → 回升 → 熄灭
            val envE = when {
                // The four pieces join without jumps: up to eoJ by 0.12, down to 0.55 eoJ at 0.55,
                // up to 0.85 eoJ at 0.78, then to 0 at 1.
                et < 0.12f -> eoJ * et / 0.12f
                et < 0.55f -> (1f - (et - 0.12f) / 0.43f * 0.45f) * eoJ
                et < 0.78f -> ((et - 0.55f) / 0.23f * 0.3f + 0.55f) * eoJ
                else -> 0.85f * eoJ * (1f - (et - 0.78f) / 0.22f)
            }
            // For ember 2 this gives x = 12.8 + 94 + 0.6 = 107.4; every ember drifts up from y
            // 117.5 to 114 over its life.
            val exJ = j * 6.4f + 94f + j * 31 % 10 * 0.3f
            val eCenter = Offset(exJ * u, (117.5f - 3.5f * et) * u)
            drawCircle(Color(0xFFFFCF7A).copy(alpha = (envE * ((embWave - 1f) * 0.35f + 1f)).coerceIn(0f, 1f)), (j * 13 % 10 * 0.06f + 1.1f) * u, eCenter)
            if (embWave > 1.01f) {
                drawCircle(Color.White.copy(alpha = ((embWave - 1f) * 0.9f).coerceIn(0f, 1f)), 0.8f * u, eCenter)
            }
            // A white flash peaking at et = 0.78; ember 2 has ebJ = 1.42, so its peak alpha is
            // 0.378.
            if (et in 0.68f..0.88f) {
                val bb = 1f - abs(et - 0.78f) / 0.1f
                drawCircle(Color.White.copy(alpha = ((ebJ - 1f) * bb * 0.9f).coerceIn(0f, 1f)), 0.8f * u, eCenter)
            }
        }

        // 烟：6 团，上升后向右飘散，亮度带脉动
        if (p > 0.08f) {
            val smokeDelay = floatArrayOf(0f, 0.30f, 0.60f, 0.90f, 1.20f, 1.50f)
            val smokeDur = floatArrayOf(3.20f, 3.08f, 3.30f, 3.14f, 3.36f, 3.04f)
            val smokePeak = floatArrayOf(0.977f, 1.0f, 0.994f, 0.987f, 0.999f, 0.966f)
            val smokePulses = arrayOf(
                floatArrayOf(0.163f, 0.303f, 0.443f, 0.583f, 0.723f, 0.843f),
                floatArrayOf(0.065f, 0.210f, 0.356f, 0.501f, 0.646f, 0.771f),
                floatArrayOf(0.115f, 0.251f, 0.387f, 0.523f, 0.639f),
                floatArrayOf(0.167f, 0.310f, 0.452f, 0.575f),
                floatArrayOf(0.067f, 0.201f, 0.334f, 0.448f),
                floatArrayOf(0.139f, 0.286f, 0.413f),
            )
            // Each puff loops t through [0, 1) using its own speed and a phase offset of i * 0.21.
            // Puff 1 at p = 0.5 has t ≈ 0.683, which puts it at about (113.4, 58.4) with radius
            // 4.52.
            repeat(6) { i ->
                val t = (((p - 0.08f) * 1.15f) * (0.94f + (i % 4) * 0.04f) + i * 0.21f) % 1f
                // Puffs rise 30 units during the first 45% of their loop. They then drift right
                // quadratically while climbing 18 more.
                val rise = minOf(t / 0.45f, 1f)
                val drift = maxOf(0f, (t - 0.45f) / 0.55f)
                val x = 104f + i * 4.5f + drift * drift * (22f + (i % 3) * 5f)
                val y = 96f - rise * 30f - drift * 18f
                val size = 3.4f * t + 2.2f
                // The pulse timeline uses p * 4 shifted by the puff's delay. It is independent of
                // the looping t, so pulses do not repeat with each loop.
                val sLocal = ((p * 4f - smokeDelay[i]) / smokeDur[i]).coerceIn(0f, 1f)
                val sStops = buildList { add(0f to 0.78f); smokePulses[i].forEach { q -> add((q - 0.012f) to 0.78f); add(q to smokePeak[i]); add((q + 0.030f) to 0.78f) }; add(1f to 0.78f) }
                val smokeEnv = kf(sLocal, *sStops.toTypedArray())
                // Dividing smokeEnv by 0.78 makes its resting value 1, so only pulses raise the
                // alpha, up to about 1.28 times for a peak of 1.0.
                val alpha = ((1f - t) * (0.34f + (i % 3) * 0.05f) * (smokeEnv / 0.78f)).coerceIn(0f, 1f)
                drawCircle(Color(0xFFB9C4BE).copy(alpha = alpha), radius = size * u, center = Offset(x * u, y * u))
            }
        }

        // 背景光：随锤击热度增强，0.82 后逐渐衰减
        val fbg = if (p > 0.82f) kf(p, 0.82f to 0.18f, 0.88f to 0.24f, 0.93f to 0.12f, 0.96f to 0.06f, 1.0f to 0.04f) / 0.18f else 1f
        // Painted after every other layer in this method, the glow tints all of them. Its inner
        // alpha is 0.20 at rest and 0.42 at full heat, scaled by fbg, which was divided by 0.18
        // (the value of its first stop) to join the constant 1 used before 0.82.
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xFFFF9A3C).copy(alpha = (0.20f + hitVal * 0.22f) * fbg), Color.Transparent),
                center = Offset(u * 110f, u * 100f), radius = u * 52f,
            ),
            radius = u * 52f, center = Offset(u * 110f, u * 100f),
        )
        // 虚拟层中的附魔发光
        inVirtual(u) { drawGlowSetQ(p, enchGlow(p), 1) }
    }

    /*
     * Draws one frame of a knife being sharpened on a stone, computed from a progress value p and a
     * scale u. Every coordinate is written in design units and multiplied by u. The four strokes start
     * at p = 0.06, 0.28, 0.52 and 0.76, and the blade offset, water level, edge glow, splash bursts
     * and stroke-end flashes are all keyed to those boundaries. Layers are painted in this order:
     * stone, water, the translated blade group, the travelling spark, the tip star, the cold haze and
     * beam, then droplets and mist on top. Nothing is stored between calls, so any p can be drawn
     * directly.
     */
    /**
     * Holds no fields, and its drawing routine is a private DrawScope extension, so it can only be
     * called inside a DrawScope receiver within this class.
     */
    /**
     * p is read against thresholds that all lie in 0..1, and u converts design units to pixels.
     */
    private fun DrawScope.drawSharpen(p: Float, u: Float) {
        // 底座 x 50-170
        drawRoundRect(Color(0xFF8A5427), Offset(50 * u, 97 * u), Size(120 * u, 13 * u), CornerRadius(4 * u))
        drawRoundRect(Color(0xFFC07A45), Offset(50 * u, 95 * u), Size(120 * u, 7 * u), CornerRadius(3.5f * u))
        for (i in 0 until 12) {
            // Scatters twelve speckles using modular arithmetic: i = 3 gives nx = 58 + 93 % 106 =
            // 151 and ny = 97.5, while i = 4 gives nx = 58 + 124 % 106 = 76 and ny = 98.5.
            val nx = 58 + (i * 31) % 106; val ny = 97.5f + (i * 7) % 3
            drawCircle(Color(0xFF8A5427).copy(alpha = 0.55f), 0.8f * u, Offset(nx * u, ny * u))
        }
        // One full sine cycle over p, mapped to 0..1, so the stone's sheen alpha pulses between
        // 0.03 and 0.06.
        val mj = sin(6.283f * p) * 0.5f + 0.5f
        drawRoundRect(Color.White.copy(alpha = 0.03f + mj * 0.03f), Offset(50 * u, 95 * u), Size(120 * u, 7 * u), CornerRadius(3.5f * u))
        // waterL — 水面（首段开始后浮现，逐段加深）
        val wdropsK = listOf(0.06f, 0.28f, 0.52f, 0.76f)
        // Counts the stroke starts already passed; at p = 0.5 wdrops is 2, so the water alpha is
        // 0.22 + 0.30 = 0.52.
        var wdrops = 0; for (wdk in wdropsK) if (p >= wdk) wdrops++
        if (wdrops > 0) drawRoundRect(Color(0xFFEAF7FF).copy(alpha = 0.22f + 0.15f * wdrops), Offset(56 * u, 95.2f * u), Size(108 * u, 2.6f * u), CornerRadius(1.3f * u))

        // blade — 刀身来回滑动
        val stroke = when {
            p < 0.06f -> 0f
            p < 0.28f -> easeInOut(sub(p, 0.06f, 0.28f))
            p < 0.52f -> 1f - easeInOut(sub(p, 0.28f, 0.52f))
            p < 0.76f -> easeInOut(sub(p, 0.52f, 0.76f))
            else -> 1f
        }
        val bf = sub(p, 0.55f, 0.95f)
        // stroke goes from 0 to 1 during the first stroke, back to 0 by 0.52, then to 1 by 0.76
        // and holds, so the blade slides between -13 and +13 design units; bdx is already in
        // pixels.
        val bdx = (-13f + stroke * 26f) * u
        val blade = Path().apply {
            moveTo(28 * u, 88 * u); lineTo(122 * u, 78 * u); lineTo(124 * u, 94 * u)
            lineTo(34 * u, 95 * u); close()
        }
        // Everything in this block shares bdx, so the blade, gold tint, edge lines and handle move
        // as one piece.
        translate(bdx) {
            drawPath(blade, Brush.verticalGradient(listOf(Color(0xFFDCEBF5), Color(0xFF8FB6CE), Color(0xFF5E84A0)), startY = 78 * u, endY = 95 * u))
            if (bf > 0.01f) {
                // Clipping to the blade outline keeps the rectangular gold wash inside the blade's
                // slanted edges.
                clipPath(blade) {
                    drawRect(GoldLight.copy(alpha = 0.45f * bf), Offset(28 * u, 78 * u), Size(96 * u, 17 * u))
                }
            }
            drawLine(Color.White.copy(alpha = 0.65f), Offset(36 * u, 93.6f * u), Offset(120 * u, 92.8f * u), 1.2f * u, StrokeCap.Round)
            // bladeGlint — 磨完后刃口闪光（0.84–1.0）
            val gl = kf(p, 0.84f to 0f, 0.90f to 0.35f, 0.95f to 0.12f, 1.0f to 0.06f)
            if (gl > 0f) drawLine(Color.White.copy(alpha = gl), Offset(36 * u, 93.6f * u), Offset(120 * u, 92.8f * u), 2.6f * u, StrokeCap.Round)
            // edgeGlow — 刃口按进度逐段点亮
            val sIdx = when { p < 0.28f -> 0; p < 0.52f -> 1; p < 0.76f -> 2; else -> 3 }
            val sLoc = when { sIdx == 0 -> sub(p, 0.06f, 0.28f); sIdx == 1 -> sub(p, 0.28f, 0.52f); sIdx == 2 -> sub(p, 0.52f, 0.76f); else -> 1f }
            val eg = ((sIdx + sLoc) / 4f).coerceIn(0f, 1f)
            if (eg > 0f) drawPathProgress(Path().apply { moveTo(36 * u, 93.6f * u); lineTo(120 * u, 92.8f * u) }, eg, Color.White, 1.7f * u, 0.9f)
            // 刀柄 + 三道纹 + 两端刀箍
            drawRoundRect(Color(0xFF63C7B2), Offset(124 * u, 79 * u), Size(42 * u, 13 * u), CornerRadius(5 * u))
            listOf(134.5f, 145f, 155.5f).forEach { drawLine(Color(0xFF2E7D6B), Offset(it * u, 80.5f * u), Offset(it * u, 90.5f * u), 1.6f * u) }
            drawRoundRect(GoldDeep, Offset(122.5f * u, 78.5f * u), Size(4 * u, 14 * u), CornerRadius(2 * u))
            drawRoundRect(GoldDeep, Offset(164 * u, 78.5f * u), Size(4 * u, 14 * u), CornerRadius(2 * u))
        }
        // 落点闪白
        val drops = floatArrayOf(0.28f, 0.52f, 0.76f)
        var flash = 0f
        // flash peaks at 1 exactly on a stroke boundary and falls linearly to 0 at 0.045 away; p =
        // 0.50 is 0.02 from 0.52, giving 1 - 0.02 / 0.045 ≈ 0.56.
        for (dp in drops) { val dd = abs(p - dp); if (dd < 0.045f) flash = maxOf(flash, 1f - dd / 0.045f) }
        // liveSpark — 沿刃口移动的闪光（辉光 + 白线）
        val sparkTau = (p * 2.2f) % 1f
        // sparkTau wraps 2.2 times over the whole progress, sweeping the spark from x 118 toward
        // 40. Dividing bdx by u turns the pixel offset back into design units so the spark rides
        // the blade. At p = 0.5, sparkTau is 0.1 and sx is 110.2 plus that offset.
        val sx = 118f - 78f * sparkTau + bdx / u
        val sy = 93.4f
        drawCircle(brush = Brush.radialGradient(listOf(Color.White.copy(alpha = 0.30f + 0.55f * flash), Color.Transparent), Offset(sx * u, sy * u), (6f + 5f * flash) * u), radius = (6f + 5f * flash) * u, center = Offset(sx * u, sy * u))
        drawLine(Color.White.copy(alpha = 0.45f + 0.5f * flash), Offset((sx - 9f) * u, (sy + 0.6f) * u), Offset((sx + 9f) * u, (sy - 0.6f) * u), (1.3f + flash) * u, StrokeCap.Round)
        if (p > 0.86f) {
            // 关键帧：(时刻, 不透明度, 缩放)，旋转与亮度按同一分段插值
            val tipStops = listOf(
                Triple(0.86f, 0f, 0.3f), Triple(0.89f, 0.5f, 0.725f), Triple(0.92f, 1f, 1.15f),
                Triple(0.96f, 0.95f, 1.075f), Triple(1f, 0.9f, 1f)
            )
            val tipRotStops = floatArrayOf(0f, 10f, 20f, 25f, 30f)
            val tipBriStops = floatArrayOf(1f, 1f, 1.32f, 1.12f, 1f)
            var tipSeg = 0
            // The search stops at size - 2, so tipSeg + 1 always indexes a stop. At p = 0.9 it
            // lands on segment 1 with tipF ≈ 0.01 / 0.03 ≈ 0.33, giving opacity ≈ 0.67, scale ≈
            // 0.87, rotation ≈ 13.3° and brightness ≈ 1.11.
            while (tipSeg < tipStops.size - 2 && p > tipStops[tipSeg + 1].first) tipSeg++
            val tipF = ((p - tipStops[tipSeg].first) / (tipStops[tipSeg + 1].first - tipStops[tipSeg].first)).coerceIn(0f, 1f)
            val o = tipStops[tipSeg].second + (tipStops[tipSeg + 1].second - tipStops[tipSeg].second) * tipF
            val s = tipStops[tipSeg].third + (tipStops[tipSeg + 1].third - tipStops[tipSeg].third) * tipF
            val rot = tipRotStops[tipSeg] + (tipRotStops[tipSeg + 1] - tipRotStops[tipSeg]) * tipF
            val b = tipBriStops[tipSeg] + (tipBriStops[tipSeg + 1] - tipBriStops[tipSeg]) * tipF
            // This is the blade tip at design point (28, 88) plus the pixel offset bdx, which is
            // why bdx is not multiplied by u here.
            val cx = 28 * u + bdx; val cy = 88 * u
            // The glow appears only while brightness exceeds 1; at the 1.32 peak its alpha reaches
            // 0.45 times the current opacity.
            if (b > 1f) drawCircle(brush = Brush.radialGradient(listOf(Color.White.copy(alpha = (b - 1f) * 0.45f / 0.32f * o), Color.Transparent), Offset(cx, cy), 6.5f * s * 1.9f * u), radius = 6.5f * s * 1.9f * u, center = Offset(cx, cy))
            // starBurst — 刀尖处旋转的星形闪光（0.86–1.0）
            val starK = o
            val starScale = s
            val starRot = rot
            // Rotating about the tip spins the star in place rather than swinging it around the
            // canvas origin.
            withTransform({ rotate(starRot, Offset(cx, cy)) }) {
                drawPath(starPath(cx, cy, (6.5f * starScale * u)),
                    color = Color.White.copy(alpha = starK))
            }
        }
        // The haze alpha climbs to 0.13 by p = 0.90, 0.20 by 0.92 and 0.26 by 0.94, while its
        // brightness factor peaks at 1.18 at 0.92. At p = 0.92 the drawn alpha is therefore 0.20 ×
        // 1.18 ≈ 0.24.
        if (p > 0.86f) {
            // 磨完瞬间的蓝白冷雾，覆盖刀身表面
            val coolA = when {
                p < 0.90f -> (p - 0.86f) / 0.04f * 0.13f
                p < 0.92f -> 0.13f + (p - 0.90f) / 0.02f * 0.07f
                p < 0.94f -> 0.20f + (p - 0.92f) / 0.02f * 0.06f
                else -> 0.26f
            }
            val coolBri = when {
                p < 0.90f -> 1f + (p - 0.86f) / 0.04f * 0.18f * 0.5f
                p < 0.92f -> 1.09f + (p - 0.90f) / 0.02f * 0.09f
                p < 0.94f -> 1.18f - (p - 0.92f) / 0.02f * 0.18f
                else -> 1f
            }
            drawRoundRect(
                color = Color(0xFFCFE8F5).copy(alpha = (coolA * coolBri).coerceAtMost(1f)),
                topLeft = Offset(30 * u, 88 * u), size = Size(120 * u, 12 * u),
                cornerRadius = CornerRadius(6 * u)
            )
        }
        // Uses the same segment search as the tip. The beam slides from x -8 to 52 along the edge
        // while its alpha rises to 0.95 at p = 0.89, where the 1.28 brightness factor would push
        // it to about 1.22 before it is capped at 1.
        if (p > 0.84f && p < 0.95f) {
            // 横向冷光带；关键帧：(时刻, 不透明度, 横向偏移)
            val efStops = listOf(
                Triple(0.84f, 0f, -8f), Triple(0.865f, 0.48f, 5.6f), Triple(0.89f, 0.95f, 19.2f),
                Triple(0.92f, 0.48f, 35.6f), Triple(0.95f, 0f, 52f)
            )
            var efSeg = 0
            while (efSeg < efStops.size - 2 && p > efStops[efSeg + 1].first) efSeg++
            val efF = ((p - efStops[efSeg].first) / (efStops[efSeg + 1].first - efStops[efSeg].first)).coerceIn(0f, 1f)
            val beam = efStops[efSeg].second + (efStops[efSeg + 1].second - efStops[efSeg].second) * efF
            val beamX = efStops[efSeg].third + (efStops[efSeg + 1].third - efStops[efSeg].third) * efF
            val beamBri = when {
                p < 0.865f -> 1f
                p < 0.89f -> 1f + (p - 0.865f) / 0.025f * 0.28f
                p < 0.92f -> 1.28f - (p - 0.89f) / 0.03f * 0.28f
                else -> 1f
            }
            drawRoundRect(
                color = Color(0xFFEAF7FF).copy(alpha = (beam * beamBri).coerceAtMost(1f)),
                topLeft = Offset((36 + beamX) * u, 92.6f * u),
                size = Size(34 * u, 3 * u), cornerRadius = CornerRadius(1.5f * u)
            )
        }

        // 每段开始时溅起的水珠，lp 为该段起点后 0.11 内的进度（后两段 5 粒，前两段 4 粒）
        val spkVx = floatArrayOf(-7.5f, -1.0f, 4.5f, 9.0f, -4.5f)
        // These per-particle tables are indexed by k; the later two bursts use all five entries,
        // and the first two read only the first four.
        val spkVy = floatArrayOf(-15.0f, -12.0f, -16.5f, -13.5f, -14.5f)
        val spkR  = floatArrayOf(1.30f, 1.60f, 1.20f, 1.50f, 0.95f)
        val spkA  = floatArrayOf(0.85f, 0.95f, 0.80f, 0.90f, 0.88f)
        val spkSt = floatArrayOf(1.38f, 1.22f, 1.38f, 1.43f, 1.19f)
        val spkSq = floatArrayOf(0.83f, 0.84f, 0.80f, 0.68f, 0.77f)
        val spkStarts = listOf(0.06f to 57f, 0.28f to 83f, 0.52f to 57f, 0.76f to 83f)
        // Each burst lasts 0.11 of progress after its stroke start, with origins alternating
        // between x 57 and x 83.
        spkStarts.forEachIndexed { si, (pStart, baseX) ->
            val lp = sub(p, pStart, pStart + 0.11f)
            // Returning from the lambda skips only this burst and works like continue.
            if (lp <= 0f || lp >= 1f) return@forEachIndexed
            val particleCount = if (si >= 2) 5 else 4
            for (k in 0 until particleCount) {
                // Spreads the particle origins to -3, 0, 3, 6 and 9 design units for k = 0 through
                // 4.
                val off = (k - 1) * 3f
                val pos = particlePos(baseX + off, 94f, spkVx[k], spkVy[k], 60f, lp)
                // stretch follows a half sine, reaching spkSt at lp 0.5 and returning to 1 at both
                // ends. squash then shrinks the droplet toward spkSq over the last quarter, so k =
                // 3 reaches 0.68 at lp = 1.
                val stretch = 1f + (spkSt[k] - 1f) * sin(lp * Math.PI.toFloat())
                val squash = if (lp > 0.75f) 1f - (1f - spkSq[k]) * (lp - 0.75f) / 0.25f else 1f
                val a = (1f - lp) * spkA[k]
                drawCircle(Color(0xFFD9E9F2).copy(alpha = a),
                    radius = spkR[k] * stretch * squash * u,
                    center = Offset(pos.x * u, pos.y * u))
            }
        }

        // 蒸汽与水雾（0.08–0.85）
        val mistRate = floatArrayOf(1.35f, 1.62f, 1.44f, 1.56f, 1.30f, 1.68f)
        // These tables hold values for six mist puffs, each indexed by m.
        val mistVx = floatArrayOf(-9.5f, -3.5f, 0.5f, 4.5f, 7.5f, 11f)
        val mistVy = floatArrayOf(-18f, -14.5f, -17f, -15f, -19f, -13.5f)
        val mistR = floatArrayOf(1.9f, 0.9f, 1.55f, 1.1f, 1.8f, 0.95f)
        val mistMsg = floatArrayOf(1.07f, 1.19f, 1.11f, 1.26f, 1.33f, 1.27f)
        val mistMs = floatArrayOf(1.65f, 1.72f, 1.95f, 1.54f, 1.47f, 2.0f)
        val mistMw = floatArrayOf(1.38f, 1.22f, 1.47f, 1.30f, 1.41f, 1.19f)
        if (p in 0.08f..0.85f) {
            for (m in 0..5) {
                // Each puff cycles at its own rate with a 0.16 phase offset, and % 1 restarts it.
                // At p = 0.5 and m = 2, u2 = 0.44 × 1.44 ≈ 0.634, so lp ≈ 0.954, near the end of
                // that puff's life.
                val u2 = (p - 0.06f) * mistRate[m]
                val lp = ((u2 + m * 0.16f) % 1f)
                // Puffs spawn around the moving spark position sx, spaced 3 units apart.
                val pos = particlePos(sx - 8f + m * 3f, 93.4f, mistVx[m], mistVy[m], 66f, lp)
                // Size grows from 0.7 to mistMsg by lp 0.72, then moves toward mistMs; it is
                // divided by 1.2 when drawn.
                val grow = if (lp < 0.72f) 0.7f + (mistMsg[m] - 0.7f) * (lp / 0.72f) else mistMsg[m] + (mistMs[m] - mistMsg[m]) * ((lp - 0.72f) / 0.28f)
                val a = (1f - lp) * (if (m % 2 == 0) 0.65f else 0.80f) * (1f - sin(lp * Math.PI.toFloat()) * 0.25f)
                // Even puffs are pale blue and odd puffs grey, and the odd ones are slightly more
                // opaque.
                val c = if (m % 2 == 0) Color(0xFFCFE8F5) else Color(0xFF9AA7B0)
                drawCircle(c.copy(alpha = a), mistR[m] * (grow / 1.2f) * u, Offset(pos.x * u, pos.y * u))
                // Three triangular pulses of half-width 0.07, centred at lp 0.34, 0.58 and 0.72,
                // add a white highlight. Their weights are mistMw minus 1, 1.14 and 1.24, so m = 5
                // gives 0.19, 0.05 and -0.05.
                val wave = maxOf(0f, 1f - abs(lp - 0.34f) / 0.07f) * (mistMw[m] - 1f) + maxOf(0f, 1f - abs(lp - 0.58f) / 0.07f) * (mistMw[m] - 1.14f) + maxOf(0f, 1f - abs(lp - 0.72f) / 0.07f) * (mistMw[m] - 1.24f)
                if (wave > 0.02f) drawCircle(Color.White.copy(alpha = (wave * 0.5f * (1f - lp)).coerceIn(0f, 1f)), mistR[m] * (grow / 1.2f) * u, Offset(pos.x * u, pos.y * u))
            }
        }
    }

    /*
     * Draws one frame of a potion-pouring animation in which the sword blade is dyed while a bottle
     * tilts, pours, and sets off a splash, ripples, rising bubbles and drifting dust. Every coordinate
     * is in design units and is multiplied by u. Every timing value comes from the progress p, so the
     * same p always produces the same frame. Layers are painted in order: sword, blade dye, bottle,
     * stream and splash crown, ripples, bubbles, then dust. Later layers cover earlier ones.
     */
    /**
     * Holds no fields. drawPotion is a DrawScope extension, so it can only run inside a draw block
     * that supplies that receiver.
     */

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
            val blade = swordPath(110f * u, 8f * u, 88f * u, 5.4f * u)
            clipPath(blade) {
                // The gradient band is centred on y = 40 and reaches spread units above and below
                // it. With dye = 1 it spans y = −6 to 86 and x = 104 to 116.
                val spread = dye * 46f
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF9D7BFF).copy(alpha = (dyeEnv * 0.7f).coerceAtMost(1.0f)),
                            Color(0xFF7FE7C4).copy(alpha = (0.65f * dyeEnv).coerceAtMost(1.0f)),
                            Gold.copy(alpha = (0.6f * dyeEnv).coerceAtMost(1.0f))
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

    /*
     * Draws one frame of a rune-circle animation onto a Compose DrawScope, where p is the animation
     * progress and u turns world units into pixels. drawRunes paints in a fixed order, so later layers
     * cover earlier ones: ground glow, two counter-rotating rings, the hexagram with vertex sparks,
     * the sword, rune glyphs, converging and rising motes, and then pulse, landing, beam, tip-star and
     * sleeve effects. Each layer is timed by windows of p passed to sub, and many multiply a rising
     * window by one minus a later window so the effect appears and then fades. The class holds no
     * fields, so nothing carries over between frames.
     */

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
            drawCircle(GoldDeep.copy(alpha = ((0.35f + 0.65f * lightUp) * rimEnv).coerceIn(0f, 1f)), 44f * u, Offset(cx * u, cy * u), style = Stroke(width = 2.6f * u))
            // 24 ticks at 15° steps cover the full circle. Each tick runs radially from 39.4 to
            // 42.6, just inside the solid ring at 44, and its dot sits at radius 38.2, 0.13 rad
            // further round.
            for (i in 0 until 24) {
                val a = i * 15.0 * PI / 180.0
                val t = 0.5f + 0.5f * lightUp
                drawLine(GoldDeep.copy(alpha = (t * tickEnv).coerceIn(0f, 1f)), Offset((cx + cos(a) * 39.4f).toFloat() * u, (cy + sin(a) * 39.4f).toFloat() * u), Offset((cx + cos(a) * 42.6f).toFloat() * u, (cy + sin(a) * 42.6f).toFloat() * u), strokeWidth = 1.6f * u)
                val a2 = a + 0.13
                drawCircle(Gold.copy(alpha = 0.7f), 0.9f * u, Offset((cx + cos(a2) * 38.2f).toFloat() * u, (cy + sin(a2) * 38.2f).toFloat() * u))
            }
        }
        // 内圈：实线环 + 虚线环，反向旋转
        withTransform({ rotate(innerA, pivot = Offset(cx * u, cy * u)) }) {
            drawCircle(Gold.copy(alpha = ((0.4f + 0.6f * lightUp) * inEnv).coerceIn(0f, 1f)), 34.6f * u, Offset(cx * u, cy * u), style = Stroke(width = 1.8f * u))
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
            drawCircle(Gold.copy(alpha = hubA * pulse.coerceIn(0.3f, 1.15f)), 1.9f * (1f + 0.3f * s) * u, Offset(x * u, y * u))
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
                Gold.copy(alpha = (runeA * peakGain + runeRt[j] * tailB * 0.4f + (if (j % 2 == 1) 0.82f else 0.85f) * echoB * 0.45f).coerceIn(0f, 1f)),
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
                    GoldLight.copy(alpha = (((moteMw[j] - 1f) * mwTri + 1f) * ((et * 0.6f + 0.35f) * moteMo[j] * mfA)).coerceIn(0f, 1f)),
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
                Gold.copy(alpha = ((1f - mt) * 0.75f * rMo[j] * ((rRw[j] - 1f) * (1f - abs(mt - 0.55f) / 0.2f).coerceIn(0f, 1f) + 1f)).coerceIn(0f, 1f)),
                (rRs[j] * 0.22f * sin(mt * PI.toFloat()) + 0.88f) * 1.3f * u,
                Offset((cx + cos(ma) * 40f + sin(5f * mt + j) * 2f) * u, (sin(ma) * 40f + cy - rRise[j] * mt) * u),
            )
        }

        // ── 向外扩散的光环 ──
        val pulseP = sub(p, 0.55f, 0.9f)
        // The ring expands from radius 30 to 57.5 (0.6 to 1.15 times 50) while its alpha falls
        // from 0.8 to 0.
        if (pulseP > 0f && pulseP < 1f) {
            drawCircle(GoldLight.copy(alpha = (1f - pulseP) * 0.8f), (pulseP * 0.55f + 0.6f) * 50f * u, Offset(cx * u, cy * u), style = Stroke(width = 2f * u))
        }

        // ── 落点光晕 + 落点光环 ──
        val landP = sub(p, 0.72f, 0.8f) * (1f - sub(p, 0.86f, 0.97f))
        // Below an alpha of 0.01 the radial gradient is not built at all.
        if (landP > 0.01f) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(GoldLight.copy(alpha = landP), Color.Transparent),
                    center = Offset(110f * u, 52f * u), radius = 12f * u,
                ),
                radius = 12f * u, center = Offset(110f * u, 52f * u),
            )
        }
        val landRing = sub(p, 0.71f, 0.9f)
        if (landRing in 0.01f..0.99f) {
            // The radius grows from 3 to 14.4 as landRing goes from 0 to 1, while alpha fades to
            // 0.
            drawCircle(Gold.copy(alpha = (1f - landRing) * 0.8f), (11.4f * landRing + 3f) * u, Offset(110f * u, 52f * u), style = Stroke(width = 1.6f * u))
        }

        // ── 光柱汇入（p 0.52→0.62 出现；p 0.90→0.97 淡出）──
        val beamA = sub(p, 0.52f, 0.62f) * (1f - sub(p, 0.90f, 0.97f))
        // The 3.2-wide rectangle spans x 108.4..111.6, centred on 110, and runs from y 12 down to
        // 54, just above the landing point.
        if (beamA > 0.01f) drawRect(
            brush = Brush.verticalGradient(
                listOf(GoldLight.copy(alpha = beamA * 0.9f), Gold.copy(alpha = beamA * 0.25f)),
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
                color = GoldLight.copy(alpha = (1f - 0.5f * sleeveP) * 0.9f),
                topLeft = Offset(93f * u, (sy - 4.6f) * u),
                size = Size(34f * u, 9.2f * u),
                style = Stroke(width = 2.2f * u),
            )
        }
    }

    // 内圈旋转角（度）换算为弧度
    private fun rotInRad(rotIn: Float): Double = rotIn * PI / 180.0

    /*
     * Draws small rune glyphs on a Compose canvas, each as a few line segments in local coordinates of
     * about ±5 units, scaled by s and centred on (cx, cy).
     */

    // Draws one of 8 rune glyphs (chosen by kind % 8) as round-capped strokes around (cx, cy), scaled by s.
    private fun DrawScope.drawRuneGlyph(kind: Int, cx: Float, cy: Float, s: Float, color: Color) {
        // Only the circle in case 5 uses this stroke; the segments pass the same width and cap
        // directly.
        val stroke = Stroke(s * 1.7f, cap = StrokeCap.Round)
        // Maps local points to canvas points, e.g. with s = 2 and centre (100, 100), (0, -5) lands
        // at (100, 90).
        fun seg(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, Offset(cx + x1 * s, cy + y1 * s), Offset(cx + x2 * s, cy + y2 * s), s * 1.7f, StrokeCap.Round)
        // A negative kind gives a negative remainder, e.g. -3 % 8 = -3, which falls to the else
        // glyph.
        when (kind % 8) {
            0 -> { seg(0f,-5f,0f,5f); seg(-3.4f,-2.4f,0f,-5f); seg(3.4f,-2.4f,0f,-5f) }
            1 -> { seg(-3.4f,4.4f,0f,-4.4f); seg(0f,-4.4f,3.4f,4.4f); seg(-3.4f,0.6f,3.4f,0.6f) }
            2 -> { seg(0f,-4.6f,0f,4.6f); seg(0f,-1f,3.6f,-4f); seg(0f,2f,-3.6f,4.6f) }
            3 -> { seg(-3.6f,-4.4f,3.6f,-4.4f); seg(3.6f,-4.4f,-3.6f,4.4f); seg(-3.6f,4.4f,3.6f,4.4f) }
            4 -> { seg(0f,-4.6f,3.8f,3.4f); seg(3.8f,3.4f,-3.8f,3.4f); seg(-3.8f,3.4f,0f,-4.6f) }
            5 -> { seg(-3.4f,-3.4f,3.4f,3.4f); seg(3.4f,-3.4f,-3.4f,3.4f)
                   drawCircle(color, s * 4.2f, Offset(cx, cy), style = stroke) }
            6 -> { seg(0f,-4.8f,0f,4.8f); seg(-3.4f,0f,3.4f,0f) }
            else -> { seg(-3.8f,4.4f,0f,-4.4f); seg(0f,-4.4f,3.8f,4.4f) }
        }
    }

    // ---- 其余场景：尚无画稿，各画一个随进度 p 长大的实心圆，颜色各不相同 ----
    private fun drawPlaceholder(scope: DrawScope, p: Float, u: Float, color: Color) {
        scope.drawCircle(color, (8f + 30f * easeOut(p)) * u, Offset(110f * u, 60f * u))
    }

    private fun drawStickScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF654522))
    private fun drawTwirlScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFFFB8E0))
    private fun drawSawScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF848482))
    private fun drawFlameScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFE25822))
    private fun drawLightningScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF0067A5))
    private fun drawThornsScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF2B3D26))
    private fun drawIndomitableScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFF3C300))
    private fun drawGaleScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF00A6A6))
    private fun drawVoidScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF222222))
    private fun drawFateScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFE68FAC))
    private fun drawTimestopScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFA1CAF1))
    private fun drawDevourScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF882D17))
    private fun drawCopyScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFC2B280))
    private fun drawQuenchScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF40C8E0))
    private fun drawFrostScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF1B2A6B))
    private fun drawMoonScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFE8D8F8))
    private fun drawLevitateScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF8DB600))
    private fun drawMoltenScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFF38400))
    private fun drawVinesScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF008856))
    private fun drawSliceScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFDCD300))
    private fun drawHumScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFF99379))
    private fun drawBloodScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFBE0032))
    private fun drawHeavenScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFD000D0))
    private fun drawShuttleScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF875692))
    private fun drawBastionScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFFB3446C))
    private fun drawGreedScene(scope: DrawScope, p: Float, u: Float) = drawPlaceholder(scope, p, u, Color(0xFF5A5AFF))
}
