/*
 * Robolectric UI tests for the main screen against a fresh TestServer. They check the calendar
 * heat cells and month paging, the today card's totals, and the enchant flow through the UI, the
 * server and a shadow home-screen widget. They also check undo, which takes away the latest time
 * and is refused once nothing is left. Records are seeded and read back through separate API
 * clients logged in as alice.
 */
package com.fenrivio.app

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val server = TestServer.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Today is captured once when the test is built, and the expected totals are all worked out
     * from it.
     */
    private val today = LocalDate.now()

    @After fun stop() = server.stop()

    private fun seed(date: LocalDate, vararg times: String) = runBlocking {
        val api = serverApi("alice", "pw")
        times.forEach { api.add(Fmt.keyOf(date), 1, it) }
    }

    private fun serverDay(date: LocalDate) = runBlocking { serverApi("alice", "pw").fetchRecords() }.byDate[Fmt.keyOf(date)]
    private fun serverCount(date: LocalDate) = serverDay(date)?.count ?: 0

    /**
     * This returns how many clickable nodes show both the day number and the given count, so 1
     * means exactly one matching cell.
     */
    private fun dayCell(date: LocalDate, count: Int) =
        rule.onAllNodes(hasClickAction() and hasText("${date.dayOfMonth}") and hasText("$count")).fetchSemanticsNodes().size

    @Test fun calendarAndTodayCardShowTheServersRecords() {
        val lastMonth = today.minusMonths(1).withDayOfMonth(10)
        seed(today, "08:00", "21:30")
        seed(today.minusDays(1), "12:00")
        seed(lastMonth, "01:00", "02:00", "03:00")
        rule.login()
        rule.waitFor("今天 2 次")
        val yesterday = today.minusDays(1)
        // Today's 2 always count toward the month, and yesterday's 1 counts only if it is in the
        // same month. On the 1st this gives 2. Last month's three records are never included.
        val month = 2 + (if (yesterday.month == today.month) 1 else 0)
        // Yesterday is in the same Monday-start week unless today is a Monday. Every other day
        // adds its 1 to today's 2, giving 3.
        val week = 2 + (if (today.dayOfWeek.value > 1) 1 else 0)
        // Three distinct dates were seeded, so the day total is 3.
        rule.waitFor("本月 $month 次 · 本周 $week 次 · 共 3 天")
        assertEquals(1, dayCell(today, 2))
        rule.click("‹")
        rule.waitFor("${lastMonth.year}年${lastMonth.monthValue}月")
        assertEquals(1, dayCell(lastMonth, 3))
        // 表头的「日」与周日那一列对齐
        val sunday = lastMonth.withDayOfMonth(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        val header = rule.onNodeWithText("日").getBoundsInRoot()
        val cell = rule.onAllNodes(hasClickAction() and hasText("${sunday.dayOfMonth}")).onFirst().getBoundsInRoot()
        // The centre of the Sunday cell and the centre of the header label must match to within
        // 0.5 units.
        assertEquals((cell.left + cell.right).value / 2, (header.left + header.right).value / 2, 0.5f)
    }

    @Test fun enchantAddsOneAtOnceAndOnTheServerAndInTheWidget() {
        // Creating a widget through the shadow manager gives refreshAll a widget id to update.
        val widgets = shadowOf(AppWidgetManager.getInstance(rule.activity))
        val widget = widgets.createWidget(SiJiWidget::class.java, R.layout.widget)
        fun widgetCount() = widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_count)?.text.toString()
        rule.login()
        rule.waitFor("今天 0 次")
        rule.click("附魔 +1")
        // The count is checked straight after the click, before any server wait, so the increment
        // has to show locally at once.
        assertEquals(1, rule.controller.todayRecord().count)
        assertNotNull(rule.controller.stageScene)
        rule.waitFor("已附魔")
        rule.waitUntil(10_000) { serverCount(today) == 1 }
        rule.waitFor("今天 1 次")
        // 首次附魔的广播要等铃声与提示条过去，之后才刷新小部件
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // waitForIdle runs on each poll, so the widget's coroutine gets a chance to finish between
        // checks.
        rule.waitUntil(10_000) { rule.waitForIdle(); widgetCount() == "1" }
    }

    @Test fun undoRemovesTodaysLastAndIsRefusedWhenNothingIsLeft() {
        /** 点撤回，等「已撤回」和之后的重新加载，再让提示条到时收起，免得它盖住下一条提示。 */
        fun undo() {
            rule.click("撤回")
            rule.waitFor("已撤回")
            rule.waitUntil(10_000) { !rule.controller.loading }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        }
        seed(today, "21:30", "09:00")
        rule.login()
        rule.waitFor("今天 2 次")
        undo()
        rule.waitFor("今天 1 次")
        // 撤回的是时刻最晚的一条
        assertEquals("09:00", serverDay(today)!!.entries.single().time)
        undo()
        // After two undos the server keeps no records for today either, which serverCount confirms
        // as 0.
        rule.waitFor("今天 0 次")
        assertEquals(0, serverCount(today))
        rule.click("撤回")
        // A third undo with nothing left shows a refusal message instead of the undone
        // confirmation.
        rule.waitFor("今天还没有记录")
    }
}
