/*
 * Short haptic patterns played through the system Vibrator, plus a reducedMotion flag. The flag is
 * true when the global animator duration scale is set to 0.
 */
package com.fenrivio.app

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

/** 触感反馈：经系统振动器发出几种短振；系统关掉动画时视为「减弱动效」。 */
class Vib(context: Context) {
    private val appContext = context.applicationContext
    private val vibrator = appContext.getSystemService(Vibrator::class.java)

    /** 系统动画时长缩放为 0 时为 true。 */
    val reducedMotion: Boolean
        get() = Settings.Global.getFloat(appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

    private fun buzz(vararg pattern: Long) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        // Waveform timings alternate off and on, starting with off. The leading 0 makes the first
        // pulse start at once. For example, error plays 40ms on, 60ms off, 40ms on. A repeat index
        // of -1 plays the pattern once.
        v.vibrate(VibrationEffect.createWaveform(longArrayOf(0L) + pattern, -1))
    }

    fun success() = buzz(18L)
    fun error() = buzz(40L, 60L, 40L)
    fun undo() = buzz(12L, 50L, 12L)
    fun deleted() = buzz(30L)
    fun tick() = buzz(6L)
}
