/*
 * Synthesizes short mono sound effects from code and plays them. A scene key goes through
 * recipe(), which takes a dedicated() list first, then an ALIAS base name, then a base recipe by
 * its own name, and yields a list of Tone; playBell uses bellRecipe() instead. render mixes every
 * tone into one 16-bit buffer on a new background thread, using a sine or filtered noise with a
 * linear frequency sweep and exponential decay. It then plays the buffer through a static
 * AudioTrack and releases it after the clip length. Each call has its own buffer, random generator
 * and track, so calls share only constants.
 */
package com.fenrivio.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * 场景配乐 Sfx.kt
 * 按配方合成短音（正弦 / 低通噪声，可叠加），经 AudioTrack 播放。
 * 专属配方见 dedicated()；其余场景走原语别名（potion/forge/runes/saw/wipe/stick/…）。另有 bellRecipe()（回合铃铛）、playScene/playBell。
 */
object Sfx {

    /**
     * Sample rate in Hz, used both to convert milliseconds to sample counts in render and as the
     * AudioTrack rate, so the two always agree.
     */
    private const val SR = 22050

    /**
     * Maps a scene key to a base recipe name in one hop; the result is matched directly in
     * recipe() and is never looked up again, so base names must not be keys here.
     */
    private val ALIAS = mapOf(
        "flame" to "forge", "lightning" to "sharpen", "frost" to "sharpen", "slice" to "sharpen",
        "thorns" to "runes", "indomitable" to "forge",
        "vines" to "runes", "gale" to "twirl", "void" to "potion", "levitate" to "twirl",
        "fate" to "runes", "timestop" to "runes", "devour" to "potion", "copy" to "sharpen",
        "quench" to "forge", "moon" to "runes", "molten" to "forge", "hum" to "runes",
        "blood" to "potion", "heaven" to "forge", "shuttle" to "twirl", "bastion" to "forge",
        "greed" to "potion"
    )

    /**
     * One mixed voice. It starts atMs into the clip and lasts durMs. Its frequency moves linearly
     * from f0 to f1, it is scaled by gain, and its envelope falls as exp(-decay·progress) over its
     * own length. If noise is true it uses filtered noise instead of a sine.
     */
    private class Tone(val atMs: Int, val durMs: Int, val f0: Double, val f1: Double, val gain: Double, val noise: Boolean = false, val decay: Double = 6.0)

    /** 专属配方。若返回 null，recipe() 回落到原语集别名。 */
    private fun dedicated(k: String): List<Tone>? = when (k) {
        // 时间停止：铜镜扣击 + 延长泛音 + 尖贝
        "timestop" -> listOf(
            Tone(300, 50, 1800.0, 1200.0, 0.18, true, 4.0),     // 铜镜扣击
            Tone(500, 50, 1800.0, 1200.0, 0.18, true, 4.0),     // 双响
            Tone(640, 420, 1567.98, 1567.98, 0.20),  // G6 延长泛音
            Tone(640, 500, 2349.32, 2349.32, 0.10),  // 上方纯泛音
            Tone(1300, 300, 1567.98, 1567.98, 0.07), // 尖贝
            Tone(1950, 300, 1567.98, 1567.98, 0.045)
        )
        // 吞噬：一连串咀嚼声 + 喉鸣尾巴
        "devour" -> listOf(
            Tone(500, 130, 500.0, 950.0, 0.26, false, 3.0),     // 脆响 onset
            Tone(830, 120, 620.0, 1100.0, 0.22, false, 3.0),    // 二响
            Tone(1150, 130, 480.0, 900.0, 0.22, false, 3.0),    // 三响
            Tone(1640, 300, 196.0, 68.0, 0.34, false, 2.2),     // 喉鸣尾巴
            Tone(2150, 320, 783.99, 783.99, 0.13),  // 佛头
            Tone(2300, 380, 1046.5, 1046.5, 0.12)   // 酒吞佛大笑帧
        )
        // 远古潜龙：深渊低共鸣 → 苏醒
        "heaven" -> listOf(
            Tone(480, 240, 120.0, 70.0, 0.5),      // 深渊低共鸣 ~120Hz
            Tone(480, 160, 1046.5, 990.0, 0.20),    // 重踏 onset
            Tone(460, 500, 300.0, 120.0, 0.14, true, 1.4), // 龙皮磨擦
            Tone(1500, 70, 2800.0, 2000.0, 0.09, true, 3.0), // 鳞片声（3发交错）
            Tone(1950, 70, 2600.0, 1900.0, 0.09, true, 3.0),
            Tone(2350, 80, 2400.0, 1800.0, 0.08, true, 3.0)
        )
        // 中液烛龙：滴落的滚烫岩浆（低频湿滴声）
        "molten" -> listOf(
            Tone(450, 170, 300.0, 620.0, 0.22, false, 3.0),     // 滴落 onset
            Tone(820, 160, 340.0, 680.0, 0.20, false, 3.0),    // 二响
            Tone(1180, 170, 310.0, 640.0, 0.20, false, 3.0),    // 三响
            Tone(1560, 160, 360.0, 720.0, 0.18, false, 3.0),    // 四响
            Tone(1950, 170, 330.0, 660.0, 0.17, false, 3.0),    // 五响
            Tone(1420, 260, 2093.0, 2093.0, 0.13), // C7 纯撞击 onset
            Tone(2080, 280, 2349.32, 2349.32, 0.12)
        )
        // 焚星淬体：蒸汽爆 + 氧化物脱落
        "quench" -> listOf(
            Tone(520, 220, 900.0, 380.0, 0.26, true, 2.0),      // 蒸汽爆 onset
            Tone(780, 130, 3400.0, 2600.0, 0.13, true, 2.6),   // 氧化物脱落（噼啪）
            Tone(1080, 120, 3600.0, 2700.0, 0.12, true, 2.6),
            Tone(1400, 120, 3300.0, 2500.0, 0.12, true, 2.6),
            Tone(1700, 110, 3500.0, 2600.0, 0.11, true, 2.6),
            Tone(1980, 110, 3200.0, 2400.0, 0.10, true, 2.6),
            Tone(2300, 380, 1174.66, 1174.66, 0.13) // D6 纯真收束
        )
        // 荆棘再生：周失号声 + 扎入 + 悲鸣
        "thorns" -> listOf(
            Tone(450, 300, 523.25, 523.25, 0.12),   // C 大调三和弦
            Tone(750, 300, 659.25, 659.25, 0.12),
            Tone(1050, 340, 783.99, 783.99, 0.12),
            Tone(1410, 90, 1600.0, 700.0, 0.30, true, 3.2),    // 荆棘扎入 onset
            Tone(1410, 200, 196.0, 130.0, 0.32),    // 义鸣 onset
            Tone(1500, 300, 1318.51, 1318.51, 0.13) // 锋 onset
        )
        // 镜像：旋律合成化
        "copy" -> listOf(
            Tone(350, 220, 1046.5, 1046.5, 0.13),   // C6 上升
            Tone(590, 220, 1318.51, 1318.51, 0.13), // E6
            Tone(830, 220, 1567.98, 1567.98, 0.13), // G6
            Tone(1070, 240, 1760.0, 1760.0, 0.13),  // A6
            Tone(1500, 420, 2093.0, 2093.0, 0.17),  // C7 高音
            Tone(1500, 110, 2400.0, 1600.0, 0.12, true, 3.0)   // 铃声
        )
        // 命运（掷骰）：骰子滚动 + 落定
        "fate" -> listOf(
            Tone(320, 45, 2000.0, 1400.0, 0.16, true, 4.0),     // 骰子触碰 7 发（交错）
            Tone(520, 45, 2000.0, 1400.0, 0.16, true, 4.0),
            Tone(740, 45, 2000.0, 1400.0, 0.16, true, 4.0),
            Tone(990, 45, 2000.0, 1400.0, 0.17, true, 4.0),
            Tone(1270, 45, 2000.0, 1400.0, 0.17, true, 4.0),
            Tone(1580, 50, 2000.0, 1400.0, 0.18, true, 4.0),
            Tone(1900, 50, 2000.0, 1400.0, 0.18, true, 4.0),
            Tone(2240, 70, 900.0, 500.0, 0.30, true, 3.0),     // 撞击 onset
            Tone(2380, 50, 1400.0, 900.0, 0.20, true, 3.5),    // 掷出 fling
            Tone(2420, 420, 1567.98, 1567.98, 0.18) // G6 归结主音 sustain
        )
        // 飘空：噪声风声
        "gale" -> listOf(
            Tone(140, 480, 500.0, 1900.0, 0.10, true, 1.0),     // 声涌（噪声升 pitch）
            Tone(150, 2400, 500.0, 1500.0, 0.16, true, 0.7)   // 风鸣 sustain
        )
        // 烈焰幻灭：噪声合成
        "flame" -> listOf(
            Tone(250, 2200, 400.0, 240.0, 0.13, true, 0.8),    // 死灰风堆
            Tone(600, 60, 2000.0, 1300.0, 0.10, true, 3.4),    // 雨声（6发交错）
            Tone(980, 60, 2200.0, 1400.0, 0.10, true, 3.4),
            Tone(1330, 60, 1900.0, 1200.0, 0.10, true, 3.4),
            Tone(1690, 60, 2300.0, 1500.0, 0.09, true, 3.4),
            Tone(2030, 70, 2100.0, 1300.0, 0.09, true, 3.4),
            Tone(2330, 70, 2400.0, 1600.0, 0.08, true, 3.4)
        )
        // 黑暗切割：横切 + E7 回声 + A7 闪光
        "slice" -> listOf(
            Tone(1060, 200, 2600.0, 900.0, 0.24, true, 1.6),   // 横切 swoop
            Tone(1320, 260, 2637.0, 2637.0, 0.14),  // E7 高音回声
            Tone(1390, 300, 3520.0, 3520.0, 0.10)  // A7 上方闪光
        )
        // 迅雷落击：撕裂 → 纯真爆裂
        "lightning" -> listOf(
            Tone(400, 130, 3000.0, 900.0, 0.26, true, 2.2),      // 天之劫雷 onset
            Tone(420, 320, 220.0, 55.0, 0.40),     // 纯真爆裂 A3 → A1
            Tone(620, 70, 3400.0, 2600.0, 0.13, true, 3.0),    // 姬鼠电声（5发交错）
            Tone(920, 70, 3200.0, 2400.0, 0.12, true, 3.0),
            Tone(1260, 80, 3000.0, 2200.0, 0.11, true, 3.0),
            Tone(1580, 80, 2800.0, 2000.0, 0.10, true, 3.0),
            Tone(1820, 90, 3400.0, 1800.0, 0.13, true, 3.0),
            Tone(2480, 200, 3600.0, 2800.0, 0.09, true, 2.6) // 收尾电泳
        )
        // 无愧：锻造合成化 + 英雄合唱 sustain
        "indomitable" -> listOf(
            Tone(980, 200, 130.0, 80.0, 0.50),      // 铁砧 onset
            Tone(980, 130, 1174.66, 1108.0, 0.20),  // D6 敲击
            Tone(1150, 260, 1567.98, 1567.98, 0.10), // G6 升华
            Tone(1450, 260, 1760.0, 1760.0, 0.10),   // A6 升华
            Tone(1750, 300, 2093.0, 2093.0, 0.10),  // C7 升华
            Tone(2320, 480, 1318.51, 1318.51, 0.16)  // E6 圣歌铃声 sustain
        )
        // 灵魂之灯/交替：汽笛呜咽 + 风鸣
        "shuttle" -> listOf(
            Tone(70, 120, 1800.0, 2600.0, 0.09, true, 3.0),     // 汽笛 toot
            Tone(150, 2400, 500.0, 1500.0, 0.16, true, 0.7)   // 风鸣延音
        )
        else -> null
    }

    /**
     * Returns an empty list for a key that no branch knows, and render then plays nothing.
     */
    private fun recipe(k: String): List<Tone> {
        // A dedicated recipe wins over an alias. For example, "timestop" plays its own six tones
        // rather than "runes", while "frost", which has no dedicated entry, falls through to
        // "sharpen".
        dedicated(k)?.let { return it }
        // A key missing from ALIAS is matched as itself, so "saw" or "wipe" can be passed
        // directly.
        return when (ALIAS[k] ?: k) {
            "potion" -> listOf( // 吮吸：五次吸入
                Tone(500, 130, 500.0, 950.0, 0.28, false, 3.0),
                Tone(760, 120, 620.0, 1100.0, 0.24, false, 3.0),
                Tone(1030, 140, 450.0, 900.0, 0.26, false, 3.0),
                Tone(1330, 120, 700.0, 1250.0, 0.22, false, 3.0),
                Tone(1620, 150, 540.0, 1020.0, 0.24, false, 3.0)
            )
            "saw" -> listOf( // 锯痕：来回扫频噪声
                Tone(200, 480, 800.0, 1600.0, 0.18, true, 1.0),
                Tone(750, 480, 1600.0, 800.0, 0.18, true, 1.0),
                Tone(1300, 480, 800.0, 1600.0, 0.18, true, 1.0),
                Tone(1850, 480, 1600.0, 800.0, 0.18, true, 1.0)
            )
            "wipe" -> { // 七之抹消：橡皮辗过 电子余韵
                // Two 700 ms noise sweeps, one rising and one falling, starting 1000 ms apart.
                listOf(Tone(250, 700, 1200.0, 2200.0, 0.14, true, 1.1), Tone(1250, 700, 2200.0, 1200.0, 0.14, true, 1.1))
            }
            "forge" -> listOf( // 锻炉：三记重锤，各带金属泛音
                Tone(300, 260, 150.0, 90.0, 0.55),
                Tone(300, 180, 1244.0, 1180.0, 0.16),
                Tone(1100, 260, 150.0, 90.0, 0.6),
                Tone(1100, 180, 1244.0, 1180.0, 0.18),
                Tone(1900, 340, 140.0, 85.0, 0.65),
                Tone(1900, 240, 1318.0, 1240.0, 0.2)
            )
            "runes" -> listOf( // 符文：G6 → C7 → E7 → G7 上行嗡鸣
                Tone(250, 700, 1567.98, 1567.98, 0.22),
                Tone(520, 700, 2093.0, 2093.0, 0.2),
                Tone(790, 800, 2637.0, 2637.0, 0.18),
                Tone(1150, 900, 3135.96, 3135.96, 0.16)
            )
            "stick" -> listOf( // 鲁莽一棍：扫频棍风
                Tone(250, 300, 700.0, 1300.0, 0.2, true, 1.6),
                Tone(750, 300, 1300.0, 700.0, 0.2, true, 1.6),
                Tone(1250, 300, 700.0, 1300.0, 0.2, true, 1.6),
                Tone(1750, 320, 1300.0, 700.0, 0.2, true, 1.6)
            )
            "twirl" -> listOf(Tone(150, 2400, 500.0, 1500.0, 0.16, true, 0.7))
            "sharpen" -> listOf(
                Tone(450, 620, 900.0, 2400.0, 0.2, true, 1.2),
                Tone(1310, 620, 2400.0, 900.0, 0.2, true, 1.2),
                Tone(1980, 620, 900.0, 2600.0, 0.22, true, 1.2)
            )
            else -> emptyList()
        }
    }

    /** 回合开始铃铛配方：G6 与 B6 两记铃声，各带高八度泛音。 */
    private fun bellRecipe(): List<Tone> = listOf(
        Tone(0, 1100, 1567.98, 1567.98, 0.30, decay = 4.2),   // G6
        Tone(0, 800, 3135.96, 3135.96, 0.10, decay = 5.5),   // G7 泛音
        Tone(210, 1200, 1975.53, 1975.53, 0.30, decay = 4.2), // B6
        Tone(210, 850, 3951.07, 3951.07, 0.09, decay = 5.5)  // B7 泛音
    )

    /**
     * Returns at once because synthesis and playback run on their own thread.
     */
    fun playScene(sceneKey: String) = render(recipe(sceneKey))

    /** 回合开始铃铛（独立播放，不经场景配方回退）。 */
    fun playBell() = render(bellRecipe())

    /**
     * Each call builds a separate track, so overlapping calls play on top of each other rather
     * than queueing.
     */
    private fun render(tones: List<Tone>) {
        // Returns early because maxOf below throws on an empty list.
        if (tones.isEmpty()) return
        Thread {
            // Any failure, from synthesis or from the AudioTrack builder, write or play, ends the
            // thread with no sound and no error.
            try {
                // Clip length is the latest tone end plus a 60 ms tail, capped at 4200 ms. For
                // "fate" the latest end is 2420+420 = 2840 ms, giving 2900 ms.
                val total = (tones.maxOf { it.atMs + it.durMs } + 60).coerceAtMost(4200)
                // Converts to samples with integer math, e.g. 2900·22050/1000 = 63945. At the cap,
                // 4200·22050 is still within Int range.
                val n = total * SR / 1000
                val buf = ShortArray(n)
                // Fixed seed, shared across all tones in list order. A tone's noise therefore
                // depends on how many noise samples the earlier tones drew, yet each render of the
                // same recipe produces the same buffer.
                val rnd = Random(1234567) // 确定性：同一配方每次噪声结构一致
                for (t in tones) {
                    // Start sample of the tone; atMs 500 gives 11025.
                    val start = t.atMs * SR / 1000
                    val len = t.durMs * SR / 1000
                    // Filter state, reset for each tone so one noise voice does not carry into the
                    // next.
                    var lp = 0.0
                    for (i in 0 until len) {
                        // Samples past the buffer end are dropped, which cuts off any tone that
                        // runs beyond the 4200 ms cap.
                        val idx = start + i; if (idx >= n) break
                        // Progress through the tone, running from 0 up to (len-1)/len, so the
                        // envelope and sweep never quite reach their end values.
                        val ph = i.toDouble() / len
                        // Starts at 1 and ends near exp(-decay); decay 6 ends at about 0.0025,
                        // while decay 0.7 still leaves about half the level.
                        val env = exp(-t.decay * ph)
                        // Linear sweep, e.g. the "devour" tail goes from 196 Hz at the start to
                        // about 68 Hz at the end.
                        val f = t.f0 + (t.f1 - t.f0) * ph
                        val v = if (t.noise) {
                            // Uniform white noise in [-1, 1).
                            val w = rnd.nextDouble() * 2 - 1
                            // The smoothing coefficient follows the swept frequency: 1300 Hz gives
                            // 0.5, and 2600 Hz or more gives 1, so higher f lets more of the noise
                            // through.
                            val cutoff = (f / 2600.0).coerceIn(0.0, 1.0)
                            // One-pole smoothing step, where the filter moves 0.30·cutoff of the
                            // way toward the new noise sample.
                            lp += cutoff * 0.30 * (w - lp)
                            // Scales the filtered value by 2.4 before the envelope and gain are
                            // applied.
                            lp * 2.4
                        } else sin(2 * PI * f * i / SR)
                        // Adds to what earlier tones left in the slot, so tones that overlap in
                        // time are mixed by summation.
                        var s = buf[idx].toInt() + (v * env * t.gain * 32767).toInt()
                        // Clamps before conversion to Short so that loud overlaps saturate instead
                        // of wrapping to the opposite sign.
                        if (s > 32767) s = 32767
                        if (s < -32767) s = -32767
                        buf[idx] = s.toShort()
                    }
                }
                // Static mode needs the whole clip up front; the buffer is n·2 bytes because each
                // mono 16-bit sample takes two bytes.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(n * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // The full buffer is written before play(), as static mode requires.
                track.write(buf, 0, n)
                track.play()
                // Sleeps for the clip length plus 120 ms so that release() does not stop playback
                // early.
                Thread.sleep(total.toLong() + 120)
                // Frees the native track once playback is over; each render owns exactly one
                // track.
                track.release()
            } catch (_: Exception) { /* 音频不可用时静默 */ }
        }.start()
    }
}
