/*
 * Drives one tab's WebView by recording page progress and URL on the Tab and refreshing the
 * toolbar only when that tab is current. It serves a built-in PDF viewer from app assets under the
 * glx.local host and proxies the viewer's PDF fetches with the page's cookies and user agent.
 * Subresource requests from hosts on the AdBlocker list are answered with empty bodies, and the
 * counts are kept per tab and in total. Navigation is split between the WebView and the system:
 * web-like schemes stay in the WebView, and intent and other schemes go to outside apps.
 */
package app.bridge

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.cylatec.browser.MainActivity
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Created per tab. The tab field ties every counter and URL update to that one tab.
 */
class BrowserWebClient(private val tab: Tab, private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        tab.currentUrl = url
        tab.progress = 100
        if (activity.shouldBlockAds(url)) {
            // Hides common ad containers with one injected stylesheet after load. This runs
            // separately from request blocking, which cannot remove markup already in the page.
            view.evaluateJavascript("""(function(){var s=document.createElement('style');s.textContent="ins.adsbygoogle,.adsbygoogle,#adsbox,.ad-slot,.ad-banner,.banner-ad,.advertisement,[id^=google_ads_],[id^=div-gpt-ad],iframe[src*='doubleclick.net']{display:none!important}";(document.head||document.documentElement).appendChild(s);})()""", null)
        }
        if (url.startsWith("https://glx.local/pdf/")) {
            val src = Uri.parse(url).getQueryParameter("src")
            if (src != null) {
                // Uses the last path segment only if it ends in .pdf in any case. Otherwise it
                // falls back to a fixed name.
                val name = Uri.parse(src).lastPathSegment?.takeIf { it.endsWith(".pdf", true) } ?: "document.pdf"
                // The script fetches the PDF through the /pdf/__src route below, so the bytes
                // arrive from the viewer's own origin. It waits up to 50 × 100 ms (5 s) for
                // window.__glx and then opens the file.
                view.evaluateJavascript("""(async () => {
            const r = await fetch('/pdf/__src?u=' + encodeURIComponent(${JSONObject.quote(src)}));
            if (!r.ok) return;
            const b = new Uint8Array(await r.arrayBuffer());
            for (let i = 0; i < 50 && !window.__glx; i++) await new Promise((ok) => setTimeout(ok, 100));
            await window.__glx.openFile(${JSONObject.quote(name)}, b);
        })()""", null)
            }
        }
        if (url.contains("accounts.google.com")) {
            // The page text check returns a boolean string, which is passed to
            // ChromeSignInCallback together with the URL and view.
            view.evaluateJavascript("document.body && document.body.innerText.indexOf('disallowed_useragent') >= 0", ChromeSignInCallback(activity, url, view))
        }
        // Built-in viewer pages are left out of history.
        if (url.startsWith("http") && !url.startsWith("https://glx.local")) {
            val title = (view.title ?: url).ifBlank { url }
            val notInternal = !url.startsWith("file:") && !url.startsWith("about:")
            if (notInternal) {
                val history = BrowserUtils.getJsonArrayPref(activity, "history")
                val next = JSONArray().put(JSONObject().put("url", url).put("title", title).put("t", System.currentTimeMillis()))
                // History is kept newest first. Up to 1999 old entries follow the new one, so the
                // list tops out at 2000. Example: with 2000 stored entries, the oldest one is
                // dropped.
                for (i in 0 until min(history.length(), 1999)) {
                    next.put(history.get(i))
                }
                BrowserUtils.putJsonArrayPref(activity, "history", next)
            }
        }
        if (tab == activity.currentTab) {
            activity.updateToolbar()
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        tab.currentUrl = url
        // Reset under the tab's lock because shouldInterceptRequest increments the same counter
        // from WebView's request thread.
        synchronized(tab) { tab.adsBlocked = 0 }
        tab.progress = 5
        if (tab == activity.currentTab) {
            activity.updateToolbar()
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures replace the page with the error page. Subresource errors and
        // errors with code -1 leave the page as it is.
        if (request.isForMainFrame() && error.errorCode != -1) {
            view.loadUrl("file:///android_asset/pages/error.html?code=${error.errorCode}&desc=${BrowserUtils.urlEncode(error.description.toString())}&url=${BrowserUtils.urlEncode(request.url.toString())}")
        }
    }

    /**
     * Handles three cases in order: glx.local asset and proxy requests, main-frame requests (never
     * blocked), then ad-host blocking for subresources.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (request.url.host == "glx.local") {
            val url = request.url
            val path = url.path ?: "/"
            var selected: WebResourceResponse
            val headers = emptyMap<String, String>()
            if (path == "/pdf/__src") {
                val source = url.getQueryParameter("u").orEmpty()
                // Sources that do not start with http get a 400. A connection failure becomes a
                // 502 carrying the exception message.
                selected = if (source.startsWith("http")) {
                    try {
                        val connection = URL(source).openConnection() as HttpURLConnection
                        connection.connectTimeout = 20_000
                        connection.readTimeout = 60_000
                        val cookie = CookieManager.getInstance().getCookie(source)
                        if (cookie != null) {
                            connection.setRequestProperty("Cookie", cookie)
                        }
                        val header = activity.currentTab?.webView?.settings?.userAgentString ?: "GLXBrowser"
                        connection.setRequestProperty("User-Agent", header)
                        // Passes through the upstream status code with a fixed reason phrase and
                        // no-store caching, so the PDF is not cached by WebView.
                        WebResourceResponse("application/pdf", null, connection.responseCode, "OK", mapOf("Cache-Control" to "no-store"), connection.inputStream)
                    } catch (error: Exception) {
                        WebResourceResponse("text/plain", "utf-8", 502, "Bad gateway", headers, ByteArrayInputStream((error.message ?: "error").toByteArray()))
                    }
                } else {
                    WebResourceResponse("text/plain", "utf-8", 400, "Bad source", headers, ByteArrayInputStream("".toByteArray()))
                }
            } else {
                // Maps the path to a file under pdfapp. Example: /pdf/build/viewer.mjs becomes
                // build/viewer.mjs served as text/javascript, and /pdf/ becomes index.html. Any
                // path containing ".." falls back to index.html. A path without /pdf/ is kept
                // whole.
                val requested = path.substringAfter("/pdf/").ifEmpty { "index.html" }
                val file = if (requested.contains("..")) "index.html" else requested
                val extension = file.substringAfterLast('.', "")
                val mime = when (extension) {
                    "html" -> "text/html"
                    "js", "mjs" -> "text/javascript"
                    "css" -> "text/css"
                    "json" -> "application/json"
                    "wasm" -> "application/wasm"
                    "png" -> "image/png"
                    "svg" -> "image/svg+xml"
                    else -> "application/octet-stream"
                }
                try {
                    val stream = activity.assets.open("pdfapp/$file")
                    selected = WebResourceResponse(mime, "utf-8", stream)
                } catch (_: Exception) {
                    // An asset that cannot be opened gets an empty 404.
                    selected = WebResourceResponse("text/plain", "utf-8", 404, "Not found", headers, ByteArrayInputStream(ByteArray(0)))
                }
            }
            return selected
        }
        if (request.isForMainFrame()) {
            return null
        }
        // A host matches a listed domain exactly or as a subdomain. Example: m.x.com matches
        // x.com, but notx.com does not.
        val isFinanceDomain = AdBlocker.FINANCE_DOMAINS.any { domain -> request.url.host?.lowercase()?.let { host -> host == domain || host.endsWith(".$domain") } == true }
        val isExemptSuffix = request.url.host?.lowercase()?.let { host -> host.endsWith(".gov.ph") || host.endsWith(".bank.ph") } == true
        // Whether to block is decided from the tab's page URL, not the requested resource's URL.
        if (!isFinanceDomain && !isExemptSuffix && activity.shouldBlockAds(tab.currentUrl)) {
            val digest = activity.adblock
            val host = request.url.host
            if (host != null) {
                var candidate = host.lowercase()
                val blockedHosts = digest.blockedHosts
                // Walk up the parent domains until one is on the block list
                while (!blockedHosts.contains(candidate)) {
                    val start = candidate.indexOf('.')
                    if (start < 0) {
                        return null
                    }
                    if (candidate.indexOf('.', start + 1) < 0) {
                        return null
                    }
                    candidate = candidate.substring(start + 1)
                }
                synchronized(tab) { tab.adsBlocked++ }
                val blocker = activity.adblock
                val i = blocker.blockedCount.incrementAndGet()
                // Persists the total only on every 20th block, so the stored value can lag the
                // live count by up to 19.
                if (i % 20 == 0) {
                    blocker.appContext.getSharedPreferences("glx", Context.MODE_PRIVATE).edit()
                        .putInt("totalBlocked", i)
                        .apply()
                }
                if (tab == activity.currentTab) {
                    // Sends a code-3 ActivityTask through the handler to debounce the refresh,
                    // instead of updating the toolbar once per blocked request.
                    activity.handler.post(ActivityTask(3, activity))
                }
                // An empty body stands in for the blocked resource.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
        }
        return null
    }

    /**
     * Returning false lets the WebView load the URL itself, and returning true means this method
     * has handled the URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != null) {
            when (scheme) {
                "http", "https", "file", "about", "data", "javascript" -> return false
                "glx" -> {
                    view.loadUrl(activity.resolveInternalUrl(url))
                    return true
                }
                "intent" -> {
                    return try {
                        // Adds BROWSABLE and clears component and selector, so the intent resolves
                        // only to apps that accept browsable links, not to a named target.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                        try {
                            activity.startActivity(intent)
                        } catch (_: ActivityNotFoundException) {
                            // If no app matches, the page loads only a browser_fallback_url that
                            // is a network URL. Intent URLs that fail to parse are still consumed.
                            intent.getStringExtra("browser_fallback_url")?.takeIf { URLUtil.isNetworkUrl(it) }?.let { view.loadUrl(it) }
                        }
                        true
                    } catch (_: Exception) {
                        true
                    }
                }
            }
        }
        try {
            // Any other scheme, or a URL with no scheme, is handed to the system. A toast is shown
            // if no app can handle it.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, "No app can open this link", Toast.LENGTH_SHORT).show()
        }
        return true
    }
}
