/*
 * Waits life ms and then acts once; clearing the flag first means a second pending call does
 * nothing.
 */
package com.fenrivio.app

import kotlinx.coroutines.delay

internal suspend fun AppController.previewSceneReturn(life: Long) {
    delay(life)
    // 预览结束：标记仍在时回到 CODEX 面板
    if (previewReturnCodex) {
        previewReturnCodex = false
        sheet = SheetKind.CODEX
    }
}
