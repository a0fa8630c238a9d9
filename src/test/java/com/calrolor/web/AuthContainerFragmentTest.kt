/*
 * Checks under Robolectric that the auth sheet shows its WebView, its loading bar and a single
 * AuthWebFragment child. It then checks that the close button reports one not-bound result, and
 * that recreating the activity removes the sheet and reports a second result.
 */
package com.calrolor.web

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.calrolor.web.data.AuthResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthContainerFragmentTest {

    @Test
    fun showsTheWebPageAndReportsNotBoundWhenClosed() {
        val activity = Robolectric.setupActivity(FragmentActivity::class.java)
        val results = mutableListOf<AuthResult>()
        val authApi = object : AuthApi {
            // The link API is not expected to be reached in this test, and error throws
            // IllegalStateException on any call.
            override suspend fun getAuthLink(tbUser: TBUser) = error("not asked")
        }
        val fragment = AuthContainerFragment.newInstance(authApi, resultCallback = { results += it })
        fragment.show(activity.supportFragmentManager, "auth")
        // show commits its transaction asynchronously, so the main looper has to be idled before
        // the dialog and its views can be found.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = fragment.requireDialog()
        assertNotNull(dialog.findViewById<WebView>(R.id.webView))
        assertNotNull(dialog.findViewById(R.id.loading))
        assertNotNull(fragment.childFragmentManager.fragments.single() as AuthWebFragment)

        // Idling after the click lets queued work run before the result list is checked.
        dialog.findViewById<View>(R.id.image_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, results.size)
        assertFalse(results.single().bindSuccess)

        // Recreating the activity while the sheet shows closes it rather than crashing.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        AuthContainerFragment.newInstance(authApi, resultCallback = { results += it })
            .show(controller.get().supportFragmentManager, "auth")
        shadowOf(Looper.getMainLooper()).idle()
        // The size of 2 checked below has to come from this second sheet, because the first sheet
        // has already reported its one result.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(controller.get().supportFragmentManager.findFragmentByTag("auth"))
        assertEquals(2, results.size)
    }
}
