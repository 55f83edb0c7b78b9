package com.fenrivio.app

/** A request to pick a time ("HH:mm"); onConfirm fires with the committed time. */
data class TimeWheelReq(val initial: String, val onConfirm: (String) -> Unit)
