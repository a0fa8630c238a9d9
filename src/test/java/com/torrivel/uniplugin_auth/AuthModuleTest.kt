/*
 * Drives AuthModule through UniHost, which plays the WebView pages and the page's JavaScript, and
 * checks what reaches the JS callback. Code 1 arrives once the bind page reports done. Code 0
 * arrives on a refused link, a missing user name or a closed sheet. Also covers the event's ids,
 * request-id matching, the login overlay and scope cancelling.
 */
package com.torrivel.uniplugin_auth

import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import com.alibaba.fastjson.JSONObject
import com.calrolor.web.R
import com.torrivel.uniplugin_auth.example.BIND_PAGE
import com.torrivel.uniplugin_auth.example.HOMEPAGE
import com.torrivel.uniplugin_auth.example.UniHost
import com.torrivel.uniplugin_auth.example.examplePages
import com.torrivel.uniplugin_auth.example.linkAnswer
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthModuleTest {

    /**
     * These are the exact callback payloads: a single map with code 1 when bound and code 0
     * otherwise, with an empty message in both.
     */
    private val bound = listOf(mapOf("code" to "1", "message" to ""))
    private val notBound = listOf(mapOf("code" to "0", "message" to ""))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun bindsTheAccountWithTheIdsReadFromThePages() {
        // The old cookie is set first, so the null check below shows that the flow removed it
        // before reading pages.
        CookieManager.getInstance().setCookie(HOMEPAGE, "session=old")
        val host = UniHost().apply { start(); play() }

        assertNull(CookieManager.getInstance().getCookie(HOMEPAGE))
        assertEquals(bound, host.results)
        val request = host.events.single()
        // Each page text carries a label and a full-width colon before the id, and only the part
        // after the colon is expected in the event.
        assertEquals("gg-2002", request["guangguangId"])
        assertEquals("tb-1001", request["userId"])
        assertEquals("Ann", request["userName"])
        assertEquals("$BIND_PAGE?guangguangId=gg-2002&userId=tb-1001", host.finishedUrls.last())
        assertNull(host.sheet)

        val quoted = UniHost()
        // A name containing quotes and a slash checks that the text survives the JSON quoting in
        // UniHost.playPage unchanged.
        quoted.pages[HOMEPAGE] = examplePages().getValue(HOMEPAGE) + ("span[class*='userName']" to "\"Ann\" A/B")
        quoted.apply { start(); play() }
        assertEquals("\"Ann\" A/B", quoted.events.single()["userName"])
    }

    @Test
    fun bindPageIsPolledUntilTheInviteIsDone() {
        val host = UniHost().apply { pages[BIND_PAGE] = mapOf(".cb-binding" to "邀请绑定中") }
        host.start()
        // Three seconds on a bind page that still shows other text give no result, and restoring
        // the done text lets the next play finish.
        host.play(3)
        assertTrue(host.results.isEmpty())

        host.pages[BIND_PAGE] = examplePages().getValue(BIND_PAGE)
        host.play()
        assertEquals(bound, host.results)
    }

    @Test
    fun refusedLinkOrMissingUserNameClosesTheSheetWithCodeZero() {
        val refused = UniHost(onLinkRequest = { respond(linkAnswer(it, code = "0")) })
        refused.apply { start(); play() }
        assertEquals(notBound, refused.results)
        assertNull(refused.sheet)

        val nameless = UniHost().apply { pages[HOMEPAGE] = mapOf("span[class*='userId']" to "账号名称：tb-1001") }
        nameless.apply { start(); play() }
        assertEquals(notBound, nameless.results)
        // Without a user name no link request is fired at all, yet the callback still receives
        // code 0.
        assertTrue(nameless.events.isEmpty())
    }

    @Test
    fun answersForOtherOrMissingRequestIdsAreSkipped() {
        val acks = mutableListOf<Any>()
        val host = UniHost(onLinkRequest = { request ->
            module.responseTaobaoAuthLink(linkAnswer(request, code = "0").apply { put("requestId", "other") }) { acks += it }
            module.responseTaobaoAuthLink(linkAnswer(request, code = "0").apply { remove("requestId") }) { acks += it }
            respond(linkAnswer(request))
        })
        host.apply { start(); play() }

        // Each mismatched answer is acknowledged with an empty map and otherwise ignored, so only
        // the third answer, carrying the request's own id, leads to code 1.
        assertEquals(listOf(emptyMap<String, String>(), emptyMap()), acks)
        assertEquals(bound, host.results)
    }

    @Test
    fun closeAnswersCodeZero() {
        val host = UniHost().apply { start() }
        idle()
        host.sheet!!.requireDialog().findViewById<View>(R.id.image_close).performClick()
        idle()

        assertEquals(notBound, host.results)

        val loading = UniHost().apply { start() }
        idle()
        val web = loading.webView!!
        // The same user-API URL that hides the overlay in the test below is fed in before the
        // sheet is removed, and removal mid-flow must still report code 0.
        web.webViewClient.shouldInterceptRequest(web, "https://h5api.m.taobao.com//h5/mtop.user/1.0/")
        loading.activity.supportFragmentManager.beginTransaction().remove(loading.sheet!!).commitNow()
        idle()
        assertEquals(notBound, loading.results)
    }

    @Test
    fun overlayFollowsTheLoginStateAndTheFlowGoesOnOnceLoggedIn() {
        val host = UniHost().apply { pages[HOMEPAGE] = mapOf("span[class*='userId']" to "请登录") }
        host.start()
        host.play(2)
        val web = host.webView!!
        val loading = host.sheet!!.requireDialog().findViewById<View>(R.id.loading)
        // With a login prompt shown in place of an id the overlay stays hidden, a login URL shows
        // it, and the user-API URL hides it again.
        assertEquals(View.GONE, loading.visibility)

        web.webViewClient.shouldInterceptRequest(web, "https://pass.tmall.com/login")
        idle()
        assertEquals(View.VISIBLE, loading.visibility)
        web.webViewClient.shouldInterceptRequest(web, "https://h5api.m.taobao.com//h5/mtop.user/1.0/")
        idle()
        assertEquals(View.GONE, loading.visibility)

        host.pages[HOMEPAGE] = examplePages().getValue(HOMEPAGE)
        host.play()
        assertEquals(bound, host.results)
    }

    @Test
    fun destroyCancelsTheModuleScope() {
        val host = UniHost()
        host.module.destroy()

        // destroy must cancel the module's coroutine scope, so no pending work outlives the page.
        assertFalse(host.module.scope.isActive)
    }
}
