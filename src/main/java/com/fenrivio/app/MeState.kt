/*
 * Immutable value holding an authenticated flag, a nullable username and an admin flag.
 */
package com.fenrivio.app

data class MeState(val authed: Boolean, val username: String?, val isAdmin: Boolean)
