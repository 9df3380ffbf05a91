/*
 * The start: Robolectric, this app's host here, builds MainActivity from an Intent (a VIEW of the
 * URL in -Durl, or a plain launch) and prints what the user would see. It is not a test and is left
 * out of the test run; run it with: mvn -q test -Dtest=Start [-Durl=https://example.org/]
 */
package com.cylatec.browser

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val url = System.getProperty("url").orEmpty()
        val intent = if (url.isEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("Address bar: " + activity.address.text.ifEmpty { "(empty, the new tab page)" })
        println("Tabs: " + activity.tabCount.text)
        println("Current tab loads: " + shadowOf(activity.currentTab!!.webView).lastLoadedUrl)
    }
}
