/*
 * Bridges one tab's WebView events into MainActivity state. Progress and titles are stored on the
 * Tab, and fullscreen video is layered over the window's decor view. File picks and geolocation
 * prompts go through callbacks held by the activity and through dialogs, and page-opened windows
 * become new tabs in the activity's list.
 */
package app.bridge

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.cylatec.browser.MainActivity

/**
 * WebChromeClient handling progress, fullscreen video, file uploads,
 * geolocation permissions, and new-window requests.
 */
class BrowserChromeClient(
    private val tab: Tab,
    private val activity: MainActivity
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        tab.progress = newProgress
        // Only the visible tab schedules a delayed task, and while toolbarUpdatePending stays set,
        // later progress calls queue nothing more.
        if (tab == activity.currentTab && !activity.toolbarUpdatePending) {
            activity.toolbarUpdatePending = true
            activity.handler.postDelayed(ActivityTask(0, activity), 250L)
        }
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        // A null title keeps the previous title instead of blanking it.
        tab.title = title ?: tab.title
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        activity.customView = view
        activity.customViewCallback = callback
        (activity.window.decorView as FrameLayout).addView(
            view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // Hides the status and navigation bars while the custom view covers the window; sticky
        // immersion lets a swipe show them only briefly.
        activity.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    override fun onHideCustomView() {
        activity.exitCustomView()
    }

    override fun onShowFileChooser(
        view: WebView,
        cb: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // A chooser still waiting is answered with null first, so no earlier callback is left
        // without a value.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = cb
        return try {
            activity.startActivityForResult(params.createIntent(), 41)
            true
        } catch (e: ActivityNotFoundException) {
            // With no app able to open the picker, the stored callback is dropped, and false tells
            // WebView this client will not invoke cb.
            activity.fileChooserCallback = null
            false
        }
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        cb: GeolocationPermissions.Callback
    ) {
        AlertDialog.Builder(activity)
            .setMessage("${BrowserUtils.getHostWithoutWww(origin)} wants to know your location.")
            .setPositiveButton("Allow", GeolocationPromptListener(cb, origin, 0))
            .setNegativeButton("Block", GeolocationPromptListener(cb, origin, 1))
            .show()
    }

    override fun onCloseWindow(window: WebView) {
        // A close request for a WebView with no matching tab is ignored.
        activity.tabs.firstOrNull { it.webView == window }?.let { activity.closeTab(it) }
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Popups not started by a user gesture are refused.
        if (!isUserGesture) return false
        val newTab = Tab("about:blank").also {
            activity.tabs.add(it)
            activity.setupWebView(it, activity)
        }
        // The new tab's WebView goes back through the transport, and sendToTarget lets WebView
        // load the popup into it.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newTab.webView
        resultMsg.sendToTarget()
        activity.switchToTab(newTab)
        return true
    }
}
