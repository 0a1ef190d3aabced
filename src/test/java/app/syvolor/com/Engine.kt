// The host's part that the tests play beside Device: the WebView engine calling the clients and the
// "Android" interface that MainActivity installed, and the device's print service, which Robolectric lacks.
package app.syvolor.com

import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Start page the app loads when online; tests compare loaded URLs against it.
 */
const val DASHBOARD = "https://v2.tradeline.example/Admin/dashboard/"
/**
 * Asset page that is loaded while the device has no internet.
 */
const val OFFLINE_PAGE = "file:///android_asset/offline.html"

/**
 * The WebView's Robolectric shadow, which records loaded URLs, evaluated scripts, and the clients
 * and interfaces the app set.
 */
val MainActivity.engine: ShadowWebView get() = shadowOf(webView)
val MainActivity.client: WebViewClient get() = engine.webViewClient
val MainActivity.chrome: WebChromeClient get() = engine.webChromeClient
/**
 * The object the app registered under the JavaScript name Android, which is the bridge the page
 * calls.
 */
val MainActivity.bridge get() = engine.getJavascriptInterface("Android") as MainActivity.WebAppInterface

/**
 * A fixed request for the clients' WebResourceRequest overloads: a GET with a user gesture, no
 * redirect and no headers, for the main frame unless mainFrame is false.
 */
class Request(private val url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The WebViews that the app makes for itself, so that a test can finish their pages. */
@Implements(WebView::class)
class EngineWebView : ShadowWebView() {
    @Implementation
    public override fun loadUrl(url: String) {
        // The view is recorded after the normal shadow load, so its lastLoadedUrl is already set
        // when a test looks it up.
        super.loadUrl(url)
        made += realView as WebView
    }

    companion object {
        /**
         * Kept in the companion, in load order, for the whole run; a test picks the last entry
         * with the URL it wants.
         */
        val made = mutableListOf<WebView>()
    }
}

/** The device's print service, which Robolectric lacks: it takes the jobs handed to PrintManager. */
@Implements(PrintManager::class)
class PrintService {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // Keeps job names in call order and adapters by name, so a repeated name keeps only its
        // latest adapter; no PrintJob is returned.
        jobs += name
        adapters[name] = adapter
        return null
    }

    companion object {
        val jobs = mutableListOf<String>()
        val adapters = mutableMapOf<String, PrintDocumentAdapter?>()
    }
}
