package com.fenrivio.app

/**
 * 通知数据：kind 决定含义与配色，title 为标题，body 为可选正文，
 * durationMs 为显示时长（毫秒），seq 为序号。
 */
data class NotifyData(val kind: NotifyKind, val title: String, val body: String?, val durationMs: Long = 3200, val seq: Long = 0)
