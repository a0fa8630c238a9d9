// Stand-in for the uni-app runtime's SDK, which no registry here serves: only what AuthModule uses.
package io.dcloud.feature.uniapp.bridge

/** The page's JavaScript callback that a module method answers through. */
fun interface UniJSCallback {
    fun invoke(data: Any)
}
