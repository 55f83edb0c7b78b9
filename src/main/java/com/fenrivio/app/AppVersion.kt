/*
 * Holds one app release's version code, name, notes and URL.
 */
package com.fenrivio.app

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val url: String,
)
