package com.cylatec.browser

import app.bridge.ActivityTask
import app.bridge.AdBlocker
import app.bridge.BrowserChromeClient
import app.bridge.BrowserUtils
import app.bridge.BrowserWebClient
import app.bridge.DialogClickListener
import app.bridge.DownloadBridge
import app.bridge.DownloadHandler
import app.bridge.LicenseClient
import app.bridge.Tab
import app.bridge.TabListShowListener
import app.bridge.TabSleeper
import app.bridge.ToolbarClickListener
import app.bridge.UrlEditorActionListener
import app.bridge.WebBridge

import android.app.Activity
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import kotlin.math.min

import org.json.JSONArray

class MainActivity : Activity() {

    /**
     * Ordered list of open tabs. closeTab uses positions in it to pick the neighbour to show, and
     * restore shows the last entry.
     */
    @JvmField val tabs = ArrayList<Tab>()
    /**
     * The tab whose WebView sits in content. It is null only before the first switch and for a
     * moment inside closeTab.
     */
    @JvmField var currentTab: Tab? = null

    lateinit var adblock: AdBlocker
    lateinit var license: LicenseClient

    lateinit var content: FrameLayout
    lateinit var address: EditText
    lateinit var shield: TextView
    lateinit var tabCount: TextView
    lateinit var progress: ProgressBar
    lateinit var bar: LinearLayout

    /**
     * Full-screen view attached to the window decor. While it is non-null, Back leaves full screen
     * and leaving the app asks for picture-in-picture.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Pending file-chooser callback, answered and cleared in onActivityResult when the request
     * code is RC_FILE_CHOOSER.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    var toolbarUpdatePending = false

    /**
     * Main-looper handler that carries the tab sleeper's scheduled run.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    val tabSleeper = TabSleeper(this)

    // ════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val blocker = AdBlocker(this)
        // The blocker goes to a background thread through ActivityTask before it is stored in
        // adblock.
        Thread(ActivityTask(4, blocker)).start()
        adblock = blocker
        license = LicenseClient(this)
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the toolbar and page stay
        // above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Must come before restoring tabs: switchToTab adds to content and updateToolbar writes to
        // address and shield, and reading a lateinit view before buildUi would throw.
        buildUi()
        Thread(ActivityTask(1, this)).start()
        restoreSavedTabsAndOpenIfNeeded(this)
        // The sleeper's first run comes TAB_SLEEP_INTERVAL_MS (60000 ms, one minute) after
        // creation, and onDestroy removes it.
        handler.postDelayed(tabSleeper, TAB_SLEEP_INTERVAL_MS)
    }

    override fun onResume() {
        super.onResume()
        // Only the current tab's WebView is resumed, because switchToTab pauses each tab it
        // leaves. resumeTimers acts on every WebView in the process.
        currentTab?.webView?.onResume()
        currentTab?.webView?.resumeTimers()
        updateToolbar()
    }

    override fun onPause() {
        super.onPause()
        // In picture-in-picture the activity is paused but still on screen, so the WebView is not
        // paused and nothing is saved.
        if (isInPictureInPictureMode) return
        currentTab?.webView?.onPause()
        currentTab?.webView?.pauseTimers()
        // Writes cookies to persistent storage before the process may be stopped.
        CookieManager.getInstance().flush()

        // Stores the blocker's running count under totalBlocked in the same preferences file.
        val blocker = adblock
        blocker.appContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putInt("totalBlocked", blocker.blockedCount.get()).apply()

        // Only web pages are remembered for the next start
        val savedTabs = JSONArray()
        for (tab in tabs) {
            val url = tab.webView?.url ?: tab.url
            if (url.startsWith("http")) {
                savedTabs.put(url)
            }
        }
        // Replaces the whole saved list each time; restoreSavedTabsAndOpenIfNeeded reads it on the
        // next start.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putString(PREF_LAST_TABS, savedTabs.toString()).apply()
    }

    override fun onDestroy() {
        // The sleeper is removed first so it cannot run against WebViews destroyed in the loop
        // below.
        handler.removeCallbacks(tabSleeper)
        for (tab in tabs) {
            tab.webView?.destroy()
        }
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture needs API 26 (O) or later and is only requested while a full-screen
        // view is showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && customView != null) {
            try {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } catch (e: Exception) {
                // Picture-in-picture is optional
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The toolbar is hidden in picture-in-picture and shown again when the mode ends.
        bar.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        progress.visibility = if (isInPictureInPictureMode) View.GONE else progress.visibility
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val url = extractIntentUrl(intent)
        // Existing tabs are kept; a usable URL from the intent always gets a new tab.
        if (url != null) openNewTab(url)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_FILE_CHOOSER) {
            // parseResult turns the chooser result into an array of Uris, or null when the user
            // cancelled. Clearing the callback stops a later result from answering the same
            // request twice.
            fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileChooserCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Order matters: leave full screen, then leave the address bar, then go back in history,
        // then close the tab, and only then let the activity handle Back. For example, with two
        // tabs and no history, Back closes the current tab and shows the other one.
        if (customView != null) {
            exitCustomView()
        } else if (address.hasFocus()) {
            hideKeyboardAndFocusPage()
        } else if (currentTab?.webView?.canGoBack() == true) {
            currentTab?.webView?.goBack()
        } else if (tabs.size > 1) {
            currentTab?.let { closeTab(it) }
        } else {
            super.onBackPressed()
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // UI
    // ════════════════════════════════════════════════════════════════════

    private fun buildUi() {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(COLOR_BACKGROUND)

        bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dpToPx(8), dpToPx(6), dpToPx(4), dpToPx(6))
        bar.setBackgroundColor(COLOR_BACKGROUND)

        address = EditText(this).apply {
            hint = "Search Google or type a web address"
            setHintTextColor(COLOR_MUTED)
            setTextColor(COLOR_TEXT)
            textSize = 15f
            isSingleLine = true
            setSelectAllOnFocus(true)
            // URI keyboard variation with a Go key; UrlEditorActionListener handles the action.
            inputType = InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_GO
            background = createRoundedBackground(COLOR_BAR, 20, COLOR_BORDER)
            setPadding(dpToPx(14), 0, dpToPx(14), 0)
            setOnEditorActionListener(UrlEditorActionListener(this, this@MainActivity))
        }
        // Zero width with weight 1 lets the address field take whatever width the shield, tab
        // count and menu leave.
        bar.addView(address, LinearLayout.LayoutParams(0, dpToPx(40), 1f))

        shield = TextView(this).apply {
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dpToPx(12), 0, dpToPx(12), 0)
            // All three toolbar buttons share ToolbarClickListener and are told apart by the
            // integer passed to it.
            setOnClickListener(ToolbarClickListener(this@MainActivity, 2))
        }
        val shieldParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(34))
        shieldParams.leftMargin = dpToPx(6)
        bar.addView(shield, shieldParams)

        tabCount = TextView(this).apply {
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(COLOR_TEXT)
            background = createRoundedBackground(Color.TRANSPARENT, 6, COLOR_TEXT)
            setOnClickListener(ToolbarClickListener(this@MainActivity, 0))
        }
        val tabCountParams = LinearLayout.LayoutParams(dpToPx(26), dpToPx(26))
        tabCountParams.leftMargin = dpToPx(10)
        tabCountParams.rightMargin = dpToPx(4)
        bar.addView(tabCount, tabCountParams)

        val moreView = TextView(this).apply {
            text = "⋮"
            textSize = 22f
            setTextColor(COLOR_TEXT)
            gravity = Gravity.CENTER
            setOnClickListener(ToolbarClickListener(this@MainActivity, 1))
        }
        bar.addView(moreView, LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)))

        root.addView(bar)

        // Max 100 lets tab.progress percentages map straight onto the bar.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = android.content.res.ColorStateList.valueOf(COLOR_ACCENT)
            progressBackgroundTintList = android.content.res.ColorStateList.valueOf(COLOR_BACKGROUND)
        }
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(3)))

        content = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
        // Zero height with weight 1 makes content fill the height below the toolbar and progress
        // bar.
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
    }

    // ════════════════════════════════════════════════════════════════════
    // TAB MANAGEMENT
    // ════════════════════════════════════════════════════════════════════

    fun openNewTab(url: String): Tab {
        val tab = Tab(url)
        // The new tab goes at the end of the list and becomes current at once.
        tabs.add(tab)
        switchToTab(tab)
        return tab
    }

    fun switchToTab(tab: Tab) {
        // The tab being left is paused and stamped with its last-used time before the switch.
        currentTab?.let { prev ->
            prev.lastUsedTime = System.currentTimeMillis()
            prev.webView?.onPause()
        }
        currentTab = tab
        tab.lastUsedTime = System.currentTimeMillis()
        // Restored tabs and tabs without a WebView get one only here. setupWebView also starts
        // loading tab.url.
        if (tab.webView == null) {
            setupWebView(tab, this)
        }
        // Only one WebView is attached at a time, so the previous one is detached but not
        // destroyed.
        content.removeAllViews()
        content.addView(tab.webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        tab.webView?.onResume()
        updateToolbar()
    }

    fun closeTab(tab: Tab) {
        // The index is read before removal, so the same position now holds the next tab. With
        // A,B,C, closing B (index 1) shows C. With A,B, closing B gives min(1,0)=0, so A is shown.
        val index = tabs.indexOf(tab)
        tabs.remove(tab)
        tab.webView?.let {
            content.removeView(it)
            it.destroy()
        }
        tab.webView = null

        // Closing the last tab opens the new-tab page, so the list is never empty when this method
        // returns.
        if (tabs.isEmpty()) {
            openNewTab(NEW_TAB_URL)
            return
        }

        if (currentTab == tab) {
            // Clearing currentTab keeps switchToTab from pausing and stamping the WebView that was
            // just destroyed.
            currentTab = null
            val target = min(index, tabs.size - 1)
            switchToTab(tabs[target])
        } else {
            updateToolbar()
        }
    }

    fun showTabsDialog() {
        // A filled dot marks the current tab, a hollow one marks tabs without a WebView, and
        // titles are cut to 60 characters.
        val labels = tabs.map { t ->
            val prefix = when {
                t == currentTab -> "● "
                t.webView == null -> "◌ "
                else -> "  "
            }
            prefix + t.title.take(60)
        }.toMutableList()
        // This extra entry sits at position tabs.size, after every tab, in the positions
        // DialogClickListener receives.
        labels.add("+  New tab")

        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Tabs (${tabs.size}) · long-press a tab to close it")
            .setItems(labels.toTypedArray(), DialogClickListener(this, 0))
            .create()
        dialog.setOnShowListener(TabListShowListener(dialog, this))
        dialog.show()
    }

    // ════════════════════════════════════════════════════════════════════
    // WEBVIEW SETUP
    // ════════════════════════════════════════════════════════════════════

    fun setupWebView(tab: Tab, activity: MainActivity) {
        val wv = WebView(activity)
        tab.webView = wv

        val settings = wv.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // Multiple windows are supported, but with automatic opening off a script cannot open a
        // window on its own.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.mediaPlaybackRequiresUserGesture = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        val ua = settings.userAgentString
        // Adds a fixed suffix to the platform user agent. If desktop mode is on, the next step
        // replaces the whole string.
        settings.userAgentString = ua.trim() + " GLXBrowser/0.1.0"

        val prefs = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        if (prefs.getBoolean(PREF_DESKTOP_SITE, false)) {
            activity.applyDesktopUserAgent(settings, desktop = true)
        }

        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are allowed for each WebView separately.
        cookieManager.setAcceptThirdPartyCookies(wv, true)

        // Pages in this WebView can reach this object and the one below as the JavaScript globals
        // glxNative and glxSave.
        wv.addJavascriptInterface(WebBridge(tab, activity), "glxNative")
        wv.webViewClient = BrowserWebClient(tab, activity)
        wv.webChromeClient = BrowserChromeClient(tab, activity)
        wv.addJavascriptInterface(DownloadBridge(tab, activity), "glxSave")
        wv.setDownloadListener(DownloadHandler(activity, wv, tab))

        // A tab for about:blank gets a WebView but no load.
        if (tab.url != "about:blank") {
            activity.loadUrlInTab(tab, tab.url)
        }
    }

    fun applyDesktopUserAgent(settings: WebSettings, desktop: Boolean) {
        // With desktop false, the mobile string is rebuilt from the platform default plus the same
        // suffix that setupWebView appends.
        val defaultUa = WebSettings.getDefaultUserAgent(this).trim()
        settings.userAgentString = if (desktop) {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36 GLXBrowser"
        } else {
            "$defaultUa GLXBrowser/0.1.0"
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // NAVIGATION & URL HANDLING
    // ════════════════════════════════════════════════════════════════════

    fun loadUrlInTab(tab: Tab, url: String) {
        var u = url
        if (u.startsWith("glx://")) u = resolveInternalUrl(u)
        tab.url = u
        tab.currentUrl = u
        tab.webView?.loadUrl(u)
    }

    fun resolveInternalUrl(url: String): String {
        val uri = Uri.parse(url)
        val host = uri.host ?: "newtab"
        if (host == "downloads") {
            openDownloads()
            // The downloads screen opens outside the browser, and the tab reloads its current URL
            // so it stays where it was.
            return currentTab?.currentUrl ?: NEW_TAB_URL
        }
        val query = uri.encodedQuery?.let { "?$it" } ?: ""
        if (host == "pdf") {
            return "${PDF_PORTAL_URL}$query"
        }
        return "$ASSET_PAGES_DIR$host.html$query"
    }

    fun openDownloads() {
        try {
            startActivity(Intent("android.intent.action.VIEW_DOWNLOADS"))
        } catch (e: Exception) {
            // No app handles the downloads screen
        }
    }

    fun extractIntentUrl(intent: Intent?): String? {
        // VIEW intents use the data string as it is. WEB_SEARCH queries go through toNavigableUrl,
        // so they may become a URL or a search.
        return when (intent?.action) {
            "android.intent.action.VIEW" -> intent.dataString
            "android.intent.action.WEB_SEARCH" -> intent.getStringExtra("query")?.let { toNavigableUrl(it) }
            else -> null
        }
    }

    fun toNavigableUrl(raw: String): String {
        val input = raw.trim()
        if (input.isEmpty()) return NEW_TAB_URL
        // A scheme of http, https, file or glx in any case is passed through unchanged.
        if (input.contains("^(https?|file|glx)://".toRegex(RegexOption.IGNORE_CASE))) return input
        if (input.startsWith("about:")) return input
        // Any whitespace means a search: "cats and dogs" becomes a search URL.
        if (input.contains("\\s".toRegex())) return buildSearchUrl(input)
        return if (input.matches("^localhost(:\\d+)?(/.*)?$".toRegex(RegexOption.IGNORE_CASE))) {
            "http://$input"
        } else if (input.matches("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?(/.*)?$".toRegex())) {
            "http://$input"
        } else if (input.matches("^[\\w-]+(\\.[\\w-]+)*\\.[a-z]{2,}(:\\d+)?([/?#].*)?$".toRegex(RegexOption.IGNORE_CASE))) {
            "https://$input"
        } else {
            buildSearchUrl(input)
        }
    }

    fun buildSearchUrl(query: String): String {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val engine = prefs.getString(PREF_SEARCH_ENGINE, "google")
        // A missing or unknown engine preference falls back to the default base.
        val base = when (engine) {
            "bing" -> "https://www.bing.com/search?q="
            "duckduckgo" -> "https://duckduckgo.com/?q="
            else -> "https://www.google.com/search?q="
        }
        return base + BrowserUtils.urlEncode(query)
    }

    // ════════════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ════════════════════════════════════════════════════════════════════

    fun dpToPx(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * The one-dp stroke is added only when strokeColor is not null, so null gives a borderless
     * shape.
     */
    fun createRoundedBackground(color: Int, radiusDp: Int, strokeColor: Int?): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dpToPx(radiusDp).toFloat()
            strokeColor?.let { setStroke(dpToPx(1), it) }
        }
    }

    // Ads are blocked only with a valid license, the switch on and the site not paused
    fun shouldBlockAds(pageUrl: String): Boolean {
        if (!LicenseClient.isLicenseValid(license)) return false
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        if (!prefs.getBoolean(PREF_NO_ADS_ON, true)) return false
        val paused = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getStringSet(PREF_PAUSED_SITES, emptySet())!!
        return !LinkedHashSet(paused).contains(BrowserUtils.getHostWithoutWww(pageUrl))
    }

    fun updateToolbar() {
        val tab = currentTab ?: return

        // The address text is left alone while the field has focus, so an update does not
        // overwrite what the user is typing.
        if (!address.hasFocus()) {
            address.setText(
                when {
                    tab.currentUrl.contains("file:///android_asset/pages/newtab") -> ""
                    tab.currentUrl.startsWith("file:///android_asset/pages/") -> {
                        var slug = tab.currentUrl.substringAfter("file:///android_asset/pages/")
                        slug.indexOf(".html").takeIf { it != -1 }?.let { slug = slug.substring(0, it) }
                        "glx://${slug}/"
                    }
                    tab.currentUrl.startsWith(PDF_PORTAL_URL) -> "glx://pdf/"
                    else -> tab.currentUrl
                }
            )
        }

        tabCount.text = tabs.size.toString()

        val host = BrowserUtils.getHostWithoutWww(tab.currentUrl)
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Four shield states: no valid license, ads allowed for this host, blocking with the tab's
        // count, and the switch turned off.
        if (!LicenseClient.isLicenseValid(license)) {
            shield.text = "No Ads"
            shield.setTextColor(COLOR_ACCENT)
            shield.background = createRoundedBackground(0x2936b8e5, 17, null)
        } else if (prefs.getBoolean(PREF_NO_ADS_ON, true)) {
            // An empty host, as on asset pages, never counts as paused.
            val isPaused = host.isNotEmpty() &&
                LinkedHashSet(prefs.getStringSet(PREF_PAUSED_SITES, emptySet())!!).contains(host)
            if (isPaused) {
                shield.text = "Allowed"
                shield.setTextColor(COLOR_MUTED)
                shield.background = createRoundedBackground(0x22ffffff, 17, null)
            } else {
                shield.text = "🛡 ${tab.adsBlocked}"
                shield.setTextColor(COLOR_ACCENT)
                shield.background = createRoundedBackground(0x2936b8e5, 17, null)
            }
        } else {
            shield.text = "Off"
            shield.setTextColor(COLOR_MUTED)
            shield.background = createRoundedBackground(0x22ffffff, 17, null)
        }

        progress.progress = tab.progress
        // The bar shows only while loading. At 0 and 100 it turns INVISIBLE, which keeps its 3 dp
        // of space.
        progress.visibility = if (tab.progress in 1..99) View.VISIBLE else View.INVISIBLE
    }

    fun hideKeyboardAndFocusPage() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(address.windowToken, 0)
        // Clearing focus lets the next updateToolbar rewrite the address text.
        address.clearFocus()
        currentTab?.webView?.requestFocus()
    }

    fun exitCustomView() {
        customView?.let {
            (window.decorView as FrameLayout).removeView(it)
        }
        customView = null
        // The WebView is told the view is hidden only after it has left the decor. The callback is
        // then dropped so it is not called twice.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    private fun restoreSavedTabsAndOpenIfNeeded(activity: MainActivity) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Restore is on by default. When it is off, the saved list is ignored here but not erased.
        val savedTabs = if (prefs.getBoolean(PREF_RESTORE_TABS, true)) {
            JSONArray(prefs.getString(PREF_LAST_TABS, "[]"))
        } else {
            JSONArray()
        }
        val initialUrl = extractIntentUrl(intent)

        for (i in 0 until savedTabs.length()) {
            // Restored tabs start without a WebView. Their title is the host without www, or "Tab"
            // when that is empty.
            val tab = Tab(savedTabs.getString(i))
            tab.title = BrowserUtils.getHostWithoutWww(tab.url).ifEmpty { "Tab" }
            tabs.add(tab)
        }

        // An intent URL comes first and opens after the restored tabs. Otherwise the last restored
        // tab is shown, and with nothing restored the new-tab page opens.
        if (initialUrl != null) {
            openNewTab(initialUrl)
        } else if (tabs.isNotEmpty()) {
            switchToTab(tabs.last())
        } else {
            openNewTab(NEW_TAB_URL)
        }
    }

    companion object {
        @JvmField val COLOR_BACKGROUND = Color.parseColor("#0b1430")
        @JvmField val COLOR_BAR = Color.parseColor("#111c3d")
        @JvmField val COLOR_BORDER = Color.parseColor("#243565")
        @JvmField val COLOR_TEXT = Color.parseColor("#e6f2fb")
        @JvmField val COLOR_MUTED = Color.parseColor("#8fa6c8")
        @JvmField val COLOR_ACCENT = Color.parseColor("#36b8e5")

        /**
         * Language code mapped to display name; linkedMapOf keeps this insertion order when the
         * map is iterated.
         */
        @JvmField val LANGUAGES: LinkedHashMap<String, String> = linkedMapOf(
            "en" to "English",
            "tl" to "Filipino",
            "ceb" to "Cebuano (Bisaya)",
            "hil" to "Hiligaynon",
            "ilo" to "Ilocano",
            "zh" to "Chinese",
            "ja" to "Japanese",
            "ko" to "Korean",
            "es" to "Spanish",
            "ar" to "Arabic"
        )

        private const val TAB_SLEEP_INTERVAL_MS = 60000L
        /**
         * Request code that onActivityResult matches to route file-chooser results.
         */
        private const val RC_FILE_CHOOSER = 41
        private const val NEW_TAB_URL = "file:///android_asset/pages/newtab.html"
        private const val PDF_PORTAL_URL = "https://glx.local/pdf/"
        /**
         * Base for asset pages. updateToolbar matches the same prefix literally, so both must
         * change together.
         */
        private const val ASSET_PAGES_DIR = "file:///android_asset/pages/"
        /**
         * Every preference above is read from and written to this one shared file.
         */
        private const val PREFS_NAME = "glx"
        private const val PREF_DESKTOP_SITE = "desktopSite"
        private const val PREF_SEARCH_ENGINE = "searchEngine"
        private const val PREF_NO_ADS_ON = "noAdsOn"
        private const val PREF_PAUSED_SITES = "pausedSites"
        private const val PREF_RESTORE_TABS = "restoreTabs"
        private const val PREF_LAST_TABS = "lastTabs"
    }
}
