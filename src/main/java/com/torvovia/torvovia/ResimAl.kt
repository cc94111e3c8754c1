/*
 * Hosts an image-upload site in a WebView and feeds it a picture, either one shared into this
 * activity or one picked from the gallery. onCreate keeps any shared Uri, configures the WebView
 * and installs its clients. Each finished page load clicks the page's file input, which reaches
 * onShowFileChooser; that either hands over the shared Uri at once or starts a picker whose result
 * comes back through uploadMessage in onActivityResult. Links on the image host stay in the
 * WebView, other links open in outside apps, and image view pages load a fresh interstitial ad.
 * The secildi flag limits the automatic hand-over of the shared picture to a single time.
 */
package com.torvovia.torvovia

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList

class ResimAl : AppCompatActivity() {

    lateinit var mInterstitialAd: InterstitialAd
    lateinit var mAdView : AdView
    /**
     * True once the current interstitial has been opened, clicked or closed. While it is true,
     * onAdLoaded does not show a newly loaded ad, so reloadAdd clears it before it loads again.
     */
    var reklamacildimi = false
    /**
     * Posts its work to the UI thread so it can be called from any thread. After the flag is
     * reset, the next successful load is shown at once by onAdLoaded.
     */
    fun reloadAdd(){
        runOnUiThread {
            reklamacildimi = false
            if(mInterstitialAd == null){
                initAdds()
            } else {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
    }
    /**
     * Must run after setContentView, because it looks up adView. It loads the banner and starts
     * loading an interstitial that is shown as soon as it loads, unless the flag is already set.
     * onCreate relies on this method having assigned mInterstitialAd before WebInterface is built.
     */
    fun initAdds(){
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdLoaded() {
                if(!reklamacildimi) {
                    mInterstitialAd.show()
                }
            }
            override fun onAdFailedToLoad(errorCode: Int) {
            }
            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
                reklamacildimi = true
            }
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                super.onAdClicked()
                reklamacildimi = true
            }
            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            override fun onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                super.onAdClosed()
                reklamacildimi = true
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        Log.i("KYDEV","resim all works")
        setContentView(R.layout.activity_resim_al)
        initAdds()

        findViewById<WebView>(R.id.webview).loadUrl("https://imagehost.example/m")
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true

        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview).settings.allowContentAccess = true

        // From Android 6.0 on, storage and camera are requested together with request code 1 if
        // either is missing. The request is asynchronous, so the rest of onCreate runs before the
        // user answers.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,android.Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA), 1)
            }
        }

        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).settings.useWideViewPort = true
        // A Uri that arrives as the intent's data is kept for upload unless it is a file inside
        // this app's own data directory.
        if(intent.data !=null){
            try {
                val dataUri = intent?.data!!
                if (!isPrivateFile(dataUri)) {
                    this.uri = dataUri
                }
            } catch (e: FileNotFoundException) {
                Log.e("something went wrong",e.message)
            }
        }
        // A Uri in EXTRA_STREAM, as sent by a share action, is checked the same way. Because it is
        // assigned after the data Uri, it wins when both are present.
        if(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)!=null){
            val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            if (uri != null && !isPrivateFile(uri)) {
                this.uri = uri
            }
        }

        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.webview), true);

        // Every branch returns true, so the WebView never loads a URL on its own. Each link is
        // either loaded here explicitly or handed to another app.
        findViewById<WebView>(R.id.webview).webViewClient = object: WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request!!
                // whatsapp, mobile Facebook and Twitter links pass through the empty branches to
                // the block after this chain, which opens them with ACTION_VIEW.
                if( (request != null) &&
                    (request.url != null) &&
                    (request.url.toString().startsWith("whatsapp://"))
                ){

                } else if(
                    (request != null) &&
                    (request.url != null) &&
                    (request.url.toString().startsWith("https://m.facebook.com"))

                ){

                }else if(
                    (request != null) &&
                    (request.url != null) &&
                    (request.url.toString().startsWith("https://twitter.com"))

                ){

                }
                 else {
                    // Links off the image host go to an outside app, and links on it are loaded in
                    // this WebView. For example, a link to another site opens in a browser or a
                    // matching app; if no app can take it, the ActivityNotFoundException is only
                    // logged.
                    if(
                        (request != null) &&
                        (request.url != null) &&
                        (!request.url.toString().startsWith("https://imagehost.example/"))
                        ){
                        try {
                            view!!.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString())))
                        } catch (e: ActivityNotFoundException) {
                            Log.e("something went wrong",e.message)
                        }
                    } else {
                        view!!.loadUrl((request.url.toString()))
                    }

                     // Opening an image view page resets the ad flag and loads a fresh
                     // interstitial, which is then shown once it finishes loading.
                     if(
                         (request != null) &&
                         (request.url != null) &&
                         (request.url.toString().startsWith("https://imagehost.example/m/view.php?img="))
                         ) {
                         reloadAdd()
                     }

                    return true

                }
                try {
                    view!!.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString())))
                } catch (e: ActivityNotFoundException) {
                    Log.e("something went wrong",e.message)
                }
                return true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                // Defines a page-level copy function that forwards its argument to abcd on the
                // native bridge. This lets page scripts call copy to fill the clipboard.
                findViewById<WebView>(R.id.webview).loadUrl("javascript:function copy(veri){native.abcd(veri);}")
                // Until a picture has been handed to the page, every finished load clicks the
                // element with id mFile. That opens the file chooser and so reaches
                // onShowFileChooser.
                if (!secildi){
                    view!!.loadUrl("javascript:document.getElementById('mFile').click();")
                }
                super.onPageFinished(view, url)
            }
        }

        findViewById<WebView>(R.id.webview).addJavascriptInterface(object {

            @android.webkit.JavascriptInterface
            fun abcd(veri:String){
                val clip = this@ResimAl.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val theClip = ClipData.newPlainText("tex",veri)
                clip.setPrimaryClip(theClip)
                Toast.makeText(this@ResimAl,"Link Copied", Toast.LENGTH_SHORT).show()
            }
        },"native")
        // Exposes showInstertial to page scripts under the name Android. mInterstitialAd must
        // already have been assigned by initAdds.
        findViewById<WebView>(R.id.webview).addJavascriptInterface(WebInterface(this, mInterstitialAd), "Android")

        //download işlem için
        findViewById<WebView>(R.id.webview).setDownloadListener(object: DownloadListener {
            // Hands the download to the system DownloadManager, passing the WebView's cookies and
            // user agent so the server sees the same session. The file is saved in the public
            // Downloads folder under a name guessed from the URL, Content-Disposition and MIME
            // type.
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {

                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimetype)
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading...")
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype))
                val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                Toast.makeText(applicationContext,"Downloading...",Toast.LENGTH_LONG).show()
            }
        })

        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {

            // If a shared Uri exists and has not been used yet, it goes to the page at once and
            // secildi is set, which also stops onPageFinished from clicking the input again.
            // Otherwise the callback is stored and a JPEG picker is started with request code 100;
            // onActivityResult completes it.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                if(secildi || uri == null){
                    this@ResimAl.uploadMessage = filePathCallback
                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.type = "image/jpeg"
                    startActivityForResult(i, 100)
                } else {
                    this@ResimAl.uploadMessage = filePathCallback
                    this@ResimAl.uploadMessage!!.onReceiveValue(arrayOf(uri!!))
                    secildi = true
                    Toast.makeText(this@ResimAl,"Photo Selected. Click the 'Upload' button to upload",Toast.LENGTH_LONG).show()
                }
                return true
            }
        }
    }

    /**
     * Pending chooser callback from the page. It is set in onShowFileChooser and answered in
     * onActivityResult.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Set once the shared Uri has been passed to the page.
     */
    private var secildi = false

    //webviewden gelen intent'i yakalamak için, dikkat edersen adından da anlaşılacağı üzere aşşağıdaki fonksiyon activity yada onun türevinde olmalı
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 is handled. A single pick arrives in data, while multiple picks
        // arrive in clipData and are collected in order. For a cancelled or failed result the
        // callback receives null.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.clipData == null) {
                val galeriyolu: Uri = data.data!!
                Log.e("galeriyolu",galeriyolu.toString())
                uploadMessage?.onReceiveValue(arrayOf(galeriyolu))
            } else {
                val clipdata = ArrayList<Uri>()
                for (i in 0 until data.clipData!!.itemCount) {
                    val item = data.clipData!!.getItemAt(i)
                    clipdata.add(item.uri)
                }
                uploadMessage?.onReceiveValue(clipdata.toTypedArray())
            }
        } else if (requestCode == 100) {
            uploadMessage?.onReceiveValue(null)
        }
    }
    private var uri: Uri? = null
    /**
     * Only file: Uris inside the app's data directory count as private; any other scheme returns
     * false, and a file Uri with no path returns true. Canonical paths resolve ".." and links, and
     * the appended separator stops prefix matches. For example, with base /data/user/0/com.a, the
     * path /data/user/0/com.a/files/x returns true, but /data/user/0/com.ab/x returns false.
     */
    private fun isPrivateFile(u: Uri): Boolean {
        if (u.scheme != "file") return false
        val path = u.path ?: return true
        val target = File(path).canonicalPath
        val base = File(applicationInfo.dataDir).canonicalPath
        return target == base || target.startsWith(base + File.separator)
    }
    /**
     * Back first walks the WebView history. With no history left, a second tap within the window
     * kills the whole process rather than only finishing the activity.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webview).canGoBack()){
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                val pid = android.os.Process.myPid()
                android.os.Process.killProcess(pid)
                return
            }
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Tap again to exit!", Toast.LENGTH_SHORT).show()
            // Clears the flag after 2000 ms, so the second tap must come within two seconds.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        }
    }
    private var doubleBackToExitPressedOnce = false
}
