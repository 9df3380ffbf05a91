/*
 * Tests the toolbar's main menu, the find-on-page dialog and the video submenu. Items are clicked
 * by id through Robolectric's PopupMenu and AlertDialog shadows. FindingWebView replaces the
 * current tab's WebView so find calls leave a record. After each change the tests open the menu
 * again to see titles and enabled states update.
 */
package com.cylatec.browser

import android.app.AlertDialog
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /** A WebView that records the find-on-page calls, which the host's WebView drops. */
    class FindingWebView(a: MainActivity) : WebView(a) {
        /**
         * Each find call is logged as text, in call order.
         */
        val calls = ArrayList<String>()
        override fun findAllAsync(find: String) { calls.add("find $find") }
        override fun findNext(forward: Boolean) { calls.add("next $forward") }
        override fun clearMatches() { calls.add("clear") }
    }

    @Test
    fun mainMenuItemsDoTheirWork() {
        val a = start()
        var menu = a.openMenu()
        assertEquals("No Ads (P50 / month)", menu.item(11).title)
        // On the new tab page items 1, 3, 7 and 9 are disabled; below, 3, 7 and 9 bookmark,
        // translate and share.
        for (id in listOf(1, 3, 7, 9)) assertFalse(menu.item(id).isEnabled) // no web page, no history yet

        a.visit("https://example.org/a")
        a.currentTab!!.title = "Example"
        menu = a.openMenu()
        assertTrue(menu.item(3).isEnabled)
        menu.click(3)
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast())
        // Item 3 toggles: its title turns to Remove bookmark, and a second click leaves an empty
        // bookmarks array.
        assertEquals("Remove bookmark", a.openMenu().item(3).title)
        a.openMenu().click(3)
        assertEquals("[]", a.prefs().getString("bookmarks", null))

        a.openMenu().click(7)
        // Translate sends the page URL fully percent-encoded to the translation service, with en
        // as the target language.
        assertEquals("https://translate.google.com/translate?sl=auto&tl=en&hl=en&u=https%3A%2F%2Fexample.org%2Fa", a.loaded())
        // Translation loaded another page, so the example page is visited again before sharing it.
        a.visit("https://example.org/a")
        a.openMenu().click(9)
        // Share starts a chooser whose EXTRA_INTENT is the share intent, carrying the URL as text.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://example.org/a", share.getStringExtra(Intent.EXTRA_TEXT))

        a.openMenu().click(10)
        assertTrue(a.prefs().getBoolean("desktopSite", false))
        // Desktop site is stored as a preference and swaps the user agent for a Windows desktop
        // one; the item then offers Mobile site.
        assertTrue(a.web().settings.userAgentString.startsWith("Mozilla/5.0 (Windows NT 10.0"))
        assertEquals("Mobile site", a.openMenu().item(10).title)

        // Items that open pages, each checked by the end of the loaded URL; 14 opens the PDF
        // viewer.
        val pages = mapOf(4 to "pages/bookmarks.html", 5 to "pages/history.html", 11 to "pages/noads.html",
            12 to "pages/settings.html", 13 to "pages/about.html", 14 to "https://glx.local/pdf/")
        for ((id, page) in pages) {
            a.openMenu().click(id)
            assertTrue(page, a.loaded()!!.endsWith(page))
        }
        a.openMenu().click(6)
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(a).nextStartedActivity.action)
        // Item 0 opens a new tab.
        a.openMenu().click(0)
        assertEquals(2, a.tabs.size)
    }

    @Test
    fun findOnPageSearchesAsYouTypeStepsAndClears() {
        val a = start()
        val web = FindingWebView(a)
        a.currentTab!!.webView = web
        a.openMenu().click(8)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = shadowOf(dialog).view as EditText
        assertEquals("Find on page", input.hint)
        input.setText("cat")
        // The positive button steps to the next match and keeps the dialog open; the typed text
        // had already started the search.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button clears the matches.
        assertEquals(listOf("find cat", "next true", "clear"), web.calls)
    }

    @Test
    fun videoMenuSetsSpeedLoopAndFloats() {
        val a = start()
        a.openMenu().click(15)
        val video = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Floating video (picture-in-picture)", video.labels().first())
        // Item 2 shows the current speed, 1.0x when nothing has been set.
        assertEquals("Speed 1.0x (normal)", video.item(2).title)
        // Items act by running script in the page: 4 sets playbackRate to 1.5, 200 toggles loop,
        // and 100 enters picture-in-picture.
        video.click(4)
        assertTrue(a.shadowWeb().lastEvaluatedJavascript.contains("{v.playbackRate = 1.5}"))
        video.click(200)
        assertTrue(a.shadowWeb().lastEvaluatedJavascript.contains("{v.loop = !v.loop}"))
        video.click(100)
        assertTrue(a.isInPictureInPictureMode)
    }
}
