/*
 * Lets the fragment manager build DeviceLimitFragment with constructor arguments, which the
 * default factory cannot supply; other class names fall back to that default factory.
 */
package com.brinotor.android.nms.features.authentication.devicelimit

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

class DeviceLimitFragmentFactory(private val url: String, private val webViewClient: DeviceLimitClient, private val jsBridge: DeviceLimitJsBridge) : FragmentFactory() {

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        return when (className) {
            // Compared against the fully qualified class name, which is the form the fragment
            // manager passes in.
            DeviceLimitFragment::class.java.name -> DeviceLimitFragment(url, webViewClient, jsBridge)
            else -> super.instantiate(classLoader, className)
        }

    }
}
