/*
 * Waits ms milliseconds, then clears whatever notice is current, even one shown after this wait
 * began.
 */
package com.fenrivio.app

import kotlinx.coroutines.delay

/** 到点清掉 notify */
internal suspend fun AppController.clearNotifyAfter(ms: Long) {
    delay(ms)
    notify = null
}
