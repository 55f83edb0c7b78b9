package com.fenrivio.app

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 各功能所依赖的规则：导入预解析、时制、警示分档、统计、客户端的错误与重新登录。 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun importPreParseCountsDaysAndSkipsWhatItCannotRead() {
        val text = "\uFEFF日期,时刻\n2026-03-01,08:15\n2026/3/1,9:00\n3月2日，3次\n2026-02-30,08:00\n2026-03-03,午饭后\n没有逗号\n\n"
        assertEquals(ImportPreParse.Result(days = 2, skipped = 3), ImportPreParse.parse(text))
    }

    @Test fun twelveHourFormatCoversMidnightNoonAndBlank() {
        assertEquals("12:05 AM", Fmt.formatTime("00:05", "12"))
        assertEquals("12:00 PM", Fmt.formatTime("12:00", "12"))
        assertEquals("01:30 PM", Fmt.formatTime("13:30", "12"))
        assertEquals("13:30", Fmt.formatTime("13:30", "24"))
        assertEquals("", Fmt.formatTime(null, "12"))
    }

    @Test fun warnTiersCapAtFiveAndFillInTheCount() {
        val warns = mapOf(1 to listOf("第 {n} 次"), 5 to listOf("已经 {n} 次了"))
        assertEquals("第 0 次", Fmt.pickWarn(warns, 0))
        assertEquals("已经 7 次了", Fmt.pickWarn(warns, 7))
        assertNull(Fmt.pickWarn(warns, 3))
        assertEquals(NotifyKind.CAUTION, Fmt.tierKind(3))
        assertEquals(NotifyKind.DANGER, Fmt.tierKind(9))
    }

    @Test fun statsWeekStartsOnMondayAcrossTheMonthEdge() {
        fun day(key: String, n: Int) = key to DayRecord(key, n, emptyList())
        val byDate = mapOf(day("2026-11-29", 5), day("2026-11-30", 2), day("2026-12-02", 1), day("2026-12-07", 4))
        assertEquals(Stats(monthTotal = 5, weekTotal = 3, days = 4), computeStats(byDate, LocalDate.of(2026, 12, 2)))
    }

    @Test fun clientLogsInAgainWhenTheSessionIsGoneAndPassesServerErrorsOn() {
        val server = TestServer.start()
        try {
            val api = serverApi("alice", "pw")
            // 另一处退出会结束 alice 的全部会话；有密码的客户端悄悄重新登录
            runBlocking { serverApi("alice", "pw").logout() }
            runBlocking { api.add(Fmt.todayKey(), 1, "08:00") }
            assertEquals(1, runBlocking { api.fetchRecords() }.byDate[Fmt.todayKey()]?.count)
            // 没有密码就不能重新登录：401 变成「登录已过期」
            val expired = assertThrows(ApiException::class.java) { runBlocking { serverApi(cookie = api.cookie + "x").fetchRecords() } }
            assertEquals(401, expired.code)
            assertEquals("登录已过期，请重新登录", expired.message)
            val refused = assertThrows(ApiException::class.java) { runBlocking { api.adminUsers() } }
            assertEquals(403, refused.code)
            assertEquals("需要管理员权限", refused.message)
        } finally {
            server.stop()
        }
    }
}
