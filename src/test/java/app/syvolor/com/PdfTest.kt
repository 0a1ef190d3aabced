/*
 * Checks the bridge's PDF paths: the page hands over base64 PDF bytes, and the app writes them to
 * its cache folder, then shares, opens or prints them. Sharing and viewing go through a
 * FileProvider content URI, which the tests read back from the started intents. Printing reaches
 * PrintManager, served here by the PrintService shadow, which records job names and adapters. A
 * FileProvider cache is cleared before each test so the provider resolves paths against that
 * test's data folder.
 */
package app.syvolor.com

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.util.Base64
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    /**
     * The bytes the tests expect back, byte for byte, after the app decodes the base64.
     */
    private val pdf = "%PDF-1.4 invoice".toByteArray()
    private val base64 = Base64.encodeToString(pdf, Base64.DEFAULT)

    @Before
    fun newAppProcess() {
        // Each test has its own data folder, and FileProvider keeps the paths it read per process.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @Test
    fun printPdfSimpleSharesThePdfThroughTheFileProvider() {
        val activity = Device.launch()
        // Written to cacheDir under the given name, then offered through a chooser.
        activity.bridge.printPdfSimple(base64, "invoice-7.pdf")

        assertArrayEquals(pdf, File(activity.cacheDir, "invoice-7.pdf").readBytes())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent carrying the PDF's content URI as EXTRA_STREAM.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", share.action to share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The cache path segment maps to cacheDir, where the file was written.
        assertEquals("content://app.syvolor.com.fileprovider/cache/invoice-7.pdf", uri.toString())

        // Bad base64, with the file name left to its default, ends in a toast that starts with
        // Print failed:.
        activity.bridge.printPdfSimple("@@ not base64 @@")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Print failed: "))
    }

    @Test
    fun openPdfWithSystemViewerNeedsAViewer() {
        val activity = Device.launch()
        // No activity handles ACTION_VIEW for application/pdf yet, so the app shows a toast
        // instead of starting anything.
        activity.bridge.openPdfWithSystemViewer(base64, "invoice-7.pdf")
        assertEquals("No PDF viewer installed", ShadowToast.getTextOfLatestToast())

        val viewer = ComponentName("org.example.viewer", "org.example.viewer.PdfActivity")
        // Registers a viewer whose filter matches a VIEW of application/pdf in the default
        // category, which implicit starts need.
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("application/pdf")
            })
        }
        activity.bridge.openPdfWithSystemViewer(base64, "invoice-7.pdf")
        // The view intent is read from the application's queue of started activities, not the
        // activity's.
        val view = shadowOf(Device.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals("content://app.syvolor.com.fileprovider/cache/invoice-7.pdf", view.dataString)
    }

    @Test
    @Config(shadows = [PrintService::class, EngineWebView::class])
    fun printJobsReachThePrintManager() {
        // The recorded jobs live in a companion object shared by the run, so they are cleared
        // first.
        PrintService.jobs.clear()
        val activity = Device.launch()
        assertTrue(activity.bridge.isPrintingAvailable())

        // Each call submits one job named after its title; printDocument uses the app's default
        // document name.
        activity.bridge.printDocument()
        activity.bridge.printPdfFromBase64(base64, "Invoice 7")
        activity.bridge.printPdfDirect(base64, "Invoice 8")

        val remote = "https://v2.tradeline.example/files/statement.pdf"
        // The URL print loads the remote file in a WebView of its own, found through
        // EngineWebView; the test then reports that page finished, as the engine would.
        activity.bridge.printPdfFromUrl(remote, "Statement")
        val page = EngineWebView.made.last { shadowOf(it).lastLoadedUrl == remote }
        shadowOf(page).webViewClient.onPageFinished(page, remote)

        // Jobs arrive in call order.
        assertEquals(listOf("Tradeline Mobile Document", "Invoice 7", "Invoice 8", "Statement"), PrintService.jobs)

        // The print service asks the PDF job for its pages: they are the PDF's own bytes.
        val printed = File(activity.cacheDir, "printed.pdf")
        val destination = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
        // Asked for all pages, the adapter writes the PDF's own bytes into the destination.
        PrintService.adapters["Invoice 7"]!!.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(),
            object : PrintDocumentAdapter.WriteResultCallback() {})
        assertArrayEquals(pdf, printed.readBytes())
    }
}
