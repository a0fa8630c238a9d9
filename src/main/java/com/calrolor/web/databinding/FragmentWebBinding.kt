/*
 * Inflates layout fragment_web, finds its WebView and ProgressBar by id, and returns them with the
 * FrameLayout root as one object that only the static inflate can build.
 */
package com.calrolor.web.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.calrolor.web.R

/**
 * Binding for layout fragment_web, written by hand where a Gradle build's view binding would make
 * it.
 */
class FragmentWebBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val loading: ProgressBar
) {
    companion object {
        @JvmStatic
        fun inflate(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            attachToParent: Boolean
        ): FragmentWebBinding {
            // Passing false makes inflate return the layout's own root rather than parent, so the
            // FrameLayout cast holds, and attaching happens separately on the next line.
            val root = inflater.inflate(R.layout.fragment_web, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return FragmentWebBinding(
                root,
                root.findViewById(R.id.webView),
                root.findViewById(R.id.loading)
            )
        }
    }
}
