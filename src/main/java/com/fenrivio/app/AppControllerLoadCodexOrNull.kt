/*
 * Loads the codex and turns any thrown failure into null instead of propagating it.
 */
package com.fenrivio.app

internal suspend fun AppController.loadCodexOrNull(): CodexState? = runCatching { api.getCodex() }.getOrNull()
