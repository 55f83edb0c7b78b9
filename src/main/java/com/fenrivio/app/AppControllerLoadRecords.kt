/*
 * Fetches records directly; unlike the codex loader, failures propagate to the caller.
 */
package com.fenrivio.app

internal suspend fun AppController.loadRecords(): RecordsState = api.fetchRecords()
