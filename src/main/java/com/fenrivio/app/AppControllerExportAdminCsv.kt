/*
 * Passes the admin CSV for uid to onReady; failures vibrate and show an error notice.
 */
package com.fenrivio.app

internal suspend fun AppController.exportAdminCsvRequest(onReady: (String) -> Unit, uid: Long) {
    try {
        onReady(api.adminExportCsv(uid))
    } catch (e: Exception) {
        vib.error()
        showNotify(NotifyKind.ERROR, "导出没成功", e.message ?: "请稍后再试")
    }
}
