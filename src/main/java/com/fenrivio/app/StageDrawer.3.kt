/*
 * Draws one frame of a knife being sharpened on a stone, computed from a progress value p and a
 * scale u. Every coordinate is written in design units and multiplied by u. The four strokes start
 * at p = 0.06, 0.28, 0.52 and 0.76, and the blade offset, water level, edge glow, splash bursts
 * and stroke-end flashes are all keyed to those boundaries. Layers are painted in this order:
 * stone, water, the translated blade group, the travelling spark, the tip star, the cold haze and
 * beam, then droplets and mist on top. Nothing is stored between calls, so any p can be drawn
 * directly.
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
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.abs
import kotlin.math.sin

/**
 * Holds no fields, and its drawing routine is a private DrawScope extension, so it can only be
 * called inside a DrawScope receiver within this class.
 */
class StageDrawer {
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
                    drawRect(goldLight.copy(alpha = 0.45f * bf), Offset(28 * u, 78 * u), Size(96 * u, 17 * u))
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
            drawRoundRect(goldDeep, Offset(122.5f * u, 78.5f * u), Size(4 * u, 14 * u), CornerRadius(2 * u))
            drawRoundRect(goldDeep, Offset(164 * u, 78.5f * u), Size(4 * u, 14 * u), CornerRadius(2 * u))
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
}
