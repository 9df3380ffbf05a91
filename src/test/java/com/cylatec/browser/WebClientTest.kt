/*
 * Tests the clients a tab installs on its WebView by calling them as the WebView would, with
 * requests and errors built by hand. The WebViewClient side covers the download listener,
 * interception for the glx.local PDF viewer and its proxy, links to other apps and error pages.
 * The WebChromeClient side covers fullscreen video, progress, titles, the file chooser, the
 * location prompt, popups and a Google sign-in check. Outcomes are read from the shadow WebView,
 * the activity's started intents, toasts and dialogs. Network checks use a loopback HTTP server
 * run inside the test.
 */
package com.cylatec.browser

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import app.bridge.BrowserUtils
import app.bridge.DownloadBridge
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** What the tab's WebViewClient, WebChromeClient and download listener do for the pages a user opens. */
@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    @Test
    fun downloadsGoToDownloadManagerThePdfViewerOrTheSaveBridge() {
        val a = start()
        a.visit("https://example.org/")
        val downloads = a.shadowWeb().downloadListener
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        // An attachment goes to DownloadManager under the name from Content-Disposition, with a
        // toast.
        downloads.onDownloadStart("https://example.org/file.zip", "UA", "attachment; filename=file.zip", "application/zip", 10)
        assertEquals("Downloading file.zip", ShadowToast.getTextOfLatestToast())
        assertEquals(1, manager.requestCount)

        // A .pdf path is recognised by its extension even with a generic type and a query, and
        // opens in the viewer with the whole URL encoded as src.
        downloads.onDownloadStart("https://example.org/doc.pdf?x=1", "UA", null, "application/octet-stream", 10)
        assertEquals("https://glx.local/pdf/?src=https%3A%2F%2Fexample.org%2Fdoc.pdf%3Fx%3D1", a.loaded())
        // With glxPdf off, PDFs download like other files.
        a.prefs().edit().putBoolean("glxPdf", false).commit()
        downloads.onDownloadStart("https://example.org/doc.pdf", "UA", null, "application/pdf", 10)
        assertEquals(2, manager.requestCount)

        // For a blob: URL the app instead runs script that passes the data to the glxSave bridge
        // as GLX-PDF.pdf.
        downloads.onDownloadStart("blob:https://glx.local/1", "UA", null, "application/octet-stream", 10)
        assertTrue(a.shadowWeb().lastEvaluatedJavascript.contains("glxSave.save(\"GLX-PDF.pdf\""))
        val save = a.shadowWeb().getJavascriptInterface("glxSave") as DownloadBridge
        // save takes base64 data; slashes and colons in the name become underscores, so a/b:c.pdf
        // is saved as a_b_c.pdf.
        save.save("a/b:c.pdf", "application/pdf", Base64.encodeToString("%PDF".toByteArray(), 0))
        idle()
        assertEquals("Saved to Downloads: a_b_c.pdf", ShadowToast.getTextOfLatestToast())
        // Undecodable data ends in a Could not save toast instead of a file.
        save.save("x.pdf", "application/pdf", "not base64!")
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Could not save: "))

        // Once the tab is on a remote page the bridge ignores save, so the toast count stays at
        // the four shown earlier.
        a.visit("https://example.org/")
        save.save("remote.txt", "text/plain", "")
        idle()
        assertEquals(4, ShadowToast.shownToastCount()) // a remote page saves nothing
    }

    @Test
    fun pdfViewerIsServedFromAssetsAndFetchesRemoteFilesThroughTheProxy() {
        val a = start()
        val client = a.shadowWeb().webViewClient
        // Calls the client's interception directly and requires a response.
        fun fetch(url: String) = client.shouldInterceptRequest(a.web(), request(url))!!
        // The viewer's index comes from assets, with its window.__glx hook.
        val index = fetch("https://glx.local/pdf/")
        assertEquals("text/html", index.mimeType)
        assertTrue(index.data.reader().readText().contains("window.__glx"))
        // A path containing .. is answered as text/html, not read as a file.
        assertEquals("text/html", fetch("https://glx.local/pdf/a..b.js").mimeType)
        // A missing asset gets status 404.
        assertEquals(404, fetch("https://glx.local/pdf/missing.js").statusCode)
        // The proxy refuses a file: source with status 400.
        assertEquals(400, fetch("https://glx.local/pdf/__src?u=file%3A%2F%2F%2Fetc%2Fhosts").statusCode)

        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Serves four bytes from a loopback server so the proxy has a real http source.
        server.createContext("/doc.pdf") { it.sendResponseHeaders(200, 4); it.responseBody.use { o -> o.write("%PDF".toByteArray()) } }
        server.start()
        try {
            val src = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/doc.pdf"
            // The proxy fetches the encoded source and returns it as application/pdf with status
            // 200.
            val pdf = fetch("https://glx.local/pdf/__src?u=" + BrowserUtils.urlEncode(src))
            assertEquals(200, pdf.statusCode)
            assertEquals("application/pdf", pdf.mimeType)
            assertEquals("%PDF", pdf.data.reader().readText())
        } finally {
            server.stop(0)
        }

        // Opening the viewer with src makes the app inject script that fetches through the proxy.
        // The URL is JSON-escaped, slashes included, and the file name is the last path segment.
        a.visit("glx://pdf/?src=https%3A%2F%2Fexample.org%2Ffiles%2Freport.pdf")
        val script = a.shadowWeb().lastEvaluatedJavascript
        assertTrue(script.contains("fetch('/pdf/__src?u=' + encodeURIComponent(\"https:\\/\\/example.org\\/files\\/report.pdf\"))"))
        assertTrue(script.contains("window.__glx.openFile(\"report.pdf\", b)"))
    }

    @Test
    fun linksForOtherAppsStartBrowsableIntentsAndFallBackOnlyToWebPages() {
        val a = start()
        a.visit("https://example.org/")
        val client = a.shadowWeb().webViewClient
        fun open(url: String) = assertTrue(client.shouldOverrideUrlLoading(a.web(), request(url, true)))
        // With checkActivities on, Robolectric refuses to start an intent no registered activity
        // handles, which sends the client to the link's fallback.
        shadowOf(a.application).checkActivities(true) // no app handles these links
        // A javascript: fallback is ignored and the page stays put; the https fallback two lines
        // on is loaded.
        open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=javascript%3Aalert(1);end")
        assertEquals("https://example.org/", a.loaded())
        open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end")
        assertEquals("https://example.org/scan", a.loaded())
        shadowOf(a.application).checkActivities(false)
        // With activities no longer checked, a market link starts a VIEW intent marked browsable.
        open("market://details?id=x")
        val view = shadowOf(a).nextStartedActivity
        assertEquals("market://details?id=x", view.dataString)
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun failedMainFrameLoadsShowTheErrorPage() {
        val a = start()
        a.visit("https://example.org/")
        val client = a.shadowWeb().webViewClient
        fun error(code: Int) = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Errors on subresources are ignored.
        client.onReceivedError(a.web(), request("https://ads.example/x.js"), error(-2))
        // A main-frame error with code -1 is ignored too. Code -2 replaces the page with
        // error.html, carrying the code, description and URL, each percent-encoded.
        client.onReceivedError(a.web(), request("https://nope.example/", true), error(-1))
        assertEquals("https://example.org/", a.loaded())
        client.onReceivedError(a.web(), request("https://nope.example/", true), error(-2))
        assertEquals("file:///android_asset/pages/error.html?code=-2&desc=net%3A%3AERR_NAME_NOT_RESOLVED" +
            "&url=https%3A%2F%2Fnope.example%2F", a.loaded())
    }

    @Test
    fun fullscreenVideoCoversTheWindowAndFloatsWhenTheUserLeaves() {
        val controller = launch()
        val a = controller.get()
        var hidden = false
        val video = View(a)
        // The custom view is attached to the window's decor view; the lambda records when the page
        // is told to leave fullscreen.
        a.shadowWeb().webChromeClient.onShowCustomView(video) { hidden = true }
        assertSame(a.window.decorView, video.parent)
        // Leaving the app while a video is fullscreen enters picture-in-picture.
        controller.userLeaving()
        assertTrue(a.isInPictureInPictureMode)

        // Back detaches the view and calls the page's hide callback.
        a.onBackPressed()
        assertNull(video.parent)
        assertTrue(hidden)
    }

    @Test
    fun chromeClientShowsProgressTitlesChoosersPromptsAndPopups() {
        val a = start()
        val chrome = a.shadowWeb().webChromeClient
        chrome.onProgressChanged(a.web(), 40)
        // The looper is advanced 250 ms before the bar is read, giving any posted update time to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(40, a.progress.progress)
        assertEquals(View.VISIBLE, a.progress.visibility)
        chrome.onReceivedTitle(a.web(), "Cats")
        // A null title leaves the last one in place.
        chrome.onReceivedTitle(a.web(), null)
        assertEquals("Cats", a.currentTab!!.title)

        val picked = ArrayList<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(chrome.onShowFileChooser(a.web(), { picked.add(it) }, params))
        val chooser = shadowOf(a).nextStartedActivityForResult
        // The chooser starts for a result with request code 41, using the intent from the params.
        assertEquals(41, chooser.requestCode)
        assertEquals("image/*", chooser.intent.type)
        chrome.onShowFileChooser(a.web(), { picked.add(it) }, params) // a second chooser answers the first with nothing
        // Only the first callback has been answered, with null.
        assertEquals(listOf(null), picked)

        val answers = ArrayList<String>()
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            chrome.onGeolocationPermissionsShowPrompt("https://www.example.org") { o, allow, keep -> answers.add("$o $allow $keep") }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("example.org wants to know your location.", shadowOf(dialog).message.toString())
            dialog.getButton(button).performClick()
            idle()
        }
        assertEquals(listOf("https://www.example.org true false", "https://www.example.org false false"), answers)

        val transport = a.web().WebViewTransport()
        val popup = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // A window request without a user gesture is refused and opens no tab.
        assertFalse(chrome.onCreateWindow(a.web(), false, false, popup))
        assertEquals(1, a.tabs.size)
        // With a gesture a new tab opens and becomes current, and its WebView is handed back
        // through the transport.
        assertTrue(chrome.onCreateWindow(a.web(), false, true, popup))
        assertEquals(2, a.tabs.size)
        assertSame(a.web(), transport.webView)
        // Closing that window closes its tab.
        chrome.onCloseWindow(a.web())
        assertEquals(1, a.tabs.size)
    }

    @Test
    fun googleSignInThatRefusesTheWebViewOpensInChrome() {
        val a = start()
        a.visit("https://accounts.google.com/signin")
        a.shadowWeb().setCanGoBack(true)
        // Visiting the sign-in page runs a check script whose callback receives the page's answer
        // as JSON text.
        val refused = a.shadowWeb().lastEvaluatedJavascriptCallback
        // "false" leaves the page alone.
        refused.onReceiveValue("false")
        assertNull(shadowOf(a).nextStartedActivity)
        // "true" opens the URL in Chrome with a toast and goes back in the tab.
        refused.onReceiveValue("true")
        val chrome = shadowOf(a).nextStartedActivity
        assertEquals("com.android.chrome", chrome.`package`)
        assertEquals("https://accounts.google.com/signin", chrome.dataString)
        assertEquals("Google sign-in opens in Chrome", ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.shadowWeb().goBackInvocations)
    }
}
