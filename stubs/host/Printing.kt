/*
 * Stand-in for the device's web renderer and printer under Robolectric (listed as shadows in
 * robolectric.properties). Robolectric's WebView finishes no page load and gives no print adapter,
 * and its PrintManager starts no job: here a loaded page finishes as on a device, the WebView hands
 * out an adapter that carries its page, and each print call is recorded as a Job.
 */
package host

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

class Page(val html: String) : PrintDocumentAdapter() {
    /**
     * Empty body: Android's print system waits for this adapter to call onLayoutFinished or
     * onLayoutFailed on the callback, which this stub never does.
     */
    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
    }

    /**
     * Writes nothing to destination and never calls the callback, unlike a WebView's own adapter,
     * which writes the page out as PDF.
     */
    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) {
    }
}

@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @field:RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, historyUrl ?: "about:blank") }
    }

    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter =
        Page(lastLoadDataWithBaseURL?.data ?: "")
}

@Implements(PrintManager::class)
class PrintingPrintManager {
    class Job(val name: String, val html: String)

    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        /**
         * Takes only a Page, so any other adapter throws ClassCastException, where Android accepts
         * any PrintDocumentAdapter; attributes are ignored.
         */
        jobs.add(Job(printJobName, (documentAdapter as Page).html))
        return null
    }

    companion object {
        val jobs = ArrayList<Job>()
    }
}
