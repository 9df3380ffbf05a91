/*
 * Runs one deferred job chosen by an integer action code. Codes 0 to 3 treat the target as
 * MainActivity, and any other code treats it as AdBlocker. Codes 3 and 0 debounce toolbar
 * refreshes through the activity's toolbarUpdatePending flag. Code 1 makes blocking network calls
 * and then posts code 2 to the activity's handler. The remaining branch loads the block list and
 * refreshes it from the network when the list is stale.
 */
package app.bridge

import android.content.Context
import com.cylatec.browser.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ActivityTask(val action: Int, val target: Any) : Runnable {
    override fun run() {
        when (action) {
            // Clears the pending flag before updating, so a code-3 request that arrives during the
            // update schedules a new run.
            0 -> {
                (target as MainActivity).toolbarUpdatePending = false
                target.updateToolbar()
            }
            1 -> {
                val act = target as MainActivity
                val lm = act.license
                val key = lm.prefs.getString("licKey", null)
                if (key != null) {
                    // A stored key is checked first. Any failure here, including a network error,
                    // is swallowed so that the promo fetch still runs.
                    try { lm.applyLicenseResponse(lm.postToServer("check", key)) } catch (_: Exception) {}
                }
                try {
                     val conn = URL("https://cylatec.com/browser/promos.json").openConnection() as HttpURLConnection
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 10_000
                    if (conn.responseCode == 200) {
                        val text =
                            conn.inputStream.bufferedReader().use { it.readText() }
                        // Only JSON that carries a products key replaces the cache. A body that is
                        // not JSON throws, and the old cache is kept.
                        if (JSONObject(text).has("products")) {
                            act.getSharedPreferences("glx", Context.MODE_PRIVATE)
                                .edit().putString("promosCache", text).apply()
                        }
                    }
                    conn.disconnect()
                } catch (_: Exception) {}
                // Posted whether or not either request succeeded, so the toolbar is always
                // refreshed afterwards.
                act.handler.post(ActivityTask(2, act))
            }
            2 -> {
                (target as MainActivity).updateToolbar()
            }
            3 -> {
                val activity = target as MainActivity
                // Example: requests at 0, 40 and 90 ms schedule a single code-0 run near 250 ms.
                // Requests made after that run clears the flag open a new window.
                if (!activity.toolbarUpdatePending) {
                    activity.toolbarUpdatePending = true
                    activity.handler.postDelayed(ActivityTask(0, activity), 250)
                }
            }
            else -> {
                val adBlocker = target as AdBlocker
                // Prefers the downloaded hosts file and falls back to the bundled asset. A read
                // error gives an empty text, so the list starts out empty.
                val text = try {
                    if (adBlocker.getHostsFile().exists()) adBlocker.getHostsFile().readText()
                    else adBlocker.appContext.assets.open("adhosts.txt")
                        .bufferedReader().use { it.readText() }
                } catch (_: Exception) {
                    ""
                }
                adBlocker.blockedHosts = BrowserUtils.parseHostsFile(text)
                // Refresh the downloaded hosts list once it is older than a week
                val stale = System.currentTimeMillis() -
                    adBlocker.getHostsFile().lastModified() >
                    604_800_000L
                // A missing file reports lastModified as 0, so it counts as stale and triggers a
                // download.
                if (stale) {
                    try {
                        val conn = URL(
                            "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts"
                        ).openConnection() as HttpURLConnection
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 30_000
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        conn.disconnect()
                        val fresh = BrowserUtils.parseHostsFile(body)
                        // A parse that yields 1000 hosts or fewer is treated as a bad download,
                        // and both the file and the current list stay unchanged.
                        if (fresh.size > 1000) {
                            adBlocker.getHostsFile().writeText(body)
                            adBlocker.blockedHosts = fresh
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }
}
