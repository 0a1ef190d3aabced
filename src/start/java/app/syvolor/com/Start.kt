// The start of Tradeline Mobile on this machine: Robolectric plays the Android device and its WebView
// engine. Device does the host's part (the network, the launcher); Start launches the app the way
// Android does and prints what it shows. It is not one of the tests: the README's start command runs it.
package app.syvolor.com

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Device {
    /**
     * Read on each access rather than stored, so it always refers to the application of the
     * current run.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The device's default network, with or without internet. */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities start empty and only online adds INTERNET, so offline means a default
        // network without internet rather than no network.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** What the launcher does: the manifest's MAIN/LAUNCHER intent starts the app's activity. */
    fun launch(online: Boolean = true): MainActivity {
        setOnline(online)
        // Null here means the manifest declares no launcher activity, and the !! turns that into a
        // failure.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the intent's component and must be a MainActivity subclass, or
        // asSubclass throws.
        val activity = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        // setup() drives create, start, resume and visible, so the startup page load and requests
        // have happened when launch returns.
        return Robolectric.buildActivity(activity, intent).setup().get()
    }
}

/**
 * Finds the view with id webView in the activity's layout; the other test helpers build on it.
 */
val MainActivity.webView: WebView get() = findViewById(R.id.webView)

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Device.launch()
        // lastLoadedUrl is what the shadow WebView recorded, since no page really loads here.
        println("Tradeline Mobile loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        val spinner = activity.findViewById<View>(R.id.loadingSpinner)
        println("Spinner shown: ${spinner.visibility == View.VISIBLE}")
    }
}
