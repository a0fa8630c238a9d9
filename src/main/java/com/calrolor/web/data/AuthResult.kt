/*
 * Holds an auth outcome; every field defaults to null or false, and AuthModule reads bindSuccess.
 */
package com.calrolor.web.data

import com.calrolor.web.TBUser

data class AuthResult(
    val tbUser: TBUser? = null,
    val bindId: String? = null,
    val serviceValid: String? = null,
    val bindSuccess: Boolean = false
)
