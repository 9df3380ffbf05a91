/*
 * Drives the glxNative bridge the way the bundled pages' scripts do. Each test starts MainActivity
 * and loads a bundled page with bridgeOn, so the bridge belongs to that page. It then calls get
 * for JSON text and act with a JSON argument string. The tests check both the returned text and
 * the preferences, cookies, toasts and started activities behind it. Replies are plain strings, so
 * every check either parses them with org.json or compares raw text such as "null", "true" or
 * "[]".
 */
package com.cylatec.browser

import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The bundled pages' glxNative bridge, driven as the pages' scripts drive it. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Asset URL prefix that each bundled page name is appended to before bridgeOn loads it.
     */
    private val pages = "file:///android_asset/pages/"

    /**
     * Lists the url field of each object in order, so tests compare whole ordered lists such as
     * newest-first history.
     */
    private fun JSONArray.urls() = (0 until length()).map { getJSONObject(it).getString("url") }

    @Test
    fun bookmarksPageListsAndRemovesBookmarksAndRefreshesTheToolbar() {
        val a = start()
        a.visit("https://example.org/a")
        // Menu item 3 bookmarks the current web page, as MenuTest checks through its toast.
        a.openMenu().click(3)
        val bridge = a.bridgeOn(pages + "bookmarks.html")
        assertEquals(listOf("https://example.org/a"), JSONArray(bridge.get("bookmarks")).urls())

        // act answers with JSON text, here "true" for a removal; the URL argument is itself a JSON
        // string literal, hence the escaped quotes.
        assertEquals("true", bridge.act("removeBookmark", "\"https://example.org/a\""))
        assertEquals("[]", bridge.get("bookmarks"))
        assertEquals("glx://bookmarks/", a.address.text.toString())
    }

    @Test
    fun historyIsRecordedWhenWebPagesFinishAndThePageRemovesOneOrAll() {
        val a = start()
        a.visit("https://example.org/a")
        // Reads the t stamp the first visit stored, before the clock moves, so that entry can
        // later be removed by its time.
        val first = JSONArray(a.prefs().getString("history", null)).getJSONObject(0).getLong("t")
        // Moves the shadow clock so the second visit gets a different t and removal by time names
        // only one entry.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        a.visit("https://example.org/b")
        // Neither this internal address nor the PDF viewer on the next line ends up in history,
        // which holds only the two example.org pages.
        a.visit("glx://settings/")
        a.visit("https://glx.local/pdf/")
        val bridge = a.bridgeOn(pages + "history.html")
        val history = JSONArray(bridge.get("history"))
        assertEquals(listOf("https://example.org/b", "https://example.org/a"), history.urls())
        // Here the entry's title equals its URL.
        assertEquals("https://example.org/b", history.getJSONObject(0).getString("title"))

        bridge.act("removeHistory", first.toString())
        assertEquals(listOf("https://example.org/b"), JSONArray(bridge.get("history")).urls())
        // A t that is not a number removes nothing and leaves the one entry.
        bridge.act("removeHistory", "\"not a time\"")
        assertEquals(1, JSONArray(bridge.get("history")).length())
        bridge.act("clearHistory", "null")
        assertEquals("[]", bridge.get("history"))

        // Fills history with 2000 entries, t 0 to 1999. The next visit shows the cap: the new page
        // goes in front and everything shifts by one. The last old entry, old.example/1999, falls
        // off, so index 1999 now holds old.example/1998.
        val full = JSONArray()
        repeat(2000) { full.put(JSONObject().put("url", "https://old.example/$it").put("t", it)) }
        a.prefs().edit().putString("history", full.toString()).commit()
        a.visit("https://example.org/c")
        val kept = JSONArray(a.prefs().getString("history", null))
        assertEquals(2000, kept.length())
        assertEquals("https://old.example/1998", kept.getJSONObject(1999).getString("url"))
    }

    @Test
    fun settingsPageReadsAndWritesSettingsUnpausesSitesAndClearsData() {
        val a = start()
        val bridge = a.bridgeOn(pages + "settings.html")
        val defaults = JSONObject(bridge.get("settings"))
        assertEquals("google", defaults["searchEngine"])
        assertEquals(10, defaults["sleepTabsMinutes"])
        // settings also carries a languages map from code to display name.
        assertEquals("Filipino", defaults.getJSONObject("languages")["tl"])

        val writes = mapOf("searchEngine" to "\"bing\"", "translateTo" to "\"ja\"", "sleepTabsMinutes" to "30",
            "restoreTabs" to "false", "glxPdf" to "false")
        // setSetting takes one JSON object holding a key and a raw JSON value, so strings keep
        // their quotes while numbers and booleans go bare.
        for ((key, value) in writes) bridge.act("setSetting", """{"key":"$key","value":$value}""")
        // A bare string instead of an object is refused with "false".
        assertEquals("false", bridge.act("setSetting", "\"bing\""))
        val saved = JSONObject(bridge.get("settings"))
        // Wrapping the raw text in an array lets JSONArray parse it to the same type the settings
        // return (String, Integer or Boolean), so "30" compares as 30.
        for ((key, value) in writes) assertEquals(key, JSONArray("[$value]")[0], saved[key])

        // pausedSites is a string set in preferences; unpause removes one host and leaves the
        // others.
        a.prefs().edit().putStringSet("pausedSites", setOf("example.org", "a.example")).commit()
        assertEquals(2, JSONObject(bridge.get("settings")).getJSONArray("pausedSites").length())
        bridge.act("unpause", "\"example.org\"")
        assertEquals(setOf("a.example"), a.prefs().getStringSet("pausedSites", null))

        CookieManager.getInstance().setCookie("https://example.org/", "seen=1")
        a.prefs().edit().putString("history", """[{"url":"https://example.org/","t":1}]""").commit()
        // clearBrowsingData empties history to "[]", drops cookies and confirms with a toast.
        bridge.act("clearBrowsingData", "null")
        assertEquals("[]", a.prefs().getString("history", null))
        assertEquals(null, CookieManager.getInstance().getCookie("https://example.org/"))
        assertEquals("Browsing data cleared", ShadowToast.getTextOfLatestToast())

        bridge.act("makeDefault", "null")
        // makeDefault opens the system default-apps settings.
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun newTabPageShowsPromosAndStateAndSearchesInItsTab() {
        val a = start()
        val bridge = a.bridgeOn(pages + "newtab.html")
        val data = JSONObject(bridge.get("newtab"))
        // With no cache, promos come from a built-in product list.
        assertEquals("GLX Browser No Ads", data.getJSONObject("promos").getJSONArray("products").getJSONObject(0)["name"])
        assertEquals(6, data.getJSONArray("shortcuts").length())
        assertEquals(false, data["noAds"])
        assertEquals(0, data["blockedTotal"])

        // A promosCache entry in preferences replaces the built-in promos on the next read.
        a.prefs().edit().putString("promosCache", """{"products":[{"name":"Cached"}]}""").commit()
        val cached = JSONObject(bridge.get("newtab")).getJSONObject("promos").getJSONArray("products")
        assertEquals("Cached", cached.getJSONObject(0)["name"])

        // search uses the default engine, Google, and loads in this same tab.
        bridge.act("search", "\"cats\"")
        assertEquals("https://www.google.com/search?q=cats", a.loaded())
        // The tab has left the bundled pages, so the bridge answers nothing and does nothing.
        assertEquals("null", bridge.get("newtab"))
        assertEquals("null", bridge.act("search", "\"dogs\""))
        assertEquals("https://www.google.com/search?q=cats", a.loaded())
    }

    @Test
    fun everyKeyThePagesReadIsAnsweredAndAboutGivesTheVersion() {
        val a = start()
        val bridge = a.bridgeOn(pages + "about.html")
        // about reports the app version.
        assertEquals("0.1.0", JSONObject(bridge.get("about"))["version"])
        // Unknown keys answer the text "null".
        assertEquals("null", bridge.get("nothing"))
        // error.html is skipped. Every other page's get('key') calls are found by regex, and each
        // key must get a non-null answer, so a page reading a key the bridge lacks fails here.
        for (page in a.assets.list("pages")!!.filter { it.endsWith(".html") && it != "error.html" }) {
            val script = a.assets.open("pages/$page").reader().readText()
            for (key in Regex("""\bget\('(\w+)'\)""").findAll(script).map { it.groupValues[1] }) {
                assertNotEquals("$page reads $key", "null", bridge.get(key))
            }
        }
    }
}
