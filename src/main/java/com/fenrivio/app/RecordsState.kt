/*
 * Immutable bundle of per-date day records, title, warns and hourFormat.
 */
package com.fenrivio.app

data class RecordsState(
    val byDate: Map<String, DayRecord>,
    val title: String,
    val warns: Map<Int, List<String>>,
    val hourFormat: String,
)
