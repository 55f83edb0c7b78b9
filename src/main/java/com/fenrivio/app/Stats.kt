/*
 * Sums per-day counts into month, Monday-start week and recorded-day totals for today.
 */
package com.fenrivio.app

import java.time.LocalDate

/** 今日卡片的统计：本月合计、本周合计、有记录的天数。 */
data class Stats(val monthTotal: Int, val weekTotal: Int, val days: Int)

fun computeStats(byDate: Map<String, DayRecord>, today: LocalDate): Stats {
    val ym = String.format("%04d-%02d", today.year, today.monthValue)
    val monthTotal = byDate.entries.filter { it.key.startsWith(ym) }.sumOf { it.value.count }
    // On a Wednesday dayOfWeek is 3, so two days are subtracted; days with no record count as
    // zero.
    val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
    var weekTotal = 0
    for (i in 0..6) weekTotal += byDate[Fmt.keyOf(monday.plusDays(i.toLong()))]?.count ?: 0
    return Stats(monthTotal, weekTotal, byDate.size)
}
