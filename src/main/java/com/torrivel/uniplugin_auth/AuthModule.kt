/*
 * Connects a native auth dialog to JavaScript through a request and reply handshake.
 * startTaobaoAuth clears WebView cookies and then shows AuthContainerFragment. The fragment's link
 * lookup fires a global requestTaobaoAuthLink event tagged with a fresh requestId, then suspends
 * on responseFlow. JavaScript replies through responseTaobaoAuthLink, whose emit wakes the waiter
 * with the matching requestId. bindSuccess is reported to the first call's jsCallback as code "1"
 * or "0".
 */
package com.torrivel.uniplugin_auth

import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.alibaba.fastjson.JSONObject
import com.calrolor.web.AuthApi
import com.calrolor.web.AuthContainerFragment
import com.calrolor.web.TBUser
import com.calrolor.web.data.AuthLinkResponse
import com.calrolor.web.data.AuthResult

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniDestroyableModule

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AuthModule : UniDestroyableModule() {

    /**
     * One JavaScript reply to a link request. Code "1" yields the link and bind id; any other code
     * makes getAuthLink throw with message.
     */
    data class UniAuthResponse(
        val code: String,
        val message: String,
        val requestId: String,
        val authLink: String,
        val bindId: String
    )

    /**
     * Main-dispatcher scope for emits and toasts. SupervisorJob keeps one failed child from
     * cancelling the others, and destroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @UniJSMethod(uiThread = true)
    fun startTaobaoAuth(options: JSONObject, jsCallback: UniJSCallback) {
        /**
         * The dialog is built only after cookie removal completes. If the context is not a
         * FragmentActivity, nothing is shown and jsCallback is never invoked.
         */
        CookieManager.getInstance().removeAllCookies {
            val context = mUniSDKInstance.context as? FragmentActivity ?: return@removeAllCookies
            val fragment = AuthContainerFragment.newInstance(
                authApi = object : AuthApi {
                    override suspend fun getAuthLink(tbUser: TBUser): AuthLinkResponse {
                        // A fresh id per request lets concurrent replies be told apart.
                        val requestId = UUID.randomUUID().toString()
                        val param = mapOf(
                            "requestId" to requestId,
                            "guangguangId" to tbUser.guangguangId,
                            "userId" to tbUser.userId,
                            "userName" to tbUser.userName
                        )
                        mUniSDKInstance.fireGlobalEventCallback("requestTaobaoAuthLink", param)
                        // The flow has no replay, so only replies emitted after this subscribes
                        // are seen. first skips replies for other ids.
                        val authResponse = responseFlow.first { it.requestId == requestId }
                        return if (authResponse.code == "1") {
                            AuthLinkResponse(
                                authResponse.authLink,
                                authResponse.bindId
                            )
                        } else {
                            // Any other code, including the empty default, surfaces the JavaScript
                            // message as the exception text.
                            throw IllegalArgumentException(authResponse.message)
                        }
                    }
                },
                resultCallback = { authResult: AuthResult ->
                    jsCallback.invoke(
                        mapOf(
                            "code" to if (authResult.bindSuccess) "1" else "0",
                            "message" to ""
                        )
                    )
                }
            )
            fragment.show(context.supportFragmentManager, "auth")
        }
    }

    @UniJSMethod(uiThread = true)
    fun responseTaobaoAuthLink(options: JSONObject, jsCallback: UniJSCallback) {
        // Missing keys become empty strings, so a reply without a code counts as failure.
        val code = options.getString("code") ?: ""
        val message = options.getString("message") ?: ""
        val requestId = options.getString("requestId") ?: ""
        val authLink = options.getString("authLink") ?: ""
        val bindId = options.getString("bindId") ?: ""
        // emit suspends, so it runs in scope. With no buffer it waits until current collectors
        // take the value, and it drops the value when none are collecting.
        scope.launch {
            _responseFlow.emit(UniAuthResponse(code, message, requestId, authLink, bindId))
        }
        // JavaScript is acknowledged at once with an empty map, without waiting for the emit to be
        // delivered.
        jsCallback.invoke(mapOf<String, String>())
    }

    private val _responseFlow = MutableSharedFlow<UniAuthResponse>()
    /**
     * Read-only view of the flow that getAuthLink collects from.
     */
    val responseFlow: SharedFlow<UniAuthResponse> = _responseFlow

    override fun destroy() {
        Log.d("@@@", "destroy: ")
        // Cancels pending emits and toasts, and any later launch in scope will not run.
        scope.cancel()
    }

    // ————————— 内部工具 —————————
    private fun showToast(msg: String) {
        // Launching on the main dispatcher keeps Toast on the UI thread.
        scope.launch {
            Toast.makeText(mUniSDKInstance.context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
