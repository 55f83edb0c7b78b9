package com.fenrivio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val server = TestServer.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    @Test fun rightPasswordReachesMainScreen() {
        rule.login("alice", "pw")
        assertTrue(rule.controller.configured)
        assertEquals("alice", rule.controller.prefs.username)
        assertFalse(rule.controller.isAdmin)
    }

    @Test fun wrongPasswordAndEmptyUserShowErrorsInline() {
        rule.login("alice", "nope", wait = "用户名或密码不对")
        assertFalse(rule.controller.configured)
        rule.login("", "", wait = "请填写用户名")
        assertFalse(rule.controller.prefs.configured)
    }

    @Test fun connectionPageTogglesSoundAndLogsOut() {
        rule.login()
        rule.openFromMenu("连接与设置")
        rule.waitFor("音效：开")
        rule.click("音效：开")
        rule.waitFor("音效：关")
        assertFalse(rule.controller.prefs.soundOn)
        val cookie = rule.controller.api.cookie
        rule.click("退出并清除本机保存的连接")
        rule.waitFor("连接")
        assertFalse(rule.controller.configured)
        assertEquals("", rule.controller.prefs.username)
        // 服务器上的会话也已注销
        rule.waitUntil(5_000) { !serverApi(cookie = cookie).let { runBlocking { it.me() } }.authed }
    }
}
