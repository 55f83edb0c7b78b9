/*
 * Closed set of things a confirmation can target: the day, or one entry.
 */
package com.fenrivio.app

sealed interface ConfirmTarget {
    data object DayT : ConfirmTarget
    data class EntryT(val entry: Entry) : ConfirmTarget
}
