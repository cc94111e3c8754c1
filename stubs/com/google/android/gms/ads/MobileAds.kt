// Stand-in for Google Mobile Ads (an ad service, not served here): only the members the app calls,
// no network. An interstitial load answers later on the main looper, as the service does.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Empty here, whereas the real AdView requests and shows a banner.
     */
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            loaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (loaded) adListener?.onAdOpened()
    }
}
