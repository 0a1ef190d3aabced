/*
 * Covers the jobs the app does for its page on the device: picking files, the camera, downloads,
 * SMS codes, the back key, and device facts given as JSON. Each test launches through Device and
 * then plays the other side, answering chooser results, permission prompts and broadcasts through
 * Robolectric shadows. What reached the page is read from the WebView's last evaluated script or
 * the latest toast. Play services works off the main thread, so its results are awaited with
 * eventually, which keeps idling the main looper until a condition holds.
 */
package app.syvolor.com

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.util.Pair
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * Runs what is posted to the main looper, where broadcasts, dialog clicks and posted callbacks
     * land.
     */
    private fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /** Play services answers on its own thread: wait for what it hands to the main thread. */
    private fun eventually(condition: () -> Boolean) {
        // Gives up after ten seconds, and the final assert then fails. Each pass sleeps 10 ms so
        // the other thread can progress, then idles the main looper so its results are delivered.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idleMainLooper()
        }
        assertTrue(condition())
    }

    @Test
    fun fileChooserHandsThePickedFilesOrNullToThePage() {
        val activity = Device.launch()
        // The picker intent that the params create; the test checks that the app starts this very
        // object.
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = picker
        }
        val first = Uri.parse("content://media/external/file/1")
        val second = Uri.parse("content://media/external/file/2")
        // Several picks come back as ClipData, with no data URI on the intent.
        val several = Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } }
        // Each result intent is paired with the URIs the page should get: one data URI, two clip
        // items in order, or a cancel with no intent, which must reach the page as null.
        val picks = listOf(Intent().setData(first) to listOf(first), several to listOf(first, second), null to null)

        for ((result, expected) in picks) {
            // Collects what the callback receives; exactly one value per chooser is expected.
            val handedBack = mutableListOf<List<Uri>?>()
            assertTrue(activity.chrome.onShowFileChooser(activity.webView, ValueCallback { handedBack += it?.toList() }, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertSame(picker, started.intent)
            // RESULT_CANCELED is sent for the null case, RESULT_OK otherwise.
            shadowOf(activity).receiveResult(started.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            assertEquals(listOf(expected), handedBack)
        }
    }

    /**
     * A camera request from the page; answer records the app's reply, either the granted resource
     * list or denied.
     */
    private class CameraRequest(private val origin: String = DASHBOARD) : PermissionRequest() {
        var answer = ""
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "granted ${resources.toList()}" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun cameraIsGrantedOnlyWhenTheAppHoldsThePermission() {
        val activity = Device.launch()
        // Launch itself asks for CAMERA.
        val atLaunch = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), atLaunch.requestedPermissions.toList())

        val refused = CameraRequest()
        // Without the permission the request is denied at once, and the app asks for the
        // permission again as a new request.
        activity.chrome.onPermissionRequest(refused)
        assertEquals("denied", refused.answer)
        val asked = shadowOf(activity).lastRequestedPermission
        assertNotSame(atLaunch, asked)
        // Refusing that prompt shows the toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast())

        shadowOf(Device.app).grantPermissions(Manifest.permission.CAMERA)
        val allowed = CameraRequest()
        // Once the permission is granted, a request from the dashboard origin gets exactly the
        // video-capture resource.
        activity.chrome.onPermissionRequest(allowed)
        assertEquals("granted [${PermissionRequest.RESOURCE_VIDEO_CAPTURE}]", allowed.answer)
        val outside = CameraRequest("https://www.example.org/")
        // An origin outside the dashboard's site is denied even while the permission is held.
        activity.chrome.onPermissionRequest(outside)
        assertEquals("denied", outside.answer)
    }

    @Test
    fun downloadsAreHandedToTheDownloadManager() {
        val activity = Device.launch()
        val url = "https://v2.tradeline.example/Admin/reports/export"
        // Cookie stored for the URL, which the app must copy into the download request.
        CookieManager.getInstance().setCookie(url, "session=7f3a")
        // Arguments are URL, user agent, content disposition, MIME type and length.
        activity.engine.downloadListener.onDownloadStart(url, "Tradeline UA", "attachment; filename=\"report-7.pdf\"", "application/pdf", 2048)

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // ShadowDownloadManager numbers requests with a static counter, so its value is the id of
        // the request just enqueued.
        val lastId = ReflectionHelpers.getStaticField<Long>(ShadowDownloadManager::class.java, "queueCounter")
        val request = shadowOf(downloads.getRequest(lastId))
        assertEquals(Uri.parse(url), request.uri)
        // Headers in order: the cookie from CookieManager, then the user agent the engine passed.
        assertEquals(listOf(Pair("cookie", "session=7f3a"), Pair("User-Agent", "Tradeline UA")), request.requestHeaders)
        // The file name comes from the Content-Disposition filename and is saved under the
        // Download folder.
        assertTrue(request.destination.path!!.endsWith("/Download/report-7.pdf"))
        assertEquals("Downloading: report-7.pdf", ShadowToast.getTextOfLatestToast())

        // An ftp URL is not enqueued: the count stays 1 and a failure toast shows.
        activity.engine.downloadListener.onDownloadStart("ftp://files.tradeline.example/report.pdf", "Tradeline UA", null, "application/pdf", 0)
        assertEquals(1, downloads.requestCount)
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun smsCodeReachesThePageAndATimeoutStartsTheRetrieverAgain() {
        // Counts the failed-start lines logged under SMS_RETRIEVER; the test takes that count as
        // the number of retriever starts, one from launch and one per timeout.
        val starts = { ShadowLog.getLogsForTag("SMS_RETRIEVER").count { it.msg.startsWith("Failed to start SMS retriever:") } }
        val activity = Device.launch()
        eventually { starts() == 1 }
        // Play services sends SMS_RETRIEVED holding its permission.
        shadowOf(Device.app).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // Sends SMS_RETRIEVED with the status and, when given, the message, then idles so the
        // receiver runs before the next assert.
        fun retrieved(status: Int, message: String? = null) {
            val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            message?.let { intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, it) }
            Device.app.sendBroadcast(intent)
            idleMainLooper()
        }

        // The six digits reach the page two ways, window.onSmsReceived with the SMS Retriever
        // source and a handleReceivedOtp script that touches #codesent, plus a toast.
        retrieved(CommonStatusCodes.SUCCESS, "Your Tradeline code is 482913. Do not share it.")
        val handedOn = activity.engine.lastEvaluatedJavascript
        assertTrue(handedOn.contains("window.onSmsReceived('482913', 'SMS Retriever')"))
        assertTrue(handedOn.contains("handleReceivedOtp('482913'") && handedOn.contains("#codesent"))
        assertEquals("OTP extracted: 482913", ShadowToast.getTextOfLatestToast())
        // A message with no 4 to 6 digit code evaluates nothing new: the last script is still the
        // very same string object.
        retrieved(CommonStatusCodes.SUCCESS, "Welcome to Tradeline")
        assertSame(handedOn, activity.engine.lastEvaluatedJavascript)

        // A TIMEOUT makes the app start the retriever again, so a second start appears.
        retrieved(CommonStatusCodes.TIMEOUT)
        eventually { starts() == 2 }

        assertTrue(activity.bridge.hasSmsRetriever())
        // The page can also start the retriever through the bridge; the result is reported to
        // window.onSmsRetrieverStarted, false here.
        activity.bridge.startSmsRetriever()
        eventually { activity.engine.lastEvaluatedJavascript.contains("window.onSmsRetrieverStarted(false)") }
    }

    @Test
    fun otpIsExtractedByTheFirstPatternThatFinds4To6Digits() {
        val bridge = Device.launch().bridge
        // 4821 stands alone; TL48213 gives 48213 despite the letters; 123-456 is joined into
        // 123456; A48213 gives 48213; a seven-digit run gives nothing, returned as the empty
        // string.
        assertEquals("4821", bridge.extractOtpFromText("Use 4821 to sign in"))
        assertEquals("48213", bridge.extractOtpFromText("Your code: TL48213"))
        assertEquals("123456", bridge.extractOtpFromText("Code 123-456 expires soon"))
        assertEquals("48213", bridge.extractOtpFromText("A48213 is your OTP"))
        assertEquals("", bridge.extractOtpFromText("Welcome to Tradeline, ref 1234567"))
    }

    @Test
    fun backGoesBackThenThePageOrTheExitDialogDecides() {
        val activity = Device.launch()
        // With the history flag true, the back key is spent on page history.
        activity.engine.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, activity.engine.goBackInvocations)

        activity.engine.setCanGoBack(false)
        activity.onBackPressed()
        // With no history, the page is asked first through window.showExitConfirmation().
        assertTrue(activity.engine.lastEvaluatedJavascript.contains("window.showExitConfirmation()"))
        // The page answering true means it handled the exit itself, so no native dialog appears.
        activity.engine.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.onBackPressed()
        // Any other answer, null here, falls back to the native exit dialog.
        activity.engine.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Exit Tradeline Mobile", shadowOf(dialog).title)
        // The negative button dismisses the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMainLooper()
        assertFalse(dialog.isShowing || activity.isFinishing)

        // The page can ask for the native dialog directly; it opens a new dialog, and its positive
        // button finishes the activity.
        activity.bridge.showNativeExitConfirmation()
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(dialog, asked)
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        assertTrue(activity.isFinishing)

        // exitApp finishes without asking; this is checked on a fresh launch because the first
        // activity is already finishing.
        val other = Device.launch()
        other.bridge.exitApp()
        assertTrue(other.isFinishing)
    }

    @Test
    fun deviceAndAppFactsForThePage() {
        val installed = 1_700_000_000_000L
        // Set before launch, so the app reads this install time from its package info.
        shadowOf(Device.app.packageManager).getInternalMutablePackageInfo(Device.app.packageName).firstInstallTime = installed
        val bridge = Device.launch().bridge
        val info = JsonParser.parseString(bridge.getDetailedDeviceInfo()).asJsonObject
        // The JSON holds exactly these ten top-level sections, no more.
        assertEquals(setOf("hardware", "android", "app", "display", "memory", "storage", "battery", "network", "locale", "time"),
            info.keySet())
        assertEquals("1.0", info["app"].asJsonObject["versionName"].asString)
        assertEquals(Build.VERSION.SDK_INT, info["android"].asJsonObject["sdk"].asInt)
        assertEquals(installed, info["app"].asJsonObject["installTime"].asLong)

        assertEquals("1.0", bridge.getAppVersionName())
        assertEquals(installed, bridge.getInstallTimestamp())
        // The install date is the same timestamp formatted as yyyy-MM-dd HH:mm:ss in the default
        // locale and time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(installed)), bridge.getInstallDate())
    }
}
