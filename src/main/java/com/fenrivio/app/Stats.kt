package com.fenrivio.app

/** 今日卡片的统计：本月合计、本周合计、有记录的天数。 */
data class Stats(val monthTotal: Int, val weekTotal: Int, val days: Int)
