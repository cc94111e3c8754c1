/*
 * Drives the ResimAl activity under Robolectric and checks its behaviour through shadows of the
 * activity, its WebView, toasts, the clipboard and the download manager. Each test builds a fresh
 * activity with start(), then reaches the WebView's clients, JavaScript interfaces and download
 * listener through web(). Work posted to the main looper, such as ad callbacks and the back-press
 * timeout, runs only when a test idles that looper. Several assertions are therefore placed before
 * and after an idle to check the order of effects.
 */
package com.torvovia.torvovia

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ResimAlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val image = Uri.parse("content://media/external/images/media/7")

    /**
     * setup() runs the lifecycle through resume and visible, so views and clients exist on return;
     * setClass replaces any component, which lets tests pass bare ACTION_SEND or ACTION_VIEW
     * intents.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(ResimAl::class.java, intent.setClass(app, ResimAl::class.java)).setup().get()

    private fun web(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webview))

    /**
     * Simulates the page opening a file input with null WebView and params, and returns what the
     * callback got; null means the callback was not called before onShowFileChooser returned, as
     * when the gallery is started instead.
     */
    private fun chooseFile(activity: Activity): List<Uri>? {
        var received: List<Uri>? = null
        web(activity).webChromeClient.onShowFileChooser(null, { received = it.toList() }, null)
        return received
    }

    /**
     * A main-frame GET with a gesture, no redirect and no headers, so only the URL varies between
     * cases.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * nextStartedActivityForResult removes the entry from the shadow's queue, so each call checks
     * a different start.
     */
    private fun assertGalleryAsked(activity: Activity) {
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/jpeg", pick.intent.type)
        assertEquals(100, pick.requestCode)
    }

    @Test
    fun sharedOrOpenedImageReachesThePageThenGalleryTakesOver() {
        for (intent in listOf(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, image), Intent(Intent.ACTION_VIEW, image))) {
            val activity = start(intent)
            // Once a page finishes, the activity is expected to load a javascript: URL that clicks
            // the page's mFile input, which is what opens the chooser on a real page.
            web(activity).webViewClient.onPageFinished(activity.findViewById(R.id.webview), "https://imagehost.example/m")
            assertEquals("javascript:document.getElementById('mFile').click();", web(activity).lastLoadedUrl)
            // The first chooser request gets the incoming image and a toast; the second gets
            // nothing synchronously and opens the gallery, so the image is handed over once.
            assertEquals(listOf(image), chooseFile(activity))
            assertEquals("Photo Selected. Click the 'Upload' button to upload", ShadowToast.getTextOfLatestToast())
            assertNull(chooseFile(activity))
            assertGalleryAsked(activity)
        }
    }

    @Test
    fun privateFileOrNoImageNeverReachesThePage() {
        // A file URI inside the app's own dataDir must not reach the page; the empty Intent covers
        // having no image at all.
        val privateFile = Uri.fromFile(File(app.applicationInfo.dataDir, "shared_prefs/x.jpg"))
        for (intent in listOf(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, privateFile), Intent())) {
            val activity = start(intent)
            assertNull(chooseFile(activity))
            assertGalleryAsked(activity)
        }
    }

    @Test
    fun galleryResultReachesThePageAndCancelledOrEmptyAnswersNull() {
        val activity = start()
        val received = mutableListOf<List<Uri>?>()
        // Unlike chooseFile, this callback records null arrays too, so cancelled or empty results
        // appear as null entries.
        web(activity).webChromeClient.onShowFileChooser(null, { received += it?.toList() }, null)
        // All four results go against one pick and one registered callback, and four entries are
        // expected, so every result is answered through that same callback.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        val second = Uri.parse("content://media/external/images/media/8")
        // Two URIs in clipData and no data; the expected order is the first item, then the added
        // one.
        val several = Intent().apply { clipData = ClipData.newRawUri("", image).apply { addItem(ClipData.Item(second)) } }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, several)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, Intent().setData(image))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(image), listOf(image, second), null, null), received)
    }

    @Test
    fun siteLinksLoadInsideOthersOpenOutsideIfAnyAppCanAndImagePagesReloadTheAd() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = web(activity).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://imagehost.example/m/album")))
        assertEquals("https://imagehost.example/m/album", web(activity).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("https://example.org/a", "https://imagehost.example.org/a", "whatsapp://send?text=a", "https://m.facebook.com/sharer", "https://twitter.com/intent")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val outside = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, outside.action)
            assertEquals(url, outside.dataString)
        }
        // With checkActivities(true), startActivity throws when nothing resolves the intent; the
        // loop then expects shouldOverrideUrlLoading still to return true instead of failing.
        shadowOf(app).checkActivities(true)
        for (url in listOf("https://example.org/a", "whatsapp://send?text=a")) assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
        // reklamacildimi is true after start(), so false right after this call and true after
        // idle() shows that an image page resets it and its ad answer arrives as a main-looper
        // message.
        client.shouldOverrideUrlLoading(webView, request("https://imagehost.example/m/view.php?img=7"))
        assertFalse(activity.reklamacildimi)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.reklamacildimi)
    }

    @Test
    fun copyPutsTheLinkOnTheClipboard() {
        // The interface registered as "native" is called by reflection; abcd receives the link to
        // copy.
        val native = web(start()).getJavascriptInterface("native")
        native.javaClass.getMethod("abcd", String::class.java).invoke(native, "https://imagehost.example/i/7")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("https://imagehost.example/i/7", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Link Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadIsEnqueuedWithCookieAndAgent() {
        val url = "https://imagehost.example/d/7"
        CookieManager.getInstance().setCookie(url, "session=1")
        // The file name is taken from the Content-Disposition argument; 9 is the content length.
        web(start()).downloadListener.onDownloadStart(url, "Agent/1", "attachment; filename=\"cat.jpg\"", "image/jpeg", 9)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("cat.jpg", request.title)
        // Only the suffix is checked because the public Download directory's absolute path depends
        // on the environment.
        assertTrue(request.destination.path!!.endsWith("/Download/cat.jpg"))
        assertEquals(mapOf("cookie" to "session=1", "User-Agent" to "Agent/1"), request.requestHeaders.associate { it.first to it.second })
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackThenTapTwiceWithinTwoSecondsToExit() {
        val activity = start()
        web(activity).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web(activity).goBackInvocations)
        web(activity).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals("Tap again to exit!", ShadowToast.getTextOfLatestToast())
        // 2.1 s passes the two-second window, so the next press toasts again instead of exiting;
        // clearing toasts makes that toast observable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals("Tap again to exit!", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // A second press inside the window kills the process; ShadowProcess only records the kill.
        activity.onBackPressed()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun adsLoadAndTheInterstitialShowsAtStart() {
        val activity = start()
        assertSame(activity.findViewById<AdView>(R.id.adView), activity.mAdView)
        assertTrue(activity.reklamacildimi)
    }

    @Test
    fun storageAndCameraAreAskedForUnlessGranted() {
        // Without grants, start() asks for storage and camera together, in that order, with
        // request code 1.
        val asked = shadowOf(start()).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, CAMERA), asked.requestedPermissions)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun pageShowsTheInterstitialThroughWebInterface() {
        val activity = start()
        activity.reklamacildimi = false
        val page = web(activity).getJavascriptInterface("Android") as WebInterface
        // Calling from another thread mirrors WebView invoking interface methods off the main
        // thread; the effect must be posted to the main looper, which idle() then runs.
        thread { page.showInstertial() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.reklamacildimi)
    }
}
