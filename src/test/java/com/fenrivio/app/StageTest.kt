package com.fenrivio.app

import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StageTest {
    private val server = TestServer.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.stop()

    /** 在 220u × 136u 的位图上画出 scene 的第 p 帧。 */
    private fun drawn(scene: Scene, p: Float, u: Float): Bitmap {
        val image = ImageBitmap((220 * u).toInt(), (136 * u).toInt())
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(image), Size(220f * u, 136f * u)) {
            StageDrawer.drawScene(this, scene, p, u)
        }
        return image.asAndroidBitmap()
    }

    @Test fun everySceneDrawsThroughItsWholeRun() {
        Scene.entries.forEach { scene ->
            listOf(0f, 0.3f, 0.6f, 0.85f, 1f).forEach { p ->
                val bitmap = drawn(scene, p, 1f)
                val pixels = IntArray(220 * 136).also { bitmap.getPixels(it, 0, 220, 0, 0, 220, 136) }
                if (p == 0.85f) assertTrue("$scene draws nothing", pixels.any { it ushr 24 != 0 })
            }
        }
    }

    @Test fun swordScenesDrawTheBladeOnTheCentreLineAtAnyScale() {
        listOf(Scene.WIPE, Scene.FORGE).forEach { scene ->
            val bitmap = drawn(scene, 0.9f, 3f)
            // 剑身在护手（y 88·u 起）与剑尖之间，避开中线高光取 x = 110·u + 9
            (90..240 step 30).forEach { y -> assertTrue("$scene blade at y $y", bitmap.getPixel(339, y) ushr 24 != 0) }
            (0 until 408).forEach { y -> assertEquals("$scene left edge at y $y", 0, bitmap.getPixel(0, y) ushr 24) }
        }
    }

    @Test fun enchantAndCodexPreviewShowTheStageWithReducedMotion() {
        Settings.Global.putFloat(rule.activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        runBlocking { serverApi("alice", "pw").addWithScene(Fmt.todayKey(), 1, "08:00", "flame") }
        rule.login()
        assertTrue(rule.controller.reducedMotion)
        rule.openFromMenu("附魔图鉴")
        rule.waitFor("▶ 点播回放")
        rule.click("▶ 点播回放")
        rule.waitFor("附魔成功")
        assertEquals(Scene.FLAME, rule.controller.stageScene)
        rule.waitFor(ENCH_BY_KEY["flame"]!!.name + " · ")
        // 预览结束后（减弱动效时 1.6 秒）回到图鉴
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700))
        rule.waitUntil(10_000) { rule.controller.sheet == SheetKind.CODEX }
        rule.click("完成")
        rule.click("附魔 +1")
        rule.waitFor("附魔成功")
        rule.waitFor("今天 2 次")
    }
}
