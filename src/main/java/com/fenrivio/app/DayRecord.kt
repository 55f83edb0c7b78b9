/*
 * One day's record: its date string, a count and its entries.
 */
package com.fenrivio.app

data class DayRecord(
    val date: String,
    val count: Int,
    val entries: List<Entry>,
)
