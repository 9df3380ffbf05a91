/*
 * Gives page JavaScript two string-in, string-out calls: get returns browser data as JSON text,
 * and act runs a named action and returns a JSON or "true"/"false" result. Both first check that
 * the tab shows a bundled page. Data comes from preferences through BrowserUtils and from the
 * activity's license manager and ad blocker. License actions call the license server synchronously
 * and then refresh the ad overlay. Because bridge methods run off the UI thread, every UI change
 * is posted with runOnUiThread.
 */
package app.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.cylatec.browser.MainActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript bridge for the app's bundled pages. Calls made while the tab shows any other URL
 * are answered with "null".
 */
class WebBridge(@JvmField val tab: Tab, @JvmField val activity: MainActivity) {

    /**
     * Returns JSON text for the requested key. Unknown keys, and calls made while the tab is not
     * on a bundled page, get "null". "downloads" always returns an empty array.
     */
    @JavascriptInterface
    fun get(what: String): String {
        // This prefix check runs on every call, so pages loaded from anywhere else get the same
        // "null" as an unknown key.
        if (!tab.currentUrl.startsWith("file:///android_asset/pages/")) return "null"
        val p = BrowserUtils.getPrefs(activity)
        return when (what) {
            "history" -> BrowserUtils.getJsonArrayPref(activity, "history").toString()
            "bookmarks" -> BrowserUtils.getJsonArrayPref(activity, "bookmarks").toString()
            "downloads" -> "[]"
            "license" -> activity.license.licenseStatus()
                .put("blockedTotal", activity.adblock.blockedCount.get()).toString()
            "about" -> JSONObject().put("version", "0.1.0")
                .put("electron", "Android System WebView")
                .put("chrome", try { WebView.getCurrentWebViewPackage()?.versionName ?: "?" } catch (e: Exception) { "?" })
                .toString()
            "newtab" -> {
                // Cached promos win; otherwise fall back to the bundled copy.
                val promos = p.getString("promosCache", null)
                    ?: BufferedReader(InputStreamReader(activity.assets.open("pages/promos.json"), Charsets.UTF_8), 8192).use { it.readText() }
                // The promos text must parse as a JSON object or JSONObject throws. Shortcuts come
                // from the "shortcuts" preference as a JSON array string, with a fixed six-entry
                // list as the default.
                JSONObject()
                    .put("promos", JSONObject(promos))
                    .put("shortcuts", JSONArray(p.getString("shortcuts",
                        "[{\"title\":\"EXAMPLESOFT\",\"url\":\"https://examplesoft.example\"},{\"title\":\"Google\",\"url\":\"https://www.google.com\"},{\"title\":\"YouTube\",\"url\":\"https://m.youtube.com\"},{\"title\":\"Facebook\",\"url\":\"https://m.facebook.com\"},{\"title\":\"Messenger\",\"url\":\"https://www.messenger.com\"},{\"title\":\"GCash\",\"url\":\"https://www.gcash.com\"}]")))
                    .put("blockedTotal", activity.adblock.blockedCount.get())
                    .put("noAds", LicenseClient.isLicenseValid(activity.license))
                    .put("engine", "google")
                    .put("incognito", false)
                    .toString()
            }
            "settings" -> JSONObject()
                .put("searchEngine", p.getString("searchEngine", "google"))
                .put("engines", JSONArray(listOf("google", "bing", "duckduckgo")))
                .put("translateTo", p.getString("translateTo", "en"))
                .put("languages", JSONObject(MainActivity.LANGUAGES))
                .put("sleepTabsMinutes", p.getInt("sleepTabsMinutes", 10))
                .put("restoreTabs", p.getBoolean("restoreTabs", true))
                .put("glxPdf", p.getBoolean("glxPdf", true))
                .put("pausedSites", JSONArray(LinkedHashSet(BrowserUtils.getPrefs(activity).getStringSet("pausedSites", emptySet())!!).toList()))
                .put("version", "0.1.0")
                .toString()
            else -> "null"
        }
    }

    /**
     * Runs a named action with one JSON argument and returns "true". The exceptions are activate
     * and checkLicense, which return JSON objects, and setSetting, which returns "false" when its
     * argument isn't an object. Unknown actions do nothing and still return "true".
     */
    @JavascriptInterface
    fun act(action: String, argJson: String): String {
        if (!tab.currentUrl.startsWith("file:///android_asset/pages/")) return "null"
        // Wrapping argJson in brackets lets any JSON value parse: "\"abc\"" yields abc and "5"
        // yields 5. Empty or malformed input leaves arg null, and later toString calls turn that
        // into "null".
        val arg: Any? = try { JSONArray("[$argJson]").get(0) } catch (e: Exception) { null }
        val prefs = BrowserUtils.getPrefs(activity)
        when (action) {
            "activate" -> {
                // Normalizes the typed key. "glxb ab12-cd34 ef56" becomes GLXBAB12CD34EF56, loses
                // its leading GLXB to give AB12CD34EF56, and is regrouped as GLXB-AB12-CD34-EF56.
                var k = arg.toString().uppercase().replace(Regex("[^A-Z0-9]"), "")
                if (k.startsWith("GLXB")) k = k.substring(4)
                val chunks = k.chunked(4).joinToString("-")
                val key = "GLXB-$chunks"
                // Keys of the wrong length or with extra chunks fail the pattern here and never
                // reach the server.
                val out = if (!LicenseClient.keyRegex.matches(key)) {
                    JSONObject().put("ok", false).put("message", "The key looks like GLXB-XXXX-XXXX-XXXX.")
                } else {
                    try {
                        // This is a blocking network call; any thrown error lands in the catch
                        // below and is reported as no connection.
                        val body = activity.license.postToServer("activate", key)
                        // The key is saved only on success, but the response is applied in both
                        // cases so that a failure message or a cleared expiry is stored.
                        if (body.optBoolean("ok")) activity.license.prefs.edit().putString("licKey", key).apply()
                        activity.license.applyLicenseResponse(body)
                        if (body.optBoolean("ok")) JSONObject().put("ok", true)
                        else JSONObject().put("ok", false).put("message", body.optString("message", "This key is not active."))
                    } catch (e: Exception) {
                        JSONObject().put("ok", false).put("message", "No connection to EXAMPLESOFT. Check the internet and try again.")
                    }
                }
                // The overlay refresh runs for every outcome, including a rejected key format.
                activity.runOnUiThread(MenuActionRunnable(this, 0))
                return out.toString()
            }
            "checkLicense" -> {
                val m = activity.license
                // Rechecks only when a key is stored. Network errors are swallowed and the stored
                // state stays as it was; the returned status is read back from preferences either
                // way.
                m.prefs.getString("licKey", null)?.let { try { m.applyLicenseResponse(m.postToServer("check", it)) } catch (e: Exception) { } }
                activity.runOnUiThread(MenuActionRunnable(this, 0))
                return activity.license.licenseStatus().toString()
            }
            "removeLicense" -> {
                // Removing licKey alone is enough to make isLicenseValid return false. The other
                // three fields are cleared so the status shows no stale expiry or message.
                activity.license.prefs.edit().remove("licKey").remove("licExpires").remove("licLastOk").remove("licMessage").apply()
                activity.runOnUiThread(MenuActionRunnable(this, 0))
            }
            "clearHistory" -> BrowserUtils.putJsonArrayPref(activity, "history", JSONArray())
            "removeHistory" -> {
                val old = BrowserUtils.getJsonArrayPref(activity, "history")
                val nw = JSONArray()
                // Entries are matched by their "t" field, and every entry with that timestamp is
                // removed. If arg isn't a number, ts is null and every entry is kept.
                val ts = (arg as? Number)?.toLong()
                for (i in 0 until old.length()) if (ts == null || old.getJSONObject(i).optLong("t") != ts) nw.put(old.get(i))
                BrowserUtils.putJsonArrayPref(activity, "history", nw)
            }
            "removeBookmark" -> {
                val old = BrowserUtils.getJsonArrayPref(activity, "bookmarks")
                val nw = JSONArray()
                val url = arg.toString()
                // Removes every bookmark whose url equals the argument, so duplicate bookmarks
                // disappear together.
                for (i in 0 until old.length()) if (old.getJSONObject(i).optString("url") != url) nw.put(old.get(i))
                BrowserUtils.putJsonArrayPref(activity, "bookmarks", nw)
                activity.runOnUiThread(MenuActionRunnable(this, 1))
            }
            "clearDownloads", "showDownload", "cancelDownload", "openDownload" -> {
                // These download actions only refresh the toolbar.
                activity.runOnUiThread(MenuActionRunnable(this, 3))
            }
            "setSetting" -> {
                // Only the five listed keys are written; any other key applies an empty edit and
                // still returns "true". optInt and optBoolean fall back to 0 and false when the
                // value is missing or of the wrong type.
                val o = arg as? JSONObject ?: return "false"
                val e = prefs.edit()
                when (o.optString("key")) {
                    "searchEngine" -> e.putString("searchEngine", o.optString("value"))
                    "translateTo" -> e.putString("translateTo", o.optString("value"))
                    "sleepTabsMinutes" -> e.putInt("sleepTabsMinutes", o.optInt("value"))
                    "restoreTabs" -> e.putBoolean("restoreTabs", o.optBoolean("value"))
                    "glxPdf" -> e.putBoolean("glxPdf", o.optBoolean("value"))
                }
                e.apply()
            }
            "unpause" -> {
                // The site string is passed as given, and the toolbar is refreshed afterwards on the
                // UI thread.
                BrowserUtils.setSitePaused(activity, arg.toString(), false)
                activity.runOnUiThread(MenuActionRunnable(this, 4))
            }
            "search" -> {
                activity.runOnUiThread(DownloadResultRunnable(this, arg.toString(), 2))
            }
            "clearBrowsingData" -> {
                activity.runOnUiThread(MenuActionRunnable(this, 2))
            }
            "makeDefault" -> {
                activity.runOnUiThread(MenuActionRunnable(this, 6))
            }
        }
        return "true"
    }
}
