/*
 * Checks the page side of the activity by launching it through Device, then calling its WebView
 * client the way the engine would. Each check reads the outcome from the shadow WebView's last
 * loaded URL or last evaluated script. Network changes arrive through the ConnectivityManager
 * callback the activity registered, errors through the client's error callbacks, and links through
 * shouldOverrideUrlLoading. Every test starts from a fresh launch, so no page state carries from
 * one test to the next.
 */
package app.syvolor.com

import android.content.Intent
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Prefix of the error page URL: the code follows it, then form-encoded desc and url
     * parameters, as in 503&desc=Service+Unavailable&url=https%3A%2F%2F...
     */
    private val errorPage = "file:///android_asset/error.html?code="

    @Test
    fun opensDashboardAndHidesSpinnerWhenPageFinishes() {
        val activity = Device.launch()
        val spinner = activity.findViewById<View>(R.id.loadingSpinner)
        assertEquals(DASHBOARD, activity.engine.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled)
        assertEquals(90, activity.webView.settings.textZoom)
        // The spinner stays visible from launch until the client is told the page finished.
        assertEquals(View.VISIBLE, spinner.visibility)

        activity.client.onPageStarted(activity.webView, DASHBOARD, null)
        activity.client.onPageFinished(activity.webView, DASHBOARD)
        assertEquals(View.GONE, spinner.visibility)
        // Finishing also tells the page it runs inside the app by calling
        // window.onAndroidLoaded().
        assertTrue(activity.engine.lastEvaluatedJavascript.contains("window.onAndroidLoaded()"))
    }

    @Test
    fun offlinePageUntilTheNetworkComesBack() {
        val activity = Device.launch(online = false)
        assertEquals(OFFLINE_PAGE, activity.engine.lastLoadedUrl)
        val cm = Device.app.getSystemService(ConnectivityManager::class.java)
        // single() also asserts that the activity registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()

        callback.onAvailable(cm.activeNetwork!!)
        assertEquals(DASHBOARD, activity.engine.lastLoadedUrl)
        callback.onLost(cm.activeNetwork!!)
        assertEquals(OFFLINE_PAGE, activity.engine.lastLoadedUrl)

        activity.client.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", DASHBOARD)
        assertTrue(activity.engine.lastLoadedUrl.startsWith(errorPage))
        // Coming back online while the error page shows loads the dashboard again.
        callback.onAvailable(cm.activeNetwork!!)
        assertEquals(DASHBOARD, activity.engine.lastLoadedUrl)
        // A dashboard URL already in view, here with a fragment, is kept as it is when the network
        // returns, not replaced by DASHBOARD.
        activity.webView.loadUrl("$DASHBOARD#reports")
        callback.onAvailable(cm.activeNetwork!!)
        assertEquals("$DASHBOARD#reports", activity.engine.lastLoadedUrl)

        // Idling lets the recreation finish; one callback left afterwards means the destroyed
        // instance's callback was removed, not added to.
        activity.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
    }

    @Test
    fun httpErrorOfTheMainFrameShowsTheErrorPageAndItsHomeLinkReloads() {
        val activity = Device.launch()
        val image = "https://v2.tradeline.example/img/logo.png"
        // A 404 for an image is not for the main frame, so the page stays as it is.
        activity.client.onReceivedHttpError(activity.webView, Request(image, mainFrame = false),
            WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null))
        assertEquals(DASHBOARD, activity.engine.lastLoadedUrl)

        // A main-frame 503 swaps in the error page with code 503, desc Service+Unavailable and the
        // dashboard URL percent-encoded.
        activity.client.onReceivedHttpError(activity.webView, Request(DASHBOARD),
            WebResourceResponse("text/html", "UTF-8", 503, "Service Unavailable", null, null))
        assertEquals(errorPage + "503&desc=Service+Unavailable&url=https%3A%2F%2Fv2.tradeline.example%2FAdmin%2Fdashboard%2F",
            activity.engine.lastLoadedUrl)

        // The error page's home link uses a custom scheme that the client consumes (true) and
        // answers by loading DASHBOARD.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, Request("android-home://")))
        assertEquals(DASHBOARD, activity.engine.lastLoadedUrl)
    }

    @Test
    fun sslAndLoadErrorsShowTheErrorPageAndItsRetryLinkExits() {
        val activity = Device.launch()
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // The handler is cancelled so the load does not proceed, and the SSL error's primary code
        // becomes the page's code.
        activity.client.onReceivedSslError(activity.webView, handler, SslError(SslError.SSL_EXPIRED, null as SslCertificate?, DASHBOARD))
        assertTrue(cancelled)
        assertTrue(activity.engine.lastLoadedUrl.startsWith(errorPage + "${SslError.SSL_EXPIRED}&desc=Certificate+has+expired&url=https"))

        // A null description falls back to Unknown error.
        activity.client.onReceivedError(activity.webView, -6, null, DASHBOARD)
        assertTrue(activity.engine.lastLoadedUrl.startsWith(errorPage + "-6&desc=Unknown+error&url=https"))

        assertFalse(activity.isFinishing)
        // The retry link goes through the older String overload and finishes the activity.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, "android-retry://"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun telMailtoAndOutsideLinksOpenTheDialerTheMailAppAndTheBrowser() {
        val activity = Device.launch()
        val links = mapOf("tel:+15550100" to Intent.ACTION_DIAL, "mailto:support@tradeline.example" to Intent.ACTION_VIEW,
            "https://www.example.org/help" to Intent.ACTION_VIEW)
        // Both overloads must claim each link and start an activity, so two intents are queued per
        // link.
        for ((link, action) in links) {
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, Request(link)))
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, link))
            repeat(2) {
                // nextStartedActivity pops the queue, so the two reads take both intents in order;
                // the data string is the link unchanged.
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(action, started.action)
                assertEquals(link, started.dataString)
            }
        }
        // The dashboard is left to the WebView: false means it loads in place.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, Request(DASHBOARD)))
    }
}
