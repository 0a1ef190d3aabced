/*
 * Hosts a full-screen WebView that loads a fixed remote dashboard, sends load failures to a
 * bundled error page and connects the page to native features through a script object named
 * "Android". onCreate configures the view, installs the page and chrome clients, then starts
 * downloads, the first load, network watching, the camera prompt and SMS retrieval. The client
 * callbacks share the flags mainFrameError, currentStatusCode, lastErrorUrl, isLoadingErrorPage
 * and hasShownErrorPage; showErrorPage sets them and loadMainUrl clears them. SMS codes reach the
 * page through a receiver that is registered only between onResume and onPause, and
 * WebAppInterface answers the page's calls for exit, printing, PDFs and device details.
 */
package app.syvolor.com

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

class MainActivity : AppCompatActivity() {
companion object {
    private const val TAG = "MainActivity"
}

    /**
     * Assigned in onCreate; as a lateinit property it throws UninitializedPropertyAccessException
     * if any callback reads it before then.
     */
    private lateinit var webView: WebView
    private lateinit var loadingSpinner: ProgressBar

    /**
     * The host of this URL is the single in-app host: links to other hosts open outside the app,
     * and only pages from this host can be granted the camera. It is also the fallback failing URL
     * shown when lastErrorUrl is null.
     */
    private val webUrl = "https://v2.tradeline.example/Admin/dashboard/"
    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until
     * fileChooserLauncher returns a result; only one is kept at a time, and each must be answered
     * exactly once, with null meaning the pick was cancelled.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * True while the current navigation is error.html or offline.html. onPageStarted recomputes it
     * from the URL, and showErrorPage sets it ahead of time, so the error page's own load is never
     * judged to be a failure.
     */
    private var isLoadingErrorPage = false
    private var pendingLoadUrl: String? = null
    /**
     * Set by every main-frame failure path; onPageFinished reads it to decide whether the finished
     * page should be replaced by the error page.
     */
    private var mainFrameError = false
    /**
     * Zero means no HTTP status has been recorded for the current navigation; only
     * onReceivedHttpError stores a non-zero value, and onPageStarted or loadMainUrl reset it.
     */
    private var currentStatusCode = 0
    /**
     * The URL passed to error.html so that page can show which address failed.
     */
    private var lastErrorUrl: String? = null
    /**
     * Set once an error page has been requested. It stops onPageFinished from handling that
     * failure again, for example when the about:blank load that precedes the error page finishes.
     */
    private var hasShownErrorPage = false
    /**
     * Kept so onDestroy can unregister the same callback object that setupNetworkCallback
     * registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registered as a property initializer because AndroidX only accepts launcher registration
     * before the activity is started. A non-OK result, such as the user backing out, passes null,
     * which the WebView treats as a cancelled pick.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val results = if (result.resultCode == RESULT_OK) {
                // A single pick arrives in intent.data, while a multi-select arrives in clipData
                // with data left null, so data is checked first. For example, choosing three
                // photos gives an array of three URIs.
                result.data?.let { intent ->
                    intent.data?.let { singleUri ->
                        arrayOf(singleUri)
                    } ?: intent.clipData?.let { clipData ->
                        Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    }
                }
            } else {
                null
            }
            // The callback is answered and then cleared, so a later chooser starts fresh and this
            // one is never answered twice.
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }

    /**
     * Only a denial is reported. A grant does not resume the page's camera request, because
     * onPermissionRequest has already denied it, so the page has to ask again.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        loadingSpinner = findViewById(R.id.loadingSpinner)

        // Set WebView background to white
        webView.setBackgroundColor(Color.WHITE)

        // Disable overscroll and scrollbars
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // With overscroll, nested scrolling and scrollbars all off, the WebView scrolls its
        // content internally without glow effects or visible bars.
        webView.isNestedScrollingEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // Configure WebView settings
        webView.settings.apply {
            // Script and DOM storage must be on: the bridge, the onAndroidLoaded hook, the exit
            // prompt and OTP injection all run as page script.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // textZoom is a percentage, so 90 draws page text at nine tenths of its normal size.
            textZoom = 90
            loadWithOverviewMode = true
            // useWideViewPort together with loadWithOverviewMode honours the page's viewport meta
            // tag and starts zoomed out to fit the screen width.
            useWideViewPort = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // forceDark only exists from API 29. Turning it off keeps pages in their own colours
            // when the system uses a dark theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                forceDark = WebSettings.FORCE_DARK_OFF
            }

            javaScriptCanOpenWindowsAutomatically = true
        }

        // Disable long press context menu
        webView.setOnLongClickListener {
            // Returning true consumes the long press, so the WebView never opens its
            // text-selection or context menu.
            true
        }

        // Every page loaded into this WebView sees the bridge as window.Android, but script can
        // reach only the methods marked @JavascriptInterface.
        webView.addJavascriptInterface(WebAppInterface(this, webView), "Android")

        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Show spinner when page starts loading
                loadingSpinner.visibility = View.VISIBLE

                // An error or offline page keeps the failure flags so it can still report the page
                // that failed. Any other navigation starts with the flags cleared.
                if ((url?.contains("error.html") == true || url?.contains("offline.html") == true) || isLoadingErrorPage) {
                    // Keep loading state
                } else {
                    mainFrameError = false
                    currentStatusCode = 0
                    hasShownErrorPage = false
                }
                // This is recomputed on every page start, so navigating away from an error page
                // clears it again.
                isLoadingErrorPage = (url?.contains("error.html") == true || url?.contains("offline.html") == true)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Hide spinner when page finishes loading
                if (!isLoadingErrorPage && !hasShownErrorPage) {
                    loadingSpinner.visibility = View.GONE
                }

                // Cases are checked in order. A recorded failure shows the error page with the
                // stored status, or 500 when the status is 0. Otherwise a non-zero status other
                // than 200 is shown as "HTTP Error". Otherwise the page loaded and its hook is
                // called. For example, mainFrameError true with currentStatusCode 0 gives code 500
                // and "Failed to load page".
                if (!isLoadingErrorPage && !hasShownErrorPage) {
                    if (mainFrameError) {
                        val failingUrl = lastErrorUrl ?: webUrl
                        showErrorPage(
                            errorCode = if (currentStatusCode != 0) currentStatusCode else 500,
                            description = "Failed to load page",
                            url = failingUrl
                        )
                    } else if (currentStatusCode != 0 && currentStatusCode != 200) {
                        mainFrameError = true
                        val failingUrl = lastErrorUrl ?: webUrl
                        showErrorPage(
                            errorCode = currentStatusCode,
                            description = "HTTP Error $currentStatusCode",
                            url = failingUrl
                        )
                    } else {
                        // The hook is called only if the page defines window.onAndroidLoaded, so a
                        // page without it loads without a script error.
                        val injectScript = """
                        if (typeof window.onAndroidLoaded !== 'undefined') {
                            window.onAndroidLoaded();
                        }
                    """.trimIndent()
                        webView.evaluateJavascript(injectScript, null)
                    }
                }
            }

            // Bundled error and offline pages pass straight through. Other requests keep the
            // default handling; if that throws for the main frame, the error page is requested and
            // a plain-text response with status 500 is returned in place of the page.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                if (request == null) return null
                val url = request.url.toString()
                if (url.contains("error.html") || url.contains("offline.html")) {
                    return null
                }

                if (request.isForMainFrame) {
                    try {
                        return super.shouldInterceptRequest(view, request)
                    } catch (e: Exception) {
                        Log.e("WEBVIEW", "Error intercepting request: ${e.message}")
                        loadingSpinner.visibility = View.GONE
                        showErrorPage(
                            errorCode = 500,
                            description = "Network error",
                            url = url
                        )
                        return createErrorResponse(500, "Network error")
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Only main-frame responses record state and replace the page; subresource failures
            // such as a missing image are logged and the page stays. The steps stop the load,
            // blank the view, drop history and clear the cache including disk files, then show the
            // error page.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request == null || errorResponse == null) return

                val url = request.url.toString()
                val statusCode = errorResponse.statusCode

                // Ignoring the bundled pages prevents a failure of the error page from triggering
                // another error page in a loop.
                if (url.contains("error.html") || url.contains("offline.html")) {
                    return
                }

                Log.e("WEBVIEW_HTTP_ERROR", "HTTP Error $statusCode for URL: $url")

                if (request.isForMainFrame) {
                    currentStatusCode = statusCode
                    mainFrameError = true
                    lastErrorUrl = url

                    // WebView methods must run on the main thread, so the replacement steps are
                    // posted there.
                    runOnUiThread {
                        loadingSpinner.visibility = View.GONE
                        webView.stopLoading()
                        webView.loadUrl("about:blank")
                        // History is cleared so the back handling in onBackPressed cannot return
                        // to the page that failed.
                        webView.clearHistory()
                        webView.clearCache(true)

                        // The server's reason phrase is preferred; a null phrase falls back to
                        // text built from the status, such as "HTTP Error 503".
                        val errorDescription = errorResponse.reasonPhrase ?: "HTTP Error $statusCode"
                        showErrorPage(statusCode, errorDescription, url)
                    }
                } else {
                    Log.w("WEBVIEW_RESOURCE_ERROR", "Resource error: $url - Status: $statusCode")
                }
            }

            // The handler is cancelled, so a certificate problem always aborts the load and never
            // proceeds. The code handed to the error page is the SslError primary-error constant,
            // not an HTTP status. A null error is treated as untrusted and gives an empty failing
            // URL.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                mainFrameError = true
                val errorCode = error?.primaryError ?: SslError.SSL_UNTRUSTED
                val errorDescription = when (errorCode) {
                    SslError.SSL_NOTYETVALID -> "Certificate is not yet valid"
                    SslError.SSL_EXPIRED -> "Certificate has expired"
                    SslError.SSL_IDMISMATCH -> "Certificate ID mismatch"
                    SslError.SSL_UNTRUSTED -> "Certificate is not trusted"
                    SslError.SSL_DATE_INVALID -> "Certificate date invalid"
                    else -> "SSL Error"
                }
                val failingUrl = error?.url ?: ""
                lastErrorUrl = failingUrl
                handler?.cancel()

                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    webView.stopLoading()
                    webView.loadUrl("about:blank")
                    webView.clearHistory()
                    webView.clearCache(true)

                    showErrorPage(errorCode, errorDescription, failingUrl)
                }
            }

            // This older overload receives a WebViewClient ERROR_ constant as errorCode and passes
            // it to the error page unchanged.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                // As in onReceivedHttpError, a failure of the bundled pages is ignored so the
                // error page cannot loop on itself.
                if ((failingUrl?.contains("error.html") == true || failingUrl?.contains("offline.html") == true)) {
                    return
                }

                mainFrameError = true
                val errorDescription = description ?: "Unknown error"
                val url = failingUrl ?: ""
                lastErrorUrl = url

                runOnUiThread {
                    loadingSpinner.visibility = View.GONE
                    webView.stopLoading()
                    webView.loadUrl("about:blank")
                    webView.clearHistory()
                    webView.clearCache(true)

                    showErrorPage(errorCode, errorDescription, url)
                }
            }

            // Returning true means the URL was handled natively and the WebView stays put; false
            // lets the WebView load it. tel opens the dialer without calling, mailto opens a mail
            // app, android-retry closes the app, android-home reloads the dashboard with reset
            // flags, and http or https links to a different host open externally. Same-host links
            // and other schemes return false and load in the app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false

                // Handle all custom schemes
                when {
                    url.startsWith("tel:") -> {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        startActivity(intent)
                        return true
                    }
                    url.startsWith("mailto:") -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    }
                    url.startsWith("android-retry://") -> {
                        exitApp()
                        return true
                    }
                    url.startsWith("android-home://") -> {
                        loadMainUrl()
                        return true
                    }
                    // The host comparison is exact, so a subdomain of the dashboard host counts as
                    // a different host and opens outside the app.
                    url.startsWith("http") && Uri.parse(url).host != Uri.parse(webUrl).host -> {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                }

                return false
            }

            // This is the older String overload; its branches mirror the request overload above,
            // so a change to one has to be copied to the other.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val urlStr = url ?: return false

                when {
                    urlStr.startsWith("tel:") -> {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(urlStr))
                        startActivity(intent)
                        return true
                    }
                    urlStr.startsWith("mailto:") -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
                        startActivity(intent)
                        return true
                    }
                    urlStr.startsWith("android-retry://") -> {
                        exitApp()
                        return true
                    }
                    urlStr.startsWith("android-home://") -> {
                        loadMainUrl()
                        return true
                    }
                    urlStr.startsWith("http") && Uri.parse(urlStr).host != Uri.parse(webUrl).host -> {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)))
                        return true
                    }
                }

                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // A request is granted only when the app already holds the camera permission and the
            // requesting page's host equals the dashboard host. The grant covers every resource
            // the page asked for. Any other request is denied and the system camera prompt is
            // shown, after which the page must ask again.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED && request.origin.host == Uri.parse(webUrl).host
                ) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                    requestCameraPermissionIfNeeded()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser that is still open is answered with null first, so the WebView never
                // waits on a callback that will be replaced.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                // If createIntent gives null or the launch throws, the stored callback is dropped
                // and false is returned, which tells the WebView that no chooser opened.
                val intent = fileChooserParams?.createIntent()
                try {
                    fileChooserLauncher.launch(intent)
                    return true
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    return false
                }
            }
        }

        // The download listener is installed before the first load, so a download link on the
        // first page is already caught. Network watching starts after the first load has been
        // chosen.
        enableDownloads()
        loadBasedOnNetwork()
        setupNetworkCallback()
        requestCameraPermissionIfNeeded()
        setupSmsRetriever()
    }

    /**
     * Always posted to the main thread. It sets every failure flag before loading, so the
     * callbacks for the error page keep them. The description and URL are form-encoded into the
     * query, so "Failed to load page" travels as "Failed+to+load+page" for error.html to read.
     */
    private fun showErrorPage(errorCode: Int, description: String, url: String) {
        runOnUiThread {
            try {
                isLoadingErrorPage = true
                mainFrameError = true
                hasShownErrorPage = true
                lastErrorUrl = url

                // Hide spinner when showing error page
                loadingSpinner.visibility = View.GONE

                val errorUrl = "file:///android_asset/error.html?code=$errorCode&desc=${URLEncoder.encode(description, "UTF-8")}&url=${URLEncoder.encode(url, "UTF-8")}"
                webView.loadUrl(errorUrl)

                Log.e("WEBVIEW_ERROR", "Error $errorCode: $description - URL: $url")
            } catch (e: Exception) {
                // If building or loading the URL throws, the bare error page is loaded without
                // parameters.
                webView.loadUrl("file:///android_asset/error.html")
                Log.e("WEBVIEW_ERROR", "Failed to load error page: ${e.message}")
            }
        }
    }

    /**
     * Besides onPageStarted, this is the only place that resets the failure flags. It also clears
     * isLoadingErrorPage and lastErrorUrl, so the next load is judged fresh. It runs on startup,
     * on android-home links and when the network returns.
     */
    private fun loadMainUrl() {
        lastErrorUrl = null
        mainFrameError = false
        currentStatusCode = 0
        isLoadingErrorPage = false
        hasShownErrorPage = false

        // Show spinner when loading main URL
        loadingSpinner.visibility = View.VISIBLE

        webView.loadUrl(webUrl)
    }

    /**
     * Returns a response with no body stream and no headers. WebResourceResponse rejects a status
     * outside 100 to 599 or an empty reason phrase with IllegalArgumentException.
     */
    private fun createErrorResponse(statusCode: Int, message: String): WebResourceResponse {
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            statusCode,
            message,
            null,
            null
        )
    }

    // SMS Retriever Setup
    private fun setupSmsRetriever() {
        // Starts listening for one matching SMS. The message itself arrives as a broadcast to
        // smsReceiver, not through these listeners, and smsReceiver calls this again after a
        // timeout so listening continues.
        try {
            val client = SmsRetriever.getClient(this)
            val task = client.startSmsRetriever()

            task.addOnSuccessListener {
                // SMS retriever started successfully
            }
            task.addOnFailureListener {
                Log.e("SMS_RETRIEVER", "Failed to start SMS retriever: ${it.message}")
            }
        } catch (e: Exception) {
            Log.e("SMS_RETRIEVER", "Error setting up SMS retriever: ${e.message}")
        }
    }

    /**
     * On success it extracts a code and pushes it into the page; on timeout it restarts the
     * retriever; any other status is logged. Because it is registered only while resumed, a
     * broadcast that arrives while the activity is paused is not handled.
     */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                if (extras != null) {
                    // Safe casts turn a missing or mistyped extra into null, which ends in the
                    // else branch or skips the body.
                    val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status
                    when (status?.statusCode) {
                        CommonStatusCodes.SUCCESS -> {
                            val smsBody = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as? String
                            smsBody?.let {
                                Log.d("SMS_RETRIEVER", "SMS received: $it")
                                val otp = extractOtpFromSms(it)
                                Log.d("SMS_RETRIEVER", "Extracted OTP: $otp")

                                // extractOtpFromSms returns only 4 to 6 digits or an empty string,
                                // so interpolating otp into the single-quoted script strings below
                                // cannot break their quoting.
                                if (otp.isNotEmpty()) {
                                    runOnUiThread {
                                        // The page is tried in order: window.onSmsReceived, then a
                                        // global handleReceivedOtp, then the #codesent or
                                        // #codesentx field, which is filled only when empty. Input
                                        // and change events are fired so the page's listeners see
                                        // the new value.
                                        val js = """
                                        if (typeof window.onSmsReceived !== 'undefined') {
                                            window.onSmsReceived('$otp', 'SMS Retriever');
                                        } else if (typeof handleReceivedOtp !== 'undefined') {
                                            handleReceivedOtp('$otp', 'SMS Retriever');
                                        } else {
                                            const otpField = document.querySelector('#codesent, #codesentx');
                                            if (otpField && !otpField.value.trim()) {
                                                otpField.value = '$otp';
                                                otpField.dispatchEvent(new Event('input', { bubbles: true }));
                                                otpField.dispatchEvent(new Event('change', { bubbles: true }));
                                            }
                                        }
                                    """.trimIndent()
                                        webView.evaluateJavascript(js, null)
                                        Toast.makeText(this@MainActivity, "OTP extracted: $otp", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Log.e("SMS_RETRIEVER", "No OTP found in SMS: $it")
                                }
                            }
                        }
                        CommonStatusCodes.TIMEOUT -> {
                            Log.d("SMS_RETRIEVER", "SMS retriever timeout")
                            // Restarting after a timeout keeps a retriever running for as long as
                            // the activity lives.
                            setupSmsRetriever()
                        }
                        else -> {
                            Log.e("SMS_RETRIEVER", "SMS retriever error: ${status?.statusCode}")
                        }
                    }
                } else {
                    Log.e("SMS_RETRIEVER", "No extras found in SMS retriever intent")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Passing SEND_PERMISSION means only a sender holding that permission can deliver the
            // broadcast. A registration failure is logged, and SMS codes then do not reach the
            // page until the next resume.
            registerReceiver(
                smsReceiver,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null
            )
        } catch (e: Exception) {
            Log.e("SMS_RETRIEVER", "Error registering SMS receiver: ${e.message}")
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // Pairs with the registration in onResume; IllegalArgumentException is thrown when
            // that registration failed, so it is only logged.
            unregisterReceiver(smsReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e("SMS_RETRIEVER", "Receiver not registered: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The network callback is registered once in onCreate, so it is unregistered here rather
        // than in onPause. The receiver was normally unregistered in onPause already, which is why
        // the exception is ignored.
        networkCallback?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        try {
            unregisterReceiver(smsReceiver)
        } catch (e: IllegalArgumentException) {
            // Ignore
        }
    }

    /**
     * The patterns are tried in order and the first valid 4-to-6-digit result wins. For each
     * pattern only its first match is checked: the first capture group made of 4 to 6 digits is
     * taken, or failing that the whole match with non-digits removed. "Your code is 482913"
     * matches the first pattern and gives "482913". "Ref 7731, OTP 5831" also matches the first
     * pattern first and gives "7731".
     */
    private fun extractOtpFromSms(smsBody: String): String {
        val patterns = listOf(
            Pattern.compile("\\b\\d{4,6}\\b"),
            Pattern.compile("(?i)(otp|password|code|pin).*?(\\d{4,6})"),
            Pattern.compile("\\b\\d{3}-\\d{3}\\b"),
            Pattern.compile("(?i)(\\d{4,6}).*?(otp|password|code|pin)")
        )

        for (pattern in patterns) {
            val matcher = pattern.matcher(smsBody)
            if (matcher.find()) {
                // The first pattern has no groups, so the range 1..0 is empty and the whole match
                // is used. In the keyword patterns the keyword group fails the digit test, so the
                // number group is chosen.
                val otp = (1..matcher.groupCount()).firstNotNullOfOrNull { index ->
                    val group = matcher.group(index)
                    if (group?.matches(Regex("\\d{4,6}")) == true) group else null
                } ?: matcher.group().replace(Regex("[^\\d]"), "")

                // The length test matters only on the stripped path. "Code 123-456" has no
                // 4-to-6-digit run, so only the third pattern matches, and stripping the dash
                // gives "123456", which is 6 long.
                if (otp.length in 4..6) {
                    return otp
                }
            }
        }

        return ""
    }

    private fun enableDownloads() {
        // DownloadManager fetches the file outside the WebView. The page's cookies and user agent
        // are copied onto the request so a download that needs the web session still works. The
        // file is saved to the public Downloads folder under the name guessed from the URL,
        // Content-Disposition and MIME type, and any exception while building or enqueuing shows a
        // single failure toast.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                    addRequestHeader("User-Agent", userAgent)
                    setDescription("Downloading file...")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setTitle(fileName)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this, "Downloading: $fileName", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The system prompt opens only while the permission is missing; its result goes to
     * cameraPermissionLauncher.
     */
    private fun requestCameraPermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * This check runs once in onCreate; afterwards setupNetworkCallback switches between the
     * offline page and the dashboard.
     */
    private fun loadBasedOnNetwork() {
        if (isOnline()) {
            loadMainUrl()
        } else {
            webView.loadUrl("file:///android_asset/offline.html")
        }
    }

    /**
     * Online means there is an active network that claims internet capability. A missing network
     * or missing capabilities counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network: Network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun setupNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Callbacks arrive off the main thread, hence runOnUiThread. A regained network reloads
        // the dashboard only while the error or offline page is showing, so normal browsing is not
        // interrupted. Losing the default network always replaces the current page with the
        // offline page. The callback object is saved through also so onDestroy can unregister it.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    val currentUrl = webView.url ?: ""
                    if (currentUrl.contains("error.html") || currentUrl.contains("offline.html")) {
                        loadMainUrl()
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    webView.loadUrl("file:///android_asset/offline.html")
                }
            }
        }.also { networkCallback = it })
    }

    override fun onBackPressed() {
        // Page history is walked first. Because the failure handlers clear history, going back
        // from an error page usually leads to the exit prompt instead.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            showExitConfirmation()
        }
    }

    private fun showExitConfirmation() {
        // evaluateJavascript hands back the JSON form of the script's value, so only a plain
        // boolean true arrives as the string "true". A page function that returns true means the
        // page has shown its own prompt; any other result, including a promise or a thrown error,
        // opens the native dialog.
        webView.evaluateJavascript(
            """
            (function() {
                if (typeof window.showExitConfirmation === 'function') {
                    try {
                        return window.showExitConfirmation();
                    } catch(e) {
                        return false;
                    }
                }
                return false;
            })()
            """.trimIndent()
        ) { result ->
            runOnUiThread {
                val handledByWebsite = result == "true"

                if (!handledByWebsite) {
                    showExitAlertDialog()
                }
            }
        }
    }

    private fun showExitAlertDialog() {
        // Choosing YES closes the app through exitApp; choosing NO, or cancelling with back or an
        // outside tap, leaves everything as it was.
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Exit Tradeline Mobile")
            .setMessage("Are you sure you want to exit the application?")
            .setPositiveButton("YES") { _, _ ->
                exitApp()
            }
            .setNegativeButton("NO") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()

        alertDialog.show()
    }

    private fun exitApp() {
        // finishAffinity finishes this activity and those below it in the task. The delayed
        // finishAndRemoveTask, posted to the main looper 300 ms later, also takes the task out of
        // the recents list.
        finishAffinity()
        Handler(Looper.getMainLooper()).postDelayed({
            finishAndRemoveTask()
        }, 300)
    }

    /**
     * Bridge methods are called from script on a WebView background thread, so any method that
     * touches views, dialogs or toasts posts to activity.runOnUiThread. context defaults to the
     * application context and is used for system services, files and toasts. Results can only be
     * primitives or strings, so structured data is returned as JSON through gson.
     */
    class WebAppInterface(private val activity: MainActivity, private val webView: WebView, private val context: Context = activity.applicationContext) {
        private val gson = Gson()

        @JavascriptInterface
        fun exitApp() {
            activity.runOnUiThread {
                activity.exitApp()
            }
        }

        @JavascriptInterface
        fun showNativeExitConfirmation() {
            activity.runOnUiThread {
                activity.showExitAlertDialog()
            }
        }

        @JavascriptInterface
        fun setExitHandler() {
            // Only logs; exit prompts are still decided through window.showExitConfirmation in
            // showExitConfirmation.
            Log.d("ExitHandler", "Web app registered exit handler")
        }

        @JavascriptInterface
        fun startSmsRetriever() {
            // Restarts the retriever for the page and reports whether it started through
            // window.onSmsRetrieverStarted(true or false), if the page defines it. The code itself
            // still arrives through smsReceiver, and only while the activity is resumed.
            activity.runOnUiThread {
                try {
                    val client = SmsRetriever.getClient(context)
                    val task = client.startSmsRetriever()

                    task.addOnSuccessListener {
                        webView.evaluateJavascript("javascript:if(window.onSmsRetrieverStarted) { window.onSmsRetrieverStarted(true); }", null)
                    }
                    task.addOnFailureListener {
                        Log.e("SMS_RETRIEVER", "Failed to start SMS retriever via JS: ${it.message}")
                        webView.evaluateJavascript("javascript:if(window.onSmsRetrieverStarted) { window.onSmsRetrieverStarted(false); }", null)
                    }
                } catch (e: Exception) {
                    Log.e("SMS_RETRIEVER", "Error starting SMS retriever via JS: ${e.message}")
                }
            }
        }

        @JavascriptInterface
        fun hasSmsRetriever(): Boolean {
            // Reports true whenever getting a client does not throw; no retriever is started.
            return try {
                SmsRetriever.getClient(context)
                true
            } catch (e: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun extractOtpFromText(text: String): String {
            // Applies the same rules as an incoming SMS and returns an empty string when no
            // 4-to-6-digit code is found.
            return activity.extractOtpFromSms(text)
        }

        @JavascriptInterface
        fun printDocument() {
            // Opens the system print dialog for the main WebView as it is currently rendered.
            activity.runOnUiThread {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val printAdapter = webView.createPrintDocumentAdapter("Tradeline Mobile Document")
                printManager.print("Tradeline Mobile Document", printAdapter, null)
            }
        }

        @JavascriptInterface
        fun printPdfFromBase64(base64Pdf: String, jobName: String = "Tradeline Document") {
            try {
                // Decoding and writing run on the calling script thread; only printing is moved to
                // the main thread by printPdfFile. Invalid Base64 throws IllegalArgumentException,
                // which ends in the toast. createTempFile gives every job a unique name in
                // cacheDir.
                val pdfAsBytes = Base64.decode(base64Pdf, Base64.DEFAULT)
                val tempFile = File.createTempFile("print_", ".pdf", context.cacheDir)

                FileOutputStream(tempFile).use { fos ->
                    fos.write(pdfAsBytes)
                }

                printPdfFile(tempFile, jobName)
                // The print framework reads the file later, from onWrite, so it cannot be deleted
                // right after printPdfFile posts the job; deleteOnExit only marks it for removal
                // when the VM exits.
                tempFile.deleteOnExit()
            } catch (e: Exception) {
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(context, "Failed to print PDF: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun printPdfFromUrl(pdfUrl: String, jobName: String = "Tradeline Document") {
            activity.runOnUiThread {
                // A separate off-screen WebView, built on the application context with script
                // enabled and file and content access off, loads the URL. Each onPageFinished
                // sends whatever it has rendered to the print dialog under jobName.
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // Print the page once it has finished loading
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                            val printAdapter = this@apply.createPrintDocumentAdapter(jobName)
                            printManager.print(jobName, printAdapter, null)
                        }
                    }
                    loadUrl(pdfUrl)
                }
            }
        }

        @JavascriptInterface
        fun printPdfSimple(base64Pdf: String, fileName: String = "document.pdf") {
            try {
                val pdfAsBytes = Base64.decode(base64Pdf, Base64.DEFAULT)
                // Only the last path segment of fileName is used, so "reports/may.pdf" becomes
                // "may.pdf" and the file stays directly in cacheDir. A repeated name overwrites
                // the previous file.
                val tempFile = File(context.cacheDir, File(fileName).name)

                FileOutputStream(tempFile).use { fos ->
                    fos.write(pdfAsBytes)
                }

                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority is declared and its paths cover the cache directory; that exception
                // ends in the toast.
                val fileUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    tempFile
                )

                // Nothing is printed here: the PDF is offered through a share chooser titled
                // "Print PDF", and the target app chosen by the user decides what happens, with
                // read access granted through the URI flag.
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val chooser = Intent.createChooser(shareIntent, "Print PDF")
                activity.startActivity(chooser)

                tempFile.deleteOnExit()
            } catch (e: Exception) {
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(context, "Print failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun printPdfDirect(base64Pdf: String, jobName: String = "Tradeline Document") {
            // Same behaviour as printPdfFromBase64.
            printPdfFromBase64(base64Pdf, jobName)
        }

        @JavascriptInterface
        fun isPrintingAvailable(): Boolean {
            // True when the system returns a PrintManager for PRINT_SERVICE; a null service gives
            // false.
            return context.getSystemService(Context.PRINT_SERVICE) is PrintManager
        }

        @JavascriptInterface
        fun openPdfWithSystemViewer(base64Pdf: String, fileName: String = "document.pdf") {
            try {
                val pdfAsBytes = Base64.decode(base64Pdf, Base64.DEFAULT)
                // Decoding, name trimming, writing and the FileProvider URI work exactly as in
                // printPdfSimple.
                val tempFile = File(context.cacheDir, File(fileName).name)

                FileOutputStream(tempFile).use { fos ->
                    fos.write(pdfAsBytes)
                }

                val fileUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    tempFile
                )

                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(fileUri, "application/pdf")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // FLAG_ACTIVITY_NEW_TASK is required because the viewer is started from the
                    // application context rather than from the activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // resolveActivity checks first for an app that can view PDFs, so a device without
                // one gets a toast instead of ActivityNotFoundException.
                if (viewIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(viewIntent)
                } else {
                    activity.runOnUiThread {
                        Toast.makeText(context, "No PDF viewer installed", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity.runOnUiThread {
                    Toast.makeText(context, "Failed to open PDF: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        private fun printPdfFile(pdfFile: File, jobName: String) {
            // The adapter passes the PDF bytes through unchanged. onLayout reports a document with
            // an unknown page count and marks the layout as changed. onWrite copies the whole file
            // to the print destination and reports ALL_PAGES whatever range was requested; a copy
            // failure is reported through onWriteFailed.
            activity.runOnUiThread {
                try {
                    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    val printAdapter = object : PrintDocumentAdapter() {
                        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
                            callback.onLayoutFinished(PrintDocumentInfo.Builder(pdfFile.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
                        }

                        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?, callback: WriteResultCallback) {
                            try {
                                FileOutputStream(destination.fileDescriptor).use { fos -> pdfFile.inputStream().use { it.copyTo(fos) } }
                                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                            } catch (e: Exception) {
                                callback.onWriteFailed(e.message)
                            }
                        }
                    }
                    printManager.print(jobName, printAdapter, null)

                } catch (e: Exception) {
                    Toast.makeText(context, "Print error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        private fun showPdfPrintUnavailable() {
            // Shows only a toast and posts nothing itself, so a caller has to be on the main
            // thread already.
            Toast.makeText(context, "PDF printing requires Android 4.4+", Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun getDetailedDeviceInfo(): String {
            // Builds one nested map per section and serialises it with Gson into a single JSON
            // object string, since a bridge method can only return strings and primitives. Each
            // helper below fills one key.
            val deviceInfo = HashMap<String, Any>()

            val hardwareInfo = mapOf(
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
                "device" to Build.DEVICE,
                "product" to Build.PRODUCT,
                "board" to Build.BOARD,
                "hardware" to Build.HARDWARE,
                "serial" to try {
                    // From API 26 getSerial throws SecurityException without the phone-state
                    // permission; any exception is reported as "Unknown".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Build.getSerial()
                    } else {
                        Build.SERIAL
                    }
                } catch (e: Exception) {
                    "Unknown"
                },
                "fingerprint" to Build.FINGERPRINT,
                "bootloader" to Build.BOOTLOADER,
                "radioVersion" to Build.getRadioVersion(),
                "supportedAbis" to Build.SUPPORTED_ABIS.toList()
            )
            deviceInfo["hardware"] = hardwareInfo

            val androidInfo = mapOf(
                "version" to Build.VERSION.RELEASE,
                "sdk" to Build.VERSION.SDK_INT,
                "incremental" to Build.VERSION.INCREMENTAL,
                "codename" to Build.VERSION.CODENAME,
                "baseOs" to Build.VERSION.BASE_OS,
                "securityPatch" to Build.VERSION.SECURITY_PATCH,
                "previewSdk" to Build.VERSION.PREVIEW_SDK_INT
            )
            deviceInfo["android"] = androidInfo

            deviceInfo["app"] = getAppInfo()

            deviceInfo["display"] = getDisplayInfo()

            deviceInfo["memory"] = getMemoryInfo()

            deviceInfo["storage"] = getStorageInfo()

            deviceInfo["battery"] = getBatteryInfo()

            deviceInfo["network"] = getNetworkInfo()

            deviceInfo["locale"] = getLocaleInfo()

            // rawOffset is in milliseconds and integer-divided by 3,600,000, so only whole hours
            // remain and daylight saving is ignored. An offset of +5:30, which is 19,800,000 ms,
            // reports 5.
            deviceInfo["time"] = mapOf(
                "currentTimestamp" to System.currentTimeMillis(),
                "timezone" to TimeZone.getDefault().id,
                "timezoneOffset" to (TimeZone.getDefault().rawOffset / (1000 * 60 * 60)),
                "is24HourFormat" to android.text.format.DateFormat.is24HourFormat(context)
            )

            return gson.toJson(deviceInfo)
        }

        private fun getAppInfo(): Map<String, Any> {
            // Any PackageManager failure returns a map with a single "error" key, so the JSON
            // still contains an "app" object.
            return try {
                val packageManager = context.packageManager
                val packageName = context.packageName
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)

                val installTime = packageInfo.firstInstallTime
                val updateTime = packageInfo.lastUpdateTime

                mapOf(
                    "packageName" to packageName,
                    "versionName" to packageInfo.versionName,
                    "versionCode" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode
                    } else {
                        packageInfo.versionCode.toLong()
                    },
                    "installTime" to installTime,
                    "installDate" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(Date(installTime)),
                    "updateTime" to updateTime,
                    "updateDate" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(Date(updateTime)),
                    "appName" to packageManager.getApplicationLabel(applicationInfo).toString(),
                    "targetSdk" to applicationInfo.targetSdkVersion,
                    "minSdk" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        applicationInfo.minSdkVersion
                    } else {
                        -1
                    },
                    "uid" to applicationInfo.uid.toLong(),
                    "dataDir" to applicationInfo.dataDir.toString(),
                    "sourceDir" to applicationInfo.sourceDir.toString(),
                    "isSystemApp" to (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0),
                    "isUpdatedSystemApp" to (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
                )
            } catch (e: Exception) {
                mapOf("error" to (e.message ?: "Unknown error"))
            }
        }

        private fun getDisplayInfo(): Map<String, Any> {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // The metrics come from the default display, so width and height follow the current
            // orientation.
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            val configuration = context.resources.configuration

            return mapOf(
                "width" to displayMetrics.widthPixels,
                "height" to displayMetrics.heightPixels,
                "density" to displayMetrics.density,
                "densityDpi" to displayMetrics.densityDpi,
                "scaledDensity" to displayMetrics.scaledDensity,
                "xdpi" to displayMetrics.xdpi,
                "ydpi" to displayMetrics.ydpi,
                "orientation" to when (configuration.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> "portrait"
                    Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                    else -> "undefined"
                },
                "screenSize" to when (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                    Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
                    Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
                    Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
                    else -> "undefined"
                },
                "screenDensity" to when {
                    configuration.densityDpi <= DisplayMetrics.DENSITY_LOW -> "ldpi"
                    configuration.densityDpi <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
                    configuration.densityDpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
                    configuration.densityDpi <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
                    configuration.densityDpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
                    else -> "xxxhdpi"
                },
                "refreshRate" to windowManager.defaultDisplay.refreshRate
            )
        }

        private fun getMemoryInfo(): Map<String, Any> {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            val runtime = Runtime.getRuntime()

            // The runtime values describe this app's VM heap, while the MemoryInfo values cover
            // the whole device; all are in bytes. usedMemory is total minus free heap, so a 64 MB
            // heap with 20 MB free reports 44 MB.
            return mapOf(
                "totalMemory" to runtime.totalMemory(),
                "freeMemory" to runtime.freeMemory(),
                "maxMemory" to runtime.maxMemory(),
                "usedMemory" to runtime.totalMemory() - runtime.freeMemory(),

                "availableMemory" to memoryInfo.availMem,
                "totalDeviceMemory" to memoryInfo.totalMem,
                "lowMemory" to memoryInfo.lowMemory,
                "threshold" to memoryInfo.threshold,

                "isLowMemoryDevice" to activityManager.isLowRamDevice
            )
        }

        private fun getStorageInfo(): Map<String, Any> {
            val internalStatFs = StatFs(Environment.getDataDirectory().path)
            val internalBlockSize = internalStatFs.blockSizeLong
            val internalTotalBlocks = internalStatFs.blockCountLong
            val internalAvailableBlocks = internalStatFs.availableBlocksLong

            // Byte sizes are block count times block size, computed in Long, so 1,000,000 blocks
            // of 4,096 bytes give 4,096,000,000 without overflow.
            return mapOf(
                "totalInternal" to internalTotalBlocks * internalBlockSize,
                "availableInternal" to internalAvailableBlocks * internalBlockSize,
                "usedInternal" to (internalTotalBlocks - internalAvailableBlocks) * internalBlockSize,

                "externalStorageState" to Environment.getExternalStorageState(),
                "isExternalStorageAvailable" to (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED),
                "isExternalStorageRemovable" to Environment.isExternalStorageRemovable(),
                "isExternalStorageEmulated" to Environment.isExternalStorageEmulated()
            )
        }

        private fun getBatteryInfo(): Map<String, Any> {
            // Registering a null receiver returns the last sticky battery broadcast without
            // subscribing to later ones; a null intent yields only an error entry.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            return if (intent != null) {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // The percentage is 100 times level over scale, so level 45 on scale 50 gives
                // 90.0; if either extra is missing the value is -1.
                val batteryPct = if (level == -1 || scale == -1) {
                    -1f
                } else {
                    100 * level.toFloat() / scale.toFloat()
                }

                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery also counts as charging.
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL

                val chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

                mapOf(
                    "level" to batteryPct,
                    "isCharging" to isCharging,
                    "chargePlug" to chargePlug,
                    "usbCharge" to usbCharge,
                    "acCharge" to acCharge,
                    "health" to intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1),
                    "voltage" to intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1),
                    "temperature" to intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f,
                    "technology" to (intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "Unknown")
                )
            } else {
                mapOf("error" to "Unable to get battery info")
            }
        }

        private fun getNetworkInfo(): Map<String, Any> {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            // isConnected only says that capabilities were returned for the active network; when
            // none were, every transport flag and hasInternet are false.
            return mapOf(
                "isConnected" to (capabilities != null),
                "wifi" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false),
                "cellular" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false),
                "ethernet" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false),
                "vpn" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false),
                "hasInternet" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false),
                "networkType" to getNetworkType(connectivityManager)
            )
        }

        private fun getNetworkType(connectivityManager: ConnectivityManager): String {
            val activeNetwork = connectivityManager.activeNetworkInfo
            // Reads the legacy type of the active network; no active network, or a type not listed
            // here, gives "UNKNOWN".
            return when (activeNetwork?.type) {
                ConnectivityManager.TYPE_WIFI -> "WIFI"
                ConnectivityManager.TYPE_MOBILE -> "MOBILE"
                ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
                ConnectivityManager.TYPE_VPN -> "VPN"
                else -> "UNKNOWN"
            }
        }

        private fun getLocaleInfo(): Map<String, Any> {
            // From API 24 the first locale in the user's list is used; older devices have only the
            // single configuration locale.
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]
            } else {
                @Suppress("DEPRECATION")
                context.resources.configuration.locale
            }

            return mapOf(
                "language" to locale.language,
                "country" to locale.country,
                "displayLanguage" to locale.displayLanguage,
                "displayCountry" to locale.displayCountry,
                "displayName" to locale.displayName,
                "iso3Language" to locale.isO3Language,
                "iso3Country" to locale.isO3Country,
                "isRTL" to (context.resources.configuration.layoutDirection == android.util.LayoutDirection.RTL)
            )
        }

        @JavascriptInterface
        fun getInstallDate(): String {
            // Formatted in the default locale and time zone, with "Unknown" when the package
            // lookup fails.
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val installTime = packageInfo.firstInstallTime
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(Date(installTime))
            } catch (e: Exception) {
                "Unknown"
            }
        }

        @JavascriptInterface
        fun getInstallTimestamp(): Long {
            // Milliseconds since the epoch, or -1 when the package lookup fails.
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.firstInstallTime
            } catch (e: Exception) {
                -1L
            }
        }

        /**
         * These three return Build fields unchanged, the same values that appear in the hardware
         * and android sections of getDetailedDeviceInfo.
         */
        @JavascriptInterface
        fun getDeviceManufacturer(): String {
            return Build.MANUFACTURER
        }

        @JavascriptInterface
        fun getDeviceModel(): String {
            return Build.MODEL
        }

        @JavascriptInterface
        fun getAndroidVersion(): String {
            return Build.VERSION.RELEASE
        }

        @JavascriptInterface
        fun getAppVersionName(): String {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // Both a null versionName and a failed lookup give "Unknown".
                packageInfo.versionName ?: "Unknown"
            } catch (e: Exception) {
                "Unknown"
            }
        }
    }
}
