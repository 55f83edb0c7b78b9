package com.fenrivio.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuSheetsTest {
    private val server = TestServer.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    private fun serverRecords() = runBlocking { serverApi("alice", "pw").fetchRecords() }

    @Test fun savedTitleShowsInTheTopBar() {
        rule.login()
        rule.openFromMenu("标题")
        rule.onNodeWithText("留空则用「一本私记」").performTextReplacement("我的本子")
        rule.click("保存")
        rule.waitFor("标题已保存")
        rule.waitFor("我的本子")
        assertEquals("我的本子", serverRecords().title)
    }

    @Test fun warnsSurviveAReloadAndResetRestoresTheDefaults() {
        val defaults = serverRecords().warns
        rule.login()
        rule.openFromMenu("警示语")
        rule.onNodeWithText("第 1 档（{n} 代表次数）").performTextReplacement("第 {n} 次了\n歇一歇")
        rule.click("保存")
        rule.waitFor("警示语已保存")
        assertEquals(listOf("第 {n} 次了", "歇一歇"), serverRecords().warns[1])
        rule.controller.sheet = SheetKind.NONE
        runBlocking { rule.controller.load() }
        assertEquals(listOf("第 {n} 次了", "歇一歇"), rule.controller.warns[1])
        rule.openFromMenu("警示语")
        rule.click("恢复默认")
        rule.waitFor("已恢复默认警示语")
        assertEquals(defaults, serverRecords().warns)
        rule.waitFor(defaults[1]!!.first())
    }

    @Test fun codexListsTheScenesWithTheirCounts() {
        runBlocking { serverApi("alice", "pw").let { api -> repeat(2) { api.addWithScene(Fmt.todayKey(), 1, null, "frost") } } }
        rule.login()
        rule.openFromMenu("附魔图鉴")
        rule.waitFor("已收集 1 / 23")
        rule.waitFor(ENCH_BY_KEY["frost"]!!.name)
        rule.waitFor("×2")
    }

    @Test fun exportWritesTheRecordsToTheChosenFile() {
        runBlocking { serverApi("alice", "pw").let { it.add("2026-03-01", 1, "08:15"); it.add("2026-03-02", 1, "22:00") } }
        val uri = Uri.parse("content://documents/export.csv")
        val out = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        rule.login()
        rule.openFromMenu("导出 CSV")
        rule.pickDocument(uri)
        rule.waitFor("导出完成")
        val csv = out.toString(Charsets.UTF_8)
        assertTrue(csv, csv.contains("2026-03-01,08:15") && csv.contains("2026-03-02,22:00"))
    }

    @Test fun importConfirmsThenLoadsAndAFileWithoutRecordsIsRefused() {
        val uri = Uri.parse("content://documents/import.csv")
        val files = shadowOf(rule.activity.contentResolver)
        files.registerInputStream(uri, ByteArrayInputStream("日期,时刻\n3月1日,08:15\n2026-03-02，3\n胡写一行\n".toByteArray()))
        rule.login()
        rule.openFromMenu("导入 CSV")
        rule.pickDocument(uri)
        rule.waitFor("将导入 2 天的记录，有 1 行认不出来会跳过。")
        rule.click("导入")
        rule.waitFor("导入完成，已跳过 1 行")
        assertEquals(3, serverRecords().byDate["2026-03-02"]?.count)
        rule.waitUntil(10_000) { rule.controller.byDate["${LocalDate.now().year}-03-01"]?.count == 1 }

        files.registerInputStream(uri, ByteArrayInputStream("这不是表格".toByteArray()))
        rule.openFromMenu("导入 CSV")
        rule.pickDocument(uri)
        rule.waitFor("没有可导入的记录")
    }
}
