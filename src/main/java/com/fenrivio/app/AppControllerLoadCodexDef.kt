/*
 * Loads the codex and turns any thrown failure into null instead of propagating it.
 */
package com.fenrivio.app

internal suspend fun AppController.loadCodexDef(): CodexState? = runCatching { api.getCodex() }.getOrNull()
