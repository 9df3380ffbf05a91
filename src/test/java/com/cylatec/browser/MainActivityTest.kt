package com.cylatec.browser

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val newTab = "file:///android_asset/pages/newtab.html"

    @Test
    fun launchOpensNewTabPageOrRestoresSavedWebTabs() {
        val first = launch()
        val fresh = first.get()
        // A plain first launch opens the new tab page with an empty address bar and one tab.
        assertEquals(newTab, fresh.loaded())
        assertEquals("", fresh.address.text.toString())
        assertEquals("1", fresh.tabCount.text.toString())

        fresh.loadUrlInTab(fresh.currentTab!!, "https://a.example/")
        fresh.openNewTab("glx://settings/")
        first.pause() // only web pages are remembered
        assertEquals(JSONArray().put("https://a.example/").toString(), fresh.prefs().getString("lastTabs", null))

        // A second start restores each saved URL as a tab, titled with its host.
        val restored = start()
        assertEquals(1, restored.tabs.size)
        assertEquals("https://a.example/", restored.loaded())
        assertEquals("a.example", restored.currentTab!!.title)

        // With restoreTabs off, saved tabs are ignored and launch falls back to the new tab page.
        restored.prefs().edit().putBoolean("restoreTabs", false).commit()
        assertEquals(newTab, start().loaded())
    }

    @Test
    fun viewAndWebSearchIntentsOpenTabsAtStartAndLater() {
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")))
        val a = controller.get()
        assertEquals("https://example.org/", a.address.text.toString())
        assertEquals("https://example.org/", a.loaded())

        // A web search intent opens a new tab rather than reusing the first; the URL is built from
        // the query extra, with spaces encoded as +.
        controller.newIntent(Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "cat videos"))
        assertEquals(2, a.tabs.size)
        assertEquals("https://www.google.com/search?q=cat+videos", a.loaded())

        // A plain launch intent while running adds no tab.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(2, a.tabs.size)
    }

    @Test
    fun addressBarLoadsUrlsAndSearchesWithTheChosenEngine() {
        val a = start()
        a.address.setText("  example.org/path ")
        a.address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.org/path", a.loaded())

        // The engine is read from preferences, so a change applies to the next search without a
        // restart.
        a.prefs().edit().putString("searchEngine", "duckduckgo").commit()
        a.address.setText("best cats")
        a.address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://duckduckgo.com/?q=best+cats", a.loaded())

        // Blank input loads nothing, leaving the last URL in place.
        a.address.setText("   ")
        a.address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://duckduckgo.com/?q=best+cats", a.loaded())
    }

    @Test
    fun typedTextIsTurnedIntoUrlOrSearch() {
        val a = start()
        a.prefs().edit().putString("searchEngine", "bing").commit()
        val cases = mapOf(
            "HTTP://Example.org" to "HTTP://Example.org",
            "glx://history/" to "glx://history/",
            "about:blank" to "about:blank",
            "localhost:8080/x" to "http://localhost:8080/x",
            "192.168.1.1:80" to "http://192.168.1.1:80",
            "news.example.co.uk?a=1" to "https://news.example.co.uk?a=1",
            "example" to "https://www.bing.com/search?q=example",
            "a.b" to "https://www.bing.com/search?q=a.b",
            "what is a.b" to "https://www.bing.com/search?q=what+is+a.b",
            " " to newTab
        )
        for ((typed, url) in cases) assertEquals(typed, url, a.toNavigableUrl(typed))
    }

    @Test
    fun tabsDialogSwitchesOpensAndClosesTabs() {
        val a = start()
        a.tabCount.performClick()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog lists the tabs and then a last New tab entry; with one tab that entry sits at
        // position 1.
        assertEquals("+  New tab", shadowOf(dialog).items.last().toString())
        shadowOf(dialog).clickOnItem(1)
        assertEquals(2, a.tabs.size)
        assertEquals("2", a.tabCount.text.toString())

        a.tabCount.performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The title carries the tab count and the long-press hint.
        assertEquals("Tabs (2) · long-press a tab to close it", shadowOf(dialog).title.toString())
        shadowOf(dialog).clickOnItem(0)
        assertSame(a.tabs[0], a.currentTab)

        idle() // the long-press handler is set when the dialog shows
        // Long-pressing position 0 closes that tab and shows the dialog again, now with one tab
        // and the New tab entry.
        dialog.listView.onItemLongClickListener.onItemLongClick(dialog.listView, null, 0, 0)
        assertEquals(1, a.tabs.size)
        assertEquals("1", a.tabCount.text.toString())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.size == 2)
    }

    @Test
    fun idleBackgroundTabsSleepAndWakeWhenChosen() {
        val a = start()
        val background = a.currentTab!!
        a.loadUrlInTab(background, "https://a.example/")
        a.openNewTab("https://b.example/")
        // A limit of 0 minutes keeps every tab awake, even one last used at time 0.
        a.prefs().edit().putInt("sleepTabsMinutes", 0).commit()
        // lastUsedTime 0 makes the background tab look idle for as long as the clock has run.
        background.lastUsedTime = 0
        a.tabSleeper.run()
        assertNotNull(background.webView)

        a.prefs().edit().putInt("sleepTabsMinutes", 1).commit()
        // With a 1 minute limit the idle background tab loses its WebView while the current tab
        // keeps its own; the sleeping tab keeps its URL.
        a.tabSleeper.run()
        assertNull(background.webView)
        assertNotNull(a.currentTab!!.webView)
        assertEquals("https://a.example/", background.url)

        a.tabCount.performClick()
        // A sleeping tab's entry in the dialog starts with the ◌ mark.
        assertEquals("◌ ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0].substring(0, 2))
        // Switching to the sleeping tab gives it a WebView again and reloads the saved URL.
        a.switchToTab(background)
        assertEquals("https://a.example/", a.loaded())
    }

    @Test
    fun backLeavesVideoThenAddressBarThenPageThenTabThenApp() {
        val a = start()
        // Back first closes a fullscreen custom view, then clears address bar focus, then goes
        // back in page history, then closes the extra tab. Only with one tab and no history does
        // it finish the activity.
        a.customView = android.view.View(a)
        a.onBackPressed()
        assertNull(a.customView)

        a.web().isFocusable = true // as a device's WebView is
        a.address.requestFocus()
        a.onBackPressed()
        assertFalse(a.address.hasFocus())

        a.shadowWeb().setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, a.shadowWeb().goBackInvocations)
        a.shadowWeb().setCanGoBack(false)

        a.openNewTab("https://b.example/")
        a.onBackPressed()
        assertEquals(1, a.tabs.size)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun internalAddressesMapToBundledPagesAndBack() {
        val a = start()
        for (page in listOf("bookmarks", "history", "settings", "noads", "about", "newtab", "error")) {
            a.assets.open("pages/$page.html").close()
        }
        a.visit("glx://settings/?tab=2")
        assertEquals("file:///android_asset/pages/settings.html?tab=2", a.loaded())
        assertEquals("glx://settings/", a.address.text.toString())

        a.visit("glx://pdf/?src=x")
        assertEquals("https://glx.local/pdf/?src=x", a.loaded())
        assertEquals("glx://pdf/", a.address.text.toString())

        a.loadUrlInTab(a.currentTab!!, "glx://downloads/")
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(a).nextStartedActivity.action)
        assertEquals("https://glx.local/pdf/?src=x", a.loaded())
    }
}
