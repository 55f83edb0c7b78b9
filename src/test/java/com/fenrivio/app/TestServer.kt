package com.fenrivio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** 测试用：一个固定端口（每个 JVM 选一次），应用经 siji.server 指向它；每个测试起一个新的 StubServer。 */
object TestServer {
    val port: Int = ServerSocket(0).use { it.localPort }.also {
        System.setProperty("siji.server", "http://127.0.0.1:$it")
    }

    /** 起一个新服务器；versionCode 为 1 时没有更新可提示。 */
    fun start(vararg users: String = arrayOf("admin:secret", "alice:pw"), versionCode: Int = 1): StubServer {
        System.setProperty("stub.versionCode", "$versionCode")
        return StubServer(port, *users)
    }
}

/** 另一个客户端（真的 ApiClient），用来看服务器上的数据；给了密码就先登录。 */
fun serverApi(user: String = "", pw: String = "", cookie: String? = null): ApiClient =
    ApiClient(Prefs.PRESET_BASE_URL, user, pw, cookie) {}.also { if (pw.isNotEmpty()) runBlocking { it.login(user, pw) } }

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** 应用唯一的 AppController（MainActivity 的 AppViewModel 持有）。 */
val AppRule.controller: AppController
    get() = ViewModelProvider(activity as ComponentActivity)[AppViewModel::class.java].controller

fun AppRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitFor(text: String) = waitUntil(10_000) { shows(text) }

fun AppRule.click(text: String) = onNodeWithText(text).performClick()

/** 打开菜单，点其中一项。 */
fun AppRule.openFromMenu(entry: String) {
    click("菜单")
    click(entry)
}

/** 在连接页登录，等主页出现。 */
fun AppRule.login(user: String = "alice", pw: String = "pw", wait: String? = "菜单") {
    onNodeWithText("用户名").performTextReplacement(user)
    onNodeWithText("密码").performTextReplacement(pw)
    click("连接")
    if (wait != null) waitFor(wait)
    waitUntil(10_000) { !controller.loading }
}

/** 系统的文件选择器：接住应用发出的请求，把 uri 交回去。 */
fun AppRule.pickDocument(uri: Uri) {
    val shadow = shadowOf(activity)
    waitUntil(10_000) { waitForIdle(); shadow.peekNextStartedActivityForResult() != null }
    val request = shadow.nextStartedActivityForResult
    runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
}
