/*
 * Exposes three page-callable objects on a WebView, each with a no-argument postMessage that
 * forwards to the matching DeviceLimitJsInterface callback held by the outer instance.
 */
package com.brinotor.android.nms.features.authentication.devicelimit

import android.webkit.JavascriptInterface
import android.webkit.WebView

class DeviceLimitJsBridge(private val jsInterface: DeviceLimitJsInterface) {

    // Each handler is exposed to the page as a JavaScript object named after its message type
    fun addJavascriptInterfaces(webView: WebView) {
        // Objects added here reach the page only after its next load, so this call must come
        // before the URL is loaded.
        webView.addJavascriptInterface(Logout(), Logout().name)
        webView.addJavascriptInterface(Error(), Error().name)
        webView.addJavascriptInterface(DeviceListUpdated(), DeviceListUpdated().name)
    }

    private inner class Logout {
        val name = "LOGOUT"

        /**
         * Only annotated methods are callable from script, and WebView invokes them on a
         * background thread rather than the main thread.
         */
        @JavascriptInterface
        fun postMessage() {
            jsInterface.onLogout()
        }
    }

    private inner class Error {
        val name = "ERROR"

        @JavascriptInterface
        fun postMessage() {
            jsInterface.onError()
        }
    }

    private inner class DeviceListUpdated {
        val name = "DEVICE_LIST_UPDATED"

        @JavascriptInterface
        fun postMessage() {
            jsInterface.onDeviceListUpdated()
        }
    }
}
