/*
 * Carries an unlocked entry's key and name plus two further names.
 */
package com.fenrivio.app

data class EnchUnlock(val key: String, val name: String, val aName: String, val bName: String)
