package com.torrivel.uniplugin_auth.example

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSONObject
import com.calrolor.web.R
import com.torrivel.uniplugin_auth.AuthModule
import io.dcloud.feature.uniapp.common.UniSDKInstance
import java.time.Duration
import org.json.JSONObject.quote
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: plays the uni-app host under Robolectric and binds an account through AuthModule.
 * Run it with `mvn -q test -Dtest=AuthExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AuthExample {
    @Test
    fun run() {
        UniHost().apply {
            start()
            play()
        }
    }
}

/**
 * The example pages map these three URLs to the texts that `playPage` answers for them.
 */
const val HOMEPAGE = "https://main.m.taobao.com/mytaobao/index.html"
const val PERSONAL_HOMEPAGE =
    "https://market.m.taobao.com/app/mtb/personal-homepage/pages/index/index.html"
const val BIND_PAGE = "https://bind.example/invite"

/** The element texts of the Taobao pages that the WebView would show, by URL and selector. */
fun examplePages(): MutableMap<String, Map<String, String>> = mutableMapOf(
    HOMEPAGE to mapOf(
        "span[class*='userId']" to "账号名称：tb-1001",
        "span[class*='userName']" to "Ann"
    ),
    PERSONAL_HOMEPAGE to mapOf(".guangguang-id" to "逛逛号：gg-2002"),
    BIND_PAGE to mapOf(".cb-binding" to "已完成邀请绑定")
)

/** The page's JavaScript answer to a requestTaobaoAuthLink event: a link to the bind page. */
fun linkAnswer(request: Map<String, Any>, code: String = "1") = JSONObject(
    mapOf(
        "code" to code,
        "message" to if (code == "1") "" else "refused",
        "requestId" to request["requestId"],
        "authLink" to "$BIND_PAGE?guangguangId=${request["guangguangId"]}&userId=${request["userId"]}",
        "bindId" to "bind-${request["userId"]}"
    )
)

/**
 * Plays the uni-app host: the page's FragmentActivity, the runtime's instance, the page's
 * JavaScript (which answers requestTaobaoAuthLink through [onLinkRequest]), and the WebView engine
 * showing [pages].
 */
class UniHost(
    val pages: MutableMap<String, Map<String, String>> = examplePages(),
    val onLinkRequest: UniHost.(request: Map<String, Any>) -> Unit = { respond(linkAnswer(it)) }
) {
    val activity: FragmentActivity = Robolectric.setupActivity(FragmentActivity::class.java)
    val module = AuthModule()
    val events = mutableListOf<Map<String, Any>>()
    val results = mutableListOf<Any>()
    val finishedUrls = mutableListOf<String>()
    private var answered: ValueCallback<String>? = null

    init {
        // Every global event is recorded, but only `requestTaobaoAuthLink` is answered, through
        // `onLinkRequest`.
        module.mUniSDKInstance = UniSDKInstance(activity) { eventName, params ->
            println("event $eventName $params")
            events += params
            if (eventName == "requestTaobaoAuthLink") onLinkRequest(params)
        }
    }

    fun start() = module.startTaobaoAuth(JSONObject()) {
        println("callback $it")
        results += it
    }

    fun respond(answer: JSONObject) = module.responseTaobaoAuthLink(answer) {}

    // Null when no fragment has the tag `"auth"`. The tests rely on this after the sheet closes.
    val sheet get() = activity.supportFragmentManager.findFragmentByTag("auth") as DialogFragment?

    val webView: WebView? get() = sheet?.dialog?.findViewById(R.id.webView)

    /** Plays the pages a second at a time, until the JS callback is answered or [seconds] pass. */
    fun play(seconds: Int = 10) {
        // Each round advances the main looper's clock by one second, so posts delayed by up to
        // that long run. A flow that polls the bind page sees the changed text only after such a
        // round.
        repeat(seconds) {
            playPage()
            if (results.isNotEmpty()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // This covers whatever the last second posted, even when no result came.
        playPage()
    }

    /** Finishes each newly loaded URL and answers each querySelector script, as the engine would. */
    private fun playPage() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val web = webView ?: return
            val url = web.url ?: return
            // A new URL is finished first. `continue` then re-idles, because finishing may load
            // another URL or evaluate a script.
            if (finishedUrls.lastOrNull() != url) {
                finishedUrls += url
                web.webViewClient.onPageFinished(web, url)
                continue
            }
            val callback = shadowOf(web).lastEvaluatedJavascriptCallback
            // The shadow keeps the last callback until another script runs. The identity check
            // stops one callback from being answered twice.
            if (callback == null || callback === answered) return
            answered = callback
            val script = shadowOf(web).lastEvaluatedJavascript
            // The query is dropped to find the page, so
            // `BIND_PAGE?guangguangId=gg-2002&userId=tb-1001` reads the `BIND_PAGE` texts.
            val text = pages[url.substringBefore('?')]?.entries
                ?.firstOrNull { script.contains(quote(it.key)) }?.value
            // The answer is JSON, as from `evaluateJavascript`: a quoted string, or `null` when no
            // selector of the page is in the script.
            callback.onReceiveValue(text?.let { quote(it) } ?: "null")
        }
    }
}
