/*
 * Holds one audit log entry; the admin name may be null.
 */
package com.fenrivio.app

data class AdminAuditItem(val id: Long, val adminName: String?, val detail: String, val createdAt: String)
