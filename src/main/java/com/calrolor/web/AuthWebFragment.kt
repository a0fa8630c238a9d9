/*
 * Drives an in-app login-and-bind flow in a WebView by reading values off loaded pages and handing
 * them to a view model shared with the parent fragment. The home page is loaded first, and its
 * finish triggers polling for a user id and name. Once these land in userState, the collector
 * loads the personal homepage to poll for a guangguang id, then asks AuthContainerFragment.authApi
 * for a bind link and loads it. When that page finishes, the binding status is polled until the
 * success text appears, and then the parent dialog is dismissed. loginState only drives the
 * loading overlay.
 */
package com.calrolor.web

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.calrolor.web.databinding.FragmentWebBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AuthWebFragment : Fragment() {

    private var _binding: FragmentWebBinding? = null
    /**
     * Throws if read between onDestroyView and the next onCreateView, so callbacks that may
     * outlive the view use _binding instead.
     */
    private val binding get() = _binding!!
    private var queryJob: Job? = null
    private val userState = MutableStateFlow(TBUser("", "", ""))
    private val loginState = MutableStateFlow<Boolean?>(null)
    private val viewModel by viewModels<AuthViewModel>({ requireParentFragment() })
    /**
     * Set from the auth API result and compared in onPageFinished to tell when the bind page has
     * loaded.
     */
    var authLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWebBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops loading before the binding is cleared, so the WebView is stopped while it is still
        // reachable.
        binding.webView.stopLoading()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWeb()
        handleState()
    }

    private fun initWeb() {
        // Page scripts may run and use DOM storage, and http subresources are blocked on https
        // pages.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        binding.webView.webChromeClient = object : WebChromeClient() {}
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                return super.shouldInterceptRequest(view, request)
            }

            // The WebResourceRequest overload above calls super, whose default forwards here with
            // the URL string, so every request passes through this method on a WebView background
            // thread.
            override fun shouldInterceptRequest(
                view: WebView?,
                url: String?
            ): WebResourceResponse? {
                // A request to this host switches loginState to true, which shows the loading
                // overlay.
                if (Uri.parse(url)?.host == "pass.tmall.com") {
                    loginState.value = true
                } else {
                    if (url?.startsWith("https://h5api.m.taobao.com//h5/") == true) {
                        // Posted to the view because this runs off the main thread; _binding is
                        // null-checked since the view may already be gone.
                        this@AuthWebFragment.view?.post {
                            _binding?.loading?.visibility = View.GONE
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // viewLifecycleOwner and binding are unusable once the view is destroyed, so late
                // page callbacks are ignored.
                if (this@AuthWebFragment.view == null) return
                if (url == TAOBAO_PERSONAL_HOMEPAGE) {
                    getGuangguangId()
                } else if (url == TAOBAO_HOMEPAGE) {
                    getUserInfo()
                } else if (url == authLink) {
                    binding.loading.visibility = View.GONE
                    checkBindingSuccess()
                }
            }
        }
        binding.webView.loadUrl(TAOBAO_HOMEPAGE)
    }

    private fun handleState() {
        viewLifecycleOwner.lifecycleScope.launch {
            userState.collect {
                // Skips the initial all-empty TBUser, before getUserInfo has found an id.
                if (it.userId.isEmpty()) return@collect
                if (it.guangguangId.isEmpty()) {
                    // Avoids reloading the personal homepage if it is already the current page.
                    if (binding.webView.url != TAOBAO_PERSONAL_HOMEPAGE) {
                        binding.webView.loadUrl(TAOBAO_PERSONAL_HOMEPAGE)
                    }
                } else {
                    viewModel.update { state ->
                        state.copy(
                            tbUser = it
                        )
                    }
                    binding.loading.visibility = View.VISIBLE
                    // Any exception from getAuthLink, or a null authApi, becomes null here and
                    // leads to showError and serviceValid "0".
                    val result = runCatching { AuthContainerFragment.authApi?.getAuthLink(it) }.getOrNull()
                    // Stops here if the view lifecycle ended during the call, before binding is
                    // touched.
                    ensureActive()
                    if (result == null) {
                        showError()
                        viewModel.update { state -> state.copy(serviceValid = "0") }
                    } else {
                        viewModel.update { state ->
                            state.copy(
                                bindId = result.bindId,
                                serviceValid = "1"
                            )
                        }
                        authLink = result.bindUrl
                        binding.webView.loadUrl(result.bindUrl)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            loginState.collect {
                // Starting from null the overlay is shown; only false, set while getUserInfo finds
                // no user id, hides it so the page stays visible.
                when (it) {
                    true -> binding.loading.visibility = View.VISIBLE
                    false -> binding.loading.visibility = View.GONE
                    else -> binding.loading.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Only dismisses while attached to a context; dismiss does nothing unless the parent fragment
     * is a DialogFragment.
     */
    private fun showError() {
        if (context != null) {
            dismiss()
        }
    }

    private fun dismiss() {
        (parentFragment as? DialogFragment)?.dismissAllowingStateLoss()
    }

    private fun getUserInfo() {
        // The home page can finish more than once, so an earlier polling loop is cancelled before
        // a new one starts.
        queryJob?.cancel()
        queryJob = viewLifecycleOwner.lifecycleScope.launch {
            if (!isActive) return@launch
            var userId = queryUserId()
            // Polls once per second until a user id appears; the loop ends only through
            // cancellation or a found id.
            while (userId == null) {
                // No user id on the page yet: mark as not logged in so the loading overlay hides
                if (loginState.value == null) {
                    loginState.value = false
                }
                delay(1000)
                if (!isActive) return@launch
                userId = queryUserId()
            }
            val userName = queryUserName()
            // The name is read just once, and a missing name closes the dialog rather than
            // retrying.
            if (userName == null) {
                showError()
            } else {
                userState.update {
                    it.copy(
                        userId = userId,
                        userName = userName
                    )
                }
            }
        }
    }

    private fun getGuangguangId() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Retries every second until an id is found, then stores it, which makes the userState
            // collector request the bind link.
            while (isActive) {
                val guangguangId = queryGuangGuangId()
                if (guangguangId != null) {
                    userState.update {
                        it.copy(
                            guangguangId = guangguangId
                        )
                    }
                    break
                } else {
                    delay(1000)
                }
            }
        }
    }

    private fun checkBindingSuccess() {
        viewLifecycleOwner.lifecycleScope.launch {
            if (!isActive) return@launch
            // Waits one second before the first check, then rechecks every second until the status
            // text contains the expected marker.
            delay(1000)
            while (true) {
                val bindingStatus = binding.webView.querySelector(".cb-binding")
                if (bindingStatus != null) {
                    if (bindingStatus.contains("完成邀请绑定")) {
                        viewModel.update { it.copy(bindSuccess = true) }
                        dismiss()
                        break
                    }
                }
                if (!isActive) break
                delay(1000)
            }
        }

    }

    /**
     * Returns the span text without its expected prefix, or null when the span is missing or lacks
     * that prefix, so getUserInfo keeps polling.
     */
    private suspend fun queryUserId(): String? {
        val account = binding.webView.querySelector("span[class*='userId']")
        return if (account != null && account.startsWith("账号名称：")) {
            account.removePrefix("账号名称：")
        } else null
    }

    private suspend fun queryUserName() = binding.webView.querySelector("span[class*='userName']")

    /**
     * removePrefix leaves the text unchanged when the prefix is absent, so any non-null value
     * counts as an id.
     */
    private suspend fun queryGuangGuangId() = binding.webView.querySelector(".guangguang-id")
        ?.removePrefix("逛逛号：")

    companion object {
        private const val TAOBAO_HOMEPAGE = "https://main.m.taobao.com/mytaobao/index.html"
        private const val TAOBAO_PERSONAL_HOMEPAGE =
            "https://market.m.taobao.com/app/mtb/personal-homepage/pages/index/index.html"

        @JvmStatic
        fun newInstance() = AuthWebFragment().apply {
            arguments = Bundle().apply { }
        }
    }
}
