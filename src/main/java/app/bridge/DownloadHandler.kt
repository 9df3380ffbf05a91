/*
 * Decides how each WebView download is handled. Blob URLs are read inside the page and passed as
 * base64 to the glxSave JavaScript interface. PDFs open in the built-in viewer when the glxPdf
 * preference allows it. Everything else goes to the system DownloadManager with the page's cookies
 * and user agent.
 */
package app.bridge

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import com.cylatec.browser.MainActivity
import org.json.JSONObject

class DownloadHandler(private val activity: MainActivity, private val webView: WebView, private val tab: Tab) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Blob URLs exist only inside the page, so the page itself reads the blob as a data URL
        // and sends just the base64 part after the comma.
        if (url.startsWith("blob:")) {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val pdfUrl = webView.url
            val name = if (pdfUrl != null) {
                // Saves from the built-in viewer get a fixed .pdf name when the guessed name lacks
                // that extension.
                if (pdfUrl.startsWith("https://glx.local/pdf/") && !fileName.endsWith(".pdf")) "GLX-PDF.pdf" else fileName
            } else fileName
            webView.evaluateJavascript("""(async () => {
            const b = await (await fetch(${JSONObject.quote(url)})).blob();
            const r = new FileReader();
            r.onload = () => glxSave.save(${JSONObject.quote(name)}, b.type || 'application/octet-stream', String(r.result).split(',')[1] || '');
            r.readAsDataURL(b);
        })()""", null)
            return
        }
        // A file counts as a PDF when its MIME type contains pdf or its path before any query ends
        // in .pdf.
        if ((mimetype != null && mimetype.contains("pdf", true)) || url.substringBefore('?').endsWith(".pdf", true)) {
            val prefs = activity.getSharedPreferences("glx", Context.MODE_PRIVATE)
            // The preference defaults to true, and only http(s) URLs are sent to the viewer.
            if ((prefs.getBoolean("glxPdf", true)) && url.startsWith("http")) {
                activity.loadUrlInTab(tab, "https://glx.local/pdf/?src=${BrowserUtils.urlEncode(url)}")
                return
            }
        }
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimetype)
                addRequestHeader("User-Agent", userAgent)
                // Sends an empty Cookie header when the cookie store has none for this URL.
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Saves into the public Downloads folder under the guessed name.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val manager =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(activity, "Downloading $fileName", Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            // Any setup or enqueue error is reported only as a toast, with no retry.
            Toast.makeText(activity, "Download failed: ${error.message}", Toast.LENGTH_LONG).show()
        }
    }
}
