package com.fenrivio.app

import android.os.Looper
import java.net.ServerSocket
import stubs.StubServer
import org.robolectric.Shadows.shadowOf

/** 测试用：一个固定端口（每个 JVM 选一次），应用经 siji.server 指向它；每个测试起一个新的 StubServer。 */
object TestServer {
    val port: Int = ServerSocket(0).use { it.localPort }.also {
        System.setProperty("siji.server", "http://127.0.0.1:$it")
    }

    fun start(vararg users: String = arrayOf("admin:secret", "alice:pw")): StubServer = StubServer(port, *users)

    /** 轮询主线程，直到条件成立。 */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
