/*
 * Tests No Ads licence activation, checking and removal through the noads page's bridge. The
 * licence server runs as a separate Java process for the whole class and refuses every key, so
 * only the locked path is seen, where the shield and menu keep offering No Ads. The class setup
 * points the app at that server through the glx.licenseServer system property, which a single test
 * overwrites and restores. The last tests cover how the ad blocker loads and parses its hosts
 * list.
 */
package com.cylatec.browser

import app.bridge.ActivityTask
import app.bridge.AdBlocker
import app.bridge.BrowserUtils
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** The No Ads licence against the licence-server stand-in, which refuses every key, and the ad blocker's host rules. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    companion object {
        private lateinit var server: Process
        private val loopback = InetAddress.getLoopbackAddress().hostAddress

        /**
         * Binds port 0 so the system picks a free port, closes the socket and returns the number.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startStandIn() {
            val port = freePort()
            // Runs the server source file directly with this JVM's java launcher, passing the port
            // as its only argument; merging stderr leaves one stream to read.
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LicenseServer.java", "$port")
                .redirectErrorStream(true).start()
            // readLine blocks until that line arrives, so no test runs before the server accepts
            // connections.
            server.inputStream.bufferedReader().readLine() // its first line tells that it listens
            // The app's licence requests go to this base URL.
            System.setProperty("glx.licenseServer", "http://$loopback:$port/api/browser/")
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            server.destroy()
            System.clearProperty("glx.licenseServer")
        }
    }

    private val noAds = "file:///android_asset/pages/noads.html"

    @Test
    fun serverRefusesTheKeyAndNoAdsStaysLocked() {
        val a = start()
        val bridge = a.bridgeOn(noAds)
        // The typed key is normalised before checking: letters are raised to upper case and spaces
        // become dashes, so "glxb abcd-efgh ijkl" appears as GLXB-ABCD-EFGH-IJKL in the message.
        val out = JSONObject(bridge.act("activate", "\"glxb abcd-efgh ijkl\""))
        assertEquals(false, out["ok"])
        assertEquals("The key GLXB-ABCD-EFGH-IJKL is not valid.", out["message"])

        val status = JSONObject(bridge.get("license"))
        assertEquals(false, status["active"])
        // A refused key is not stored, but its message is kept for the page.
        assertTrue(status.isNull("key"))
        assertEquals("The key GLXB-ABCD-EFGH-IJKL is not valid.", status["message"])
        assertEquals("No Ads", a.shield.text.toString())
        // Menu item 11 still offers the purchase.
        assertEquals("No Ads (P50 / month)", a.openMenu().item(11).title)

        a.visit("https://example.org/")
        // Without a licence the shield opens the noads page.
        a.shield.performClick()
        assertEquals(noAds, a.loaded())
    }

    @Test
    fun keysOfTheWrongFormOrWithoutServerGetAMessage() {
        val bridge = start().bridgeOn(noAds)
        // Three groups, five groups and a non-letter character all fail the form check and get the
        // same message.
        for (key in listOf("GLXB-ABCD-EFGH", "GLXB-ABCD-EFGH-IJKL-MNOP", "ABCD-EFGH-IJK!")) {
            val out = JSONObject(bridge.act("activate", JSONObject.quote(key)))
            assertEquals(key, "The key looks like GLXB-XXXX-XXXX-XXXX.", out["message"])
        }
        val standIn = System.getProperty("glx.licenseServer")
        // A port just freed has no listener, so the request fails to connect; finally restores the
        // property for the other tests.
        System.setProperty("glx.licenseServer", "http://$loopback:${freePort()}/api/browser/")
        try {
            val out = JSONObject(bridge.act("activate", "\"GLXB-ABCD-EFGH-IJKL\""))
            assertEquals("No connection to EXAMPLESOFT. Check the internet and try again.", out["message"])
        } finally {
            System.setProperty("glx.licenseServer", standIn)
        }
    }

    @Test
    fun storedKeyIsRecheckedAtStartAndOnCheckThenRemoved() {
        val a = start()
        val bridge = a.bridgeOn(noAds)
        assertTrue(JSONObject(bridge.act("checkLicense", "null")).isNull("message")) // no key, no request

        // A key left from a licence that has lapsed: no expiry, never confirmed.
        a.prefs().edit().putString("licKey", "GLXB-ABCD-EFGH-IJKL").commit()
        // Task 1 run on the activity rechecks the stored key; idle runs what it posted to the main
        // looper before the checks, and the refusal lands in licMessage.
        ActivityTask(1, a).run()
        idle()
        assertEquals("The key GLXB-ABCD-EFGH-IJKL is not valid.", a.prefs().getString("licMessage", null))
        assertEquals("glx://noads/", a.address.text.toString())

        // Clearing the stored message shows that checkLicense itself rechecks and writes the
        // message again.
        a.prefs().edit().remove("licMessage").commit()
        val status = JSONObject(bridge.act("checkLicense", "null"))
        assertEquals(false, status["active"])
        // The status masks the last two groups of the stored key.
        assertEquals("GLXB-ABCD-****-****", status["key"])
        assertEquals("The key GLXB-ABCD-EFGH-IJKL is not valid.", status["message"])

        bridge.act("removeLicense", "null")
        val removed = JSONObject(bridge.get("license"))
        assertTrue(removed.isNull("key"))
        assertTrue(removed.isNull("message"))
    }

    @Test
    fun hostsListComesFromTheDownloadElseTheBundledFile() {
        val a = start()
        val blocker = AdBlocker(a)
        blocker.hostsFile.delete()
        // Task 4 loads the hosts list. With no downloaded file it uses the bundled list, which
        // blocks doubleclick.net and leaves localhost out.
        ActivityTask(4, blocker).run()
        assertTrue("doubleclick.net" in blocker.blockedHosts)
        assertFalse("localhost" in blocker.blockedHosts)

        // Once the downloaded file exists, only its hosts are used.
        blocker.hostsFile.writeText("0.0.0.0 ads.example\n")
        ActivityTask(4, blocker).run()
        assertEquals(setOf("ads.example"), blocker.blockedHosts)
    }

    @Test
    fun hostsParserKeepsOnlyBlockingLinesWithDomains() {
        val text = "# list\n0.0.0.0 Ads.Example.com # tracker\r\n127.0.0.1 localhost\n127.0.0.1 t.example\n" +
            "1.2.3.4 other.example\n0.0.0.0 nodot\n0.0.0.0\n   \n0.0.0.0 0.0.0.0\r0.0.0.0\tx.example"
        assertEquals(setOf("ads.example.com", "t.example", "x.example"), BrowserUtils.parseHostsFile(text))
    }

    @Test
    fun withoutLicenceListedHostsLoadAndNothingIsCounted() {
        val a = start()
        // Sets the blocked set directly, skipping the list load.
        a.adblock.blockedHosts = hashSetOf("doubleclick.net")
        a.visit("https://example.org/")
        // Without a licence the request is not intercepted, the counter stays at zero and the
        // shield keeps its No Ads label.
        assertNull(a.shadowWeb().webViewClient.shouldInterceptRequest(a.web(), request("https://ad.doubleclick.net/x.js")))
        assertEquals(0, a.adblock.blockedCount.get())
        assertEquals("No Ads", a.shield.text.toString())
    }
}
