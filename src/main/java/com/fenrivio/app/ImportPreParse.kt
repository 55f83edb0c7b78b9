/*
 * Counts the distinct days an import text covers and the lines it cannot use. Each line is
 * normalized, split at its first comma into date and detail, and kept only when the date is real
 * and the detail is a time or a count. Kept dates become zero-padded keys, so 2024/3/5 and
 * 2024-03-05 count once.
 */
package com.fenrivio.app

import java.time.LocalDate

/** 导入预解析：统计「日期,时刻/次数」行覆盖的天数 + 跳过行数 */
object ImportPreParse {
    data class Result(val days: Int, val skipped: Int)

    fun parse(text: String): Result {
        var t = text.removePrefix("\uFEFF")
        val fullDate = Regex("""^(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})$""")
        val mdDate = Regex("""^(\d{1,2})月(\d{1,2})日$""")
        val timeRe = Regex("""^\d{1,2}:\d{2}$""")
        val countRe = Regex("""^\d+\s*(次)?$""")
        val days = HashSet<String>()
        var skipped = 0
        for (rawLine in t.split(Regex("\r?\n"))) {
            var line = rawLine.map {
                when (it) {
                    '\u3000' -> ' '
                    '，' -> ','
                    '：' -> ':'
                    '\uff1b' -> ';' // ；
                    else -> it
                }
            }.joinToString("").trim()
            if (line.isEmpty()) continue
            // Header lines are dropped without counting as skipped.
            if (line.contains("日期", ignoreCase = false) || line.lowercase().startsWith("date")) continue
            val comma = line.indexOf(',')
            if (comma < 0) { skipped++; continue }
            val datePart = line.substring(0, comma).trim()
            val detail = line.substring(comma + 1).trim()
            var y = -1; var m = -1; var d = -1
            fullDate.matchEntire(datePart)?.let {
                y = it.groupValues[1].toInt(); m = it.groupValues[2].toInt(); d = it.groupValues[3].toInt()
            } ?: run {
                mdDate.matchEntire(datePart)?.let {
                    // Month-day dates take the current year.
                    y = LocalDate.now().year; m = it.groupValues[1].toInt(); d = it.groupValues[2].toInt()
                }
            }
            if (y < 0) { skipped++; continue }
            try {
                // Impossible dates such as 2024-2-30 make LocalDate.of throw, so the line is
                // skipped.
                LocalDate.of(y, m, d)
            } catch (e: Exception) { skipped++; continue }
            // The detail must look like 8:30, 3, 3次 or 3 次.
            if (!timeRe.matches(detail) && !countRe.matches(detail)) { skipped++; continue }
            days.add(String.format("%04d-%02d-%02d", y, m, d))
        }
        return Result(days.size, skipped)
    }
}
