package com.fenrivio.app

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private var server = TestServer.start(versionCode = 2)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val apk = File("target/resources.ap_")

    @After fun stop() {
        server.stop()
        System.clearProperty("stub.apk")
    }

    private fun startedIntent(): Intent? = shadowOf(rule.activity.application).nextStartedActivity

    /** 自动检查只在登录后跑一次；给它时间回来。 */
    private fun loginAndLetTheCheckRun() {
        rule.login()
        Thread.sleep(500)
        rule.waitForIdle()
    }

    @Test fun autoCheckAfterLoginPromptsAndPostponeRemembersTheCode() {
        rule.login()
        rule.waitFor("服务器上有 v1.2 可以更新")
        rule.click("以后再说")
        rule.waitUntil(5_000) { !rule.shows("发现新版本") }
        assertEquals(2, rule.controller.prefs.postponedUpdateCode)
    }

    @Test fun aPostponedCodeStaysHiddenButTheManualCheckShowsIt() {
        rule.controller.prefs.postponedUpdateCode = 2
        loginAndLetTheCheckRun()
        assertNull(rule.controller.updateInfo)
        rule.openFromMenu("连接与设置")
        rule.click("检查更新")
        rule.waitFor("服务器上有 v1.2 可以更新")
    }

    @Test fun aNewerCodeThanThePostponedOnePromptsAgain() {
        server.stop()
        server = TestServer.start(versionCode = 3)
        rule.controller.prefs.postponedUpdateCode = 2
        rule.login()
        rule.waitFor("服务器上有 v1.3 可以更新")
    }

    @Test fun downloadEndsInTheInstallerOnceInstallsAreAllowed() {
        rule.login()
        rule.waitFor("下载更新")
        rule.click("下载更新")
        rule.waitFor("下载完成，正在打开安装器…")
        val saved = File(rule.activity.cacheDir, "updates/si-ji.apk")
        assertArrayEquals(apk.readBytes(), saved.readBytes())
        // 没有安装未知应用的权限：先去设置
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        rule.waitFor("继续安装")
        rule.click("去设置允许")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedIntent()?.action)
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.click("继续安装")
        val install = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.fenrivio.app.fileprovider", install.data!!.authority)
        assertEquals("si-ji.apk", install.data!!.lastPathSegment)
        rule.waitUntil(5_000) { !rule.shows("发现新版本") }
    }

    @Test fun aFailedDownloadShowsFailedAndRetryWorks() {
        System.setProperty("stub.apk", "target/no-such.apk")
        rule.login()
        rule.waitFor("下载更新")
        rule.click("下载更新")
        rule.waitFor("下载没成功")
        assertEquals(UpdatePhase.FAILED, rule.controller.updatePhase)
        System.clearProperty("stub.apk")
        rule.click("重试")
        rule.waitFor("下载完成，正在打开安装器…")
    }
}
