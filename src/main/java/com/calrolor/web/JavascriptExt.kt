package com.calrolor.web

import android.util.Log
import android.webkit.WebView
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.coroutines.resume

suspend fun WebView.querySelector(selectors: String): String? {
    // Resumes on the evaluateJavascript callback; a missing element throws in JS and also yields
    // "null".
    return suspendCancellableCoroutine { continuation ->
        // quote the selector as a JS string literal so it cannot break out of the call
        evaluateJavascript("document.querySelector(${JSONObject.quote(selectors)}).innerText") {
            Log.d("querySelector", it)
            if (it == "null") {
                continuation.resume(null)
            } else {
                // Decodes the JSON string the result comes as.
                continuation.resume(JSONTokener(it).nextValue().toString())
            }
        }
    }
}
