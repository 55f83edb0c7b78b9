package com.fenrivio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = TestServer.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    @Test fun startShowsSetupScreen() {
        rule.onNodeWithText("一本私记").assertExists()
        rule.onNodeWithText("用户名").assertExists()
        rule.onNodeWithText("密码").assertExists()
        rule.onNodeWithText("连接").assertExists()
    }
}
