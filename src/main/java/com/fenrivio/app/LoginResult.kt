/*
 * Three login outcomes: success with admin flag, bad credentials, rejection message.
 */
package com.fenrivio.app

sealed class LoginResult {
    data class OK(val isAdmin: Boolean) : LoginResult()
    object BadCredentials : LoginResult()
    data class Rejected(val message: String) : LoginResult()
}
