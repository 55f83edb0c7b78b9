package com.fenrivio.app

import java.time.LocalDate

/** A request to pick a date; onConfirm fires with the committed date. */
data class DateWheelReq(val initial: LocalDate, val onConfirm: (LocalDate) -> Unit)
