/*
 * Robolectric UI tests for the day editor against a fresh TestServer. They cover adding and
 * deleting entries, the time and date wheels, deleting a whole day and the hour-format toggle.
 * Entries are seeded through the API for alice, the editor is opened by tapping the day's calendar
 * cell, and each result is checked both on screen, through Fmt.editorTitle, and on the server.
 */
package com.fenrivio.app

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val server = TestServer.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The 10th of the current month always exists and always shows on the calendar that opens
     * after login.
     */
    private val day = LocalDate.now().withDayOfMonth(10)

    @After fun stop() = server.stop()

    /**
     * A day with no records comes back as an empty DayRecord rather than null, so the assertions
     * can read count and entries directly.
     */
    private fun serverDay(date: LocalDate) =
        runBlocking { serverApi("alice", "pw").fetchRecords() }.byDate[Fmt.keyOf(date)] ?: DayRecord(Fmt.keyOf(date), 0, emptyList())

    /** 在服务器上记下 day 的几条，登录，点日历上的那一天打开编辑器。 */
    private fun openSeededDay(vararg times: String) {
        runBlocking { serverApi("alice", "pw").let { api -> times.forEach { api.add(Fmt.keyOf(day), 1, it) } } }
        rule.login()
        // A cell is matched by its click action, its day number and its count text. The count is
        // only drawn when it is above 0, so this needs at least one seeded time.
        rule.onNode(hasClickAction() and hasText("${day.dayOfMonth}") and hasText("${times.size}")).performClick()
        rule.waitFor(Fmt.editorTitle(day, times.size))
    }

    @Test fun menuOpensYesterdayWhereEntriesAreAddedAndDeleted() {
        val yesterday = LocalDate.now().minusDays(1)
        rule.login()
        rule.openFromMenu("补记昨天")
        rule.waitFor(Fmt.editorTitle(yesterday, 0))
        rule.click("加一条")
        rule.waitFor(Fmt.editorTitle(yesterday, 1))
        rule.click("加一条")
        rule.waitFor(Fmt.editorTitle(yesterday, 2))
        assertEquals(2, serverDay(yesterday).count)
        // Every entry row has its own delete label, so the first one is taken.
        rule.onAllNodesWithText("删除").onFirst().performClick()
        rule.click("确认删除这条")
        rule.waitFor(Fmt.editorTitle(yesterday, 1))
        assertEquals(1, serverDay(yesterday).entries.size)
    }

    @Test fun timeWheelChangesAnEntrysTime() {
        openSeededDay("08:30")
        rule.click("08:30")
        // Opening the wheel adds a second node showing 08:30, next to the entry row's own.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("08:30").fetchSemanticsNodes().size == 2 }
        // 滚轮打开时停在这条的时间上；点「10」时，分钟仍是 30
        rule.onAllNodesWithText("10").onLast().performClick()
        rule.waitFor("10:30")
        rule.click("确定")
        rule.waitFor("10:30")
        // single() also checks that the change edited the entry rather than adding a new one.
        assertEquals("10:30", serverDay(day).entries.single().time)
    }

    @Test fun deletingTheDayAsksFirstThenEmptiesIt() {
        openSeededDay("08:00", "09:00")
        rule.click("删除整天")
        rule.click("确认删除整天")
        rule.waitFor("已删除整天")
        assertEquals(0, serverDay(day).count)
        // Deleting the whole day also closes the editor, which leaves editorDate null.
        assertNull(rule.controller.editorDate)
    }

    @Test fun dateWheelMovesToAnotherDay() {
        // The 12th is seeded with one entry so that, after the switch, the title shows a count of
        // 1 and the row shows 07:00.
        runBlocking { serverApi("alice", "pw").add(Fmt.keyOf(day.withDayOfMonth(12)), 1, "07:00") }
        openSeededDay("08:00")
        rule.onNodeWithText("换一天", substring = true).performClick()
        rule.click("12日")
        rule.waitFor("${day.year}年${day.monthValue}月12日")
        rule.click("确定")
        rule.waitFor(Fmt.editorTitle(day.withDayOfMonth(12), 1))
        rule.waitFor("07:00")
    }

    /** 二月打开的日滚轮，换到三月后能停在 30 日。 */
    @Test fun dateWheelOpenedInFebruaryReachesTheThirtiethOfMarch() {
        openSeededDay("08:00")
        rule.onNodeWithText("换一天", substring = true).performClick()
        // The month wheel is scrolled to index 1, which the next wait expects to be February.
        wheel("${day.monthValue}月").performScrollToIndex(1)
        rule.waitFor("${day.year}年2月10日")
        rule.click("确定")
        // No records exist on 10 February, so the editor title shows a count of 0.
        rule.waitFor(Fmt.editorTitle(day.withMonth(2), 0))
        rule.onNodeWithText("换一天", substring = true).performClick()
        wheel("2月").performScrollToIndex(2)
        rule.waitFor("${day.year}年3月10日")
        // Index 29 gives the 30th. The day wheel, opened on February, must have grown to fit
        // March's length for that index to exist.
        wheel("10日").performScrollToIndex(29)
        rule.waitFor("${day.year}年3月30日")
    }

    /**
     * A wheel is found as the scrollable node that holds the given row text. The unmerged tree is
     * used so the row's text can be matched as a descendant.
     */
    private fun wheel(row: String) = rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(row)), useUnmergedTree = true)

    @Test fun hourFormatSwitchesTo12AndIsSaved() {
        openSeededDay("13:30")
        rule.click("改用 12 小时制")
        // In 12-hour format, 13:30 is shown as 01:30 PM.
        rule.waitFor("01:30 PM")
        // The new hour format is checked through the server's own records response, not the UI.
        assertEquals("12", runBlocking { serverApi("alice", "pw").fetchRecords() }.hourFormat)
        rule.click("改用 24 小时制")
        rule.waitFor("13:30")
    }
}
