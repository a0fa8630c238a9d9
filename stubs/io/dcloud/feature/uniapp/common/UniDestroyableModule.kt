// Stand-in for the uni-app runtime's SDK, which no registry here serves: only what AuthModule uses.
package io.dcloud.feature.uniapp.common

/** A module that the runtime creates, hands its instance, and destroys with the page. */
abstract class UniDestroyableModule {
    lateinit var mUniSDKInstance: UniSDKInstance

    abstract fun destroy()
}
