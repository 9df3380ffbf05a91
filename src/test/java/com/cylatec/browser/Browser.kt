/* Test helpers: MainActivity started as the program starts it, and the views and bridge a user reaches. */
package com.cylatec.browser

import android.app.ActivityThread
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.PopupMenu
import app.bridge.WebBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWebView

fun start(intent: Intent? = null): MainActivity = launch(intent).get()

/** Builds MainActivity on a touch screen, where no view takes focus at start, as on a phone. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    ActivityThread.currentActivityThread().instrumentation.setInTouchMode(true)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.prefs(): SharedPreferences = getSharedPreferences("glx", 0)

fun MainActivity.web(): WebView = currentTab!!.webView!!

fun MainActivity.shadowWeb(): ShadowWebView = shadowOf(web())

fun MainActivity.loaded(): String? = shadowWeb().lastLoadedUrl

/** Loads a URL in the current tab as a page that loads fine: the WebView's clients hear it start and finish. */
fun MainActivity.visit(url: String) {
    shadowWeb().performSuccessfulPageLoadClientCallbacks()
    loadUrlInTab(currentTab!!, url)
    idle()
}

/** Opens a bundled page in the current tab and returns the glxNative bridge that the page calls. */
fun MainActivity.bridgeOn(page: String): WebBridge {
    loadUrlInTab(currentTab!!, page)
    return shadowWeb().getJavascriptInterface("glxNative") as WebBridge
}

/** Clicks the toolbar's ⋮ button and returns the main menu it shows. */
fun MainActivity.openMenu(): PopupMenu {
    bar.getChildAt(bar.childCount - 1).performClick()
    return ShadowPopupMenu.getLatestPopupMenu()
}

fun PopupMenu.click(id: Int): Boolean = shadowOf(this).onMenuItemClickListener.onMenuItemClick(menu.findItem(id))

fun PopupMenu.labels(): List<String> = (0 until menu.size()).map { menu.getItem(it).title.toString() }

fun PopupMenu.item(id: Int): MenuItem = menu.findItem(id)

/** A GET request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
