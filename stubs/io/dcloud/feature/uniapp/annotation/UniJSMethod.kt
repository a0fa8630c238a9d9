// Stand-in for the uni-app runtime's SDK, which no registry here serves: only what AuthModule uses.
package io.dcloud.feature.uniapp.annotation

/** Marks a module method that the page's JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniJSMethod(val uiThread: Boolean = true)
