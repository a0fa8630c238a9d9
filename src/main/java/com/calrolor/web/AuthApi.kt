/*
 * Declares the suspending request that returns an AuthLinkResponse for a TBUser.
 */
package com.calrolor.web

import com.calrolor.web.data.AuthLinkResponse

interface AuthApi {

    suspend fun getAuthLink(tbUser: TBUser): AuthLinkResponse

}
