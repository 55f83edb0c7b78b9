/*
 * Draws one animated forging stage onto a Compose DrawScope from just a progress value p and a
 * scale factor u. Every shape is placed in fixed design coordinates multiplied by u, and all
 * timing comes from p, so each call builds its frame from local values only. Three hammer hits at
 * fixed p values feed the quantities the layers share: heat, billet squash, hammer angle and spark
 * timing. Layers are painted back to front in call order, so a later layer overlays an earlier
 * one, ending with the background glow and a pass inside inVirtual.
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
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds no fields; drawForge is a private DrawScope extension, so it can only run inside this
 * class with a DrawScope receiver.
 */
internal class StageDrawer {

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
        drawSword(0f, 0f, 99f, finishW, hitVal * (1f - finishW), u)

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
}
