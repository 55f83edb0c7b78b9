package com.fenrivio.app

/** 弹层类型 */
enum class SheetKind { NONE, MENU, WARNS, TITLE, IMPORT_CONFIRM, SETTINGS, CODEX, ADMIN }
