/*
 * Launches the app as the launcher or a share sheet would, resolving intents through the package
 * manager instead of naming classes, and prints results instead of asserting them. Without the
 * share property it starts the launch activity, lets two seconds pass on the main looper, launches
 * whatever that activity started and prints the WebView's URL. With it, the given file is sent as
 * an image share, and what the page's file chooser receives is printed with the latest toast.
 */
package com.torvovia.torvovia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Starts the app as Android does (README: mvn -q test -Dtest=Start [-Dshare=image file]); not a test. */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun launch(intent: Intent): Activity {
        // resolveActivity returns null when no manifest entry matches, so !! fails at once on an
        // unresolvable intent.
        val name = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        intent.setClassName(RuntimeEnvironment.getApplication(), name)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val share = System.getProperty("share")
        if (share == null) {
            val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            println("launched ${splash.localClassName}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val screen = launch(shadowOf(splash).nextStartedActivity)
            val webView = screen.findViewById<WebView>(R.id.webview)
            println("${splash.localClassName} -> ${screen.localClassName}, WebView loads ${shadowOf(webView).lastLoadedUrl}")
        } else {
            val send = Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(share).absoluteFile))
            val screen = launch(send)
            val webView = screen.findViewById<WebView>(R.id.webview)
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { uris ->
                println("${screen.localClassName}: the page received ${uris.toList()}")
            }, null)
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }
}
