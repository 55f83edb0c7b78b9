/*
 * Robolectric UI tests for the admin sheet. They run against a local TestServer started with one
 * admin and two regular accounts. Each test seeds data through a separate API client, logs the
 * admin in through the UI and drives the sheet by its text. It then checks both what is shown and,
 * through fresh API clients, what the server now holds, such as whether alice can still log in.
 */
package com.fenrivio.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private val server = TestServer.start("admin:secret", "alice:pw", "bob:pw2")
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    private fun admin() = serverApi("admin", "secret")
    /**
     * This is true only when a fresh client gets LoginResult.OK for alice with the given password.
     */
    private fun aliceLogsIn(pw: String) = runBlocking { serverApi().login("alice", pw) } is LoginResult.OK

    /** 管理员登录，打开管理页，点进 alice。 */
    private fun openAlice() {
        // Two entries for alice on one date make the overview show 2 records and her detail show 2
        // records over 1 day.
        runBlocking { serverApi("alice", "pw").let { it.add("2026-03-01", 1, "08:00"); it.add("2026-03-01", 1, "09:00") } }
        rule.login("admin", "secret")
        rule.openFromMenu("管理")
        // The overview's today figures depend on the current date, so they are not part of the
        // expected text.
        rule.waitFor("用户 3 · 管理员 1 · 记录 2")
        // A list row is the username, two spaces, and the record count.
        rule.click("alice  2 次")
        rule.waitFor("记录 2 次 · 1 天 · 标题 —")
    }

    @Test fun overviewUsersAndAUsersDetail() {
        openAlice()
        assertEquals(3, rule.controller.adminUsers.size)
        rule.click("‹ 返回用户列表")
        rule.waitFor("bob  0 次")
        rule.waitFor("admin · 管理员  0 次")
    }

    @Test fun disableAndEnableShowInTheSheetAndTheAuditLog() {
        openAlice()
        rule.click("停用账号")
        rule.waitFor("alice（已停用）")
        assertFalse(aliceLogsIn("pw"))
        rule.click("恢复账号")
        rule.waitFor("账号已恢复")
        // The detail's disabled flag is polled because the success message can appear before the
        // reloaded detail arrives.
        rule.waitUntil(10_000) { rule.controller.adminDetail?.user?.disabled == false }
        assertTrue(aliceLogsIn("pw"))
        rule.click("审计日志")
        rule.waitFor("admin：停用 alice")
        rule.waitFor("admin：恢复 alice")
        rule.click("‹ 返回用户列表")
        rule.waitFor("bob  0 次")
    }

    @Test fun resetPasswordAndDelete() {
        openAlice()
        rule.onNodeWithText("新密码").performTextReplacement("fresh-pw")
        rule.click("重置密码")
        rule.waitFor("密码已重置")
        assertTrue(aliceLogsIn("fresh-pw"))
        rule.click("删除用户")
        rule.waitFor("用户已删除")
        // Deleting alice takes her two records with her, so the overview drops to 2 users and 0
        // records.
        rule.waitFor("用户 2 · 管理员 1 · 记录 0")
        assertFalse(rule.shows("alice  2 次"))
        assertEquals(listOf("admin", "bob"), runBlocking { admin().adminUsers() }.map { it.username }.sorted())
    }

    @Test fun exportWritesTheUsersCsv() {
        val uri = Uri.parse("content://documents/alice.csv")
        val out = ByteArrayOutputStream()
        // The shadow resolver sends writes for this URI into out. pickDocument then answers the
        // export's document picker with the same URI.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        openAlice()
        rule.click("导出 CSV")
        rule.pickDocument(uri)
        rule.waitFor("导出完成")
        // The export writes one "date,time" line per entry, in time order.
        assertTrue(out.toString(Charsets.UTF_8).contains("2026-03-01,08:00\n2026-03-01,09:00"))
    }

    @Test fun aNonAdminHasNoAdminEntry() {
        rule.login()
        rule.click("菜单")
        rule.waitFor("连接与设置")
        assertFalse(rule.shows("管理"))
    }
}
