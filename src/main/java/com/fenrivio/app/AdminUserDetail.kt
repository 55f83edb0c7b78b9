/*
 * Pairs an AdminUser with a DayRecord list, a record total, a title and an hour format.
 */
package com.fenrivio.app

data class AdminUserDetail(
    val user: AdminUser, val records: List<DayRecord>, val totalRecords: Int, val title: String, val hourFormat: String
)
