/*
 * Needs only the client, not a controller; the caller learns nothing about whether logout
 * succeeded.
 */
package com.fenrivio.app

/** 注销尽力而为：失败被静默吞掉 */
internal suspend fun logoutIgnoringErrors(client: ApiClient) {
    runCatching { client.logout() }
}
