package com.fenrivio.app

// ---- 管理员 ----
data class AdminOverview(
    val totalUsers: Int, val totalRecords: Int, val todayUsers: Int, val todayRecords: Int, val admins: Int
)
