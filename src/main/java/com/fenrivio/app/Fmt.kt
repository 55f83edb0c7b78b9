/*
 * Formats and parses yyyy-MM-dd day keys, shows stored HH:mm times in 12- or 24-hour style, and
 * maps a count to one of five tiers. The tier chooses both a random warning text and a
 * notification kind. parseKey and the stats code read back strings made by keyOf, so they all
 * share the same pattern.
 */
package com.fenrivio.app

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random

/** 日期 / 时间 / 提示文案 / 分级工具。 */
object Fmt {

    private val keyFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val hmFmt  = DateTimeFormatter.ofPattern("HH:mm")
    private val weekCn = arrayOf("一", "二", "三", "四", "五", "六", "日")

    fun keyOf(d: LocalDate): String = d.format(keyFmt)
    fun parseKey(k: String): LocalDate = LocalDate.parse(k, keyFmt)
    fun todayKey(): String = keyOf(LocalDate.now())
    fun nowTimeStr(): String = LocalTime.now().format(hmFmt)

    /** 时间显示按用户的"时间制式"偏好转换（24 / 12 小时）。 */
    fun formatTime(t: String?, hourFormat: String): String {
        if (t.isNullOrBlank()) return ""
        // Any preference other than exactly "12" returns the stored text unchanged.
        if (hourFormat != "12") return t
        val parts = t.split(":")
        if (parts.size != 2) return t
        val h = parts[0].toIntOrNull() ?: return t
        val ap = if (h < 12) "AM" else "PM"
        // For example, "00:05" becomes 12:05 AM and "13:30" becomes 01:30 PM; the minutes are
        // copied through as written.
        val h12 = if (h % 12 == 0) 12 else h % 12
        return String.format("%02d:%s %s", h12, parts[1], ap)
    }

    /** 5 档分级（≥6 封顶沿用第五档）。 */
    fun tierOf(cnt: Int): Int = minOf(maxOf(cnt, 1), 5)

    fun pickWarn(warns: Map<Int, List<String>>, cnt: Int): String? {
        // A count of zero or less falls into tier 1, and a count above 5 falls into tier 5. A
        // missing or empty tier gives null, and {n} is filled with the raw count, so 7 stays 7.
        val pool = warns[tierOf(cnt)].orEmpty()
        return if (pool.isEmpty()) null else pool[Random.nextInt(pool.size)].replace("{n}", cnt.toString())
    }

    /** 5 档分级 → Notify 色码（SUCCESS / SOFT / CAUTION / WARNING / DANGER）。 */
    fun tierKind(cnt: Int): NotifyKind = when (tierOf(cnt)) {
        1    -> NotifyKind.SUCCESS
        2    -> NotifyKind.SOFT
        3    -> NotifyKind.CAUTION
        4    -> NotifyKind.WARNING
        else -> NotifyKind.DANGER
    }

    /** 中文日期行，含星期。 */
    fun dateLineCn(d: LocalDate): String {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes
        // weekCn from Monday.
        val wk = weekCn[d.dayOfWeek.value - 1]
        return "${d.year}年${d.monthValue}月${d.dayOfMonth}日 · 星期$wk"
    }

    /** 编辑器内的小标题，如 "3月19日 · 4 次"。 */
    fun editorTitle(d: LocalDate, count: Int): String =
        "${d.monthValue}月${d.dayOfMonth}日 · $count 次"
}
