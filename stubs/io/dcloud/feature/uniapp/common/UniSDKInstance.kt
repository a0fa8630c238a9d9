// Stand-in for the uni-app runtime's SDK, which no registry here serves: only what AuthModule uses.
package io.dcloud.feature.uniapp.common

import android.content.Context

/**
 * The page that a module runs in: its Android context, and its JavaScript, which [globalEventListener]
 * plays and whoever creates the instance gives it.
 */
class UniSDKInstance(
    val context: Context,
    private val globalEventListener: (eventName: String, params: Map<String, Any>) -> Unit
) {
    fun fireGlobalEventCallback(eventName: String, params: Map<String, Any>) {
        globalEventListener(eventName, params)
    }
}
