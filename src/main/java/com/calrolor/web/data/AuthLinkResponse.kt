/*
 * Carries the bind URL and bind id returned for an auth link request.
 */
package com.calrolor.web.data

data class AuthLinkResponse(
    val bindUrl: String,
    val bindId: String
)
