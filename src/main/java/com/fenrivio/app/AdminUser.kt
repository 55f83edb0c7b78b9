/*
 * Bundles one user's account flags and record counts; lastDay can be null.
 */
package com.fenrivio.app

data class AdminUser(
    val id: Long, val username: String, val isAdmin: Boolean, val disabled: Boolean,
    val createdAt: String, val totalRecords: Int, val recordDays: Int, val lastDay: String?
)
