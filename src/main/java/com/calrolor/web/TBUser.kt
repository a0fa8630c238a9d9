/*
 * Immutable user identity passed to AuthApi.getAuthLink to request a link.
 */
package com.calrolor.web

data class TBUser(
    val userId: String,
    val userName: String,
    val guangguangId: String,
)
