/*
 * Pairs a numeric id with an optional time string that may be null.
 */
package com.fenrivio.app

data class Entry(val id: Long, val time: String?)
