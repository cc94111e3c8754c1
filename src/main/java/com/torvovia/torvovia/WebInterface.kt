/*
 * Lets page JavaScript ask for the interstitial ad. JavaScript interface calls arrive on a WebView
 * background thread, so show is posted to the main looper.
 */
package com.torvovia.torvovia

import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface

import com.google.android.gms.ads.InterstitialAd

class WebInterface(
    val context: Context,
    val mInstertial : InterstitialAd) {
    private var mInterstitialAd: InterstitialAd? = null

    @JavascriptInterface
    fun showInstertial() {
        Handler(context.mainLooper).post { mInstertial.show() }
    }
}
