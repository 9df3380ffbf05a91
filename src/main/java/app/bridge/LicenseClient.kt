/*
 * Exchanges license keys with the license server and caches its answers in the "glx" preferences,
 * which the no-ads decision then reads offline. A caller posts a key with postToServer, passes the
 * reply to applyLicenseResponse, and reads the result through licenseStatus or isLicenseValid. The
 * stored licKey, licExpires, licLastOk and licMessage values are the state shared by these steps,
 * and the key itself is stored by the caller.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/** License activation, status and the no-ads entitlement decision. */
class LicenseClient(ctx: Context) {

    val prefs: SharedPreferences = ctx.getSharedPreferences("glx", Context.MODE_PRIVATE)

    init {
        // Stable per-install id sent with license requests.
        if (prefs.getString("deviceId", null) == null) {
            // apply writes to disk in the background, but later getString calls on the same
            // preferences see the new id at once.
            prefs.edit().putString("deviceId", UUID.randomUUID().toString()).apply()
        }
    }

    /** POSTs the key and device id to the license API at {path} with a 15s timeout. Network errors are thrown; a reply that isn't JSON becomes an ok=false result. */
    fun postToServer(path: String, key: String): JSONObject {
        // The system property glx.licenseServer replaces the API's base URL, e.g. with a local stand-in.
        val url = URL(System.getProperty("glx.licenseServer", "https://examplesoft.example/api/browser/") + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("content-type", "application/json")
        conn.setRequestProperty("accept", "application/json")
        val body = JSONObject().put("key", key).put("device_id", prefs.getString("deviceId", ""))
            .put("platform", "android").put("version", "0.1.0")
        val outBytes = body.toString().toByteArray(Charsets.UTF_8)
        conn.outputStream.use { it.write(outBytes) }
        // Reading responseCode sends the request. Codes of 400 or more read the error stream, so a
        // JSON message from the server still comes through.
        val code = conn.responseCode
        var text = ""
        try {
            val `in` = if (code < 400) conn.inputStream else conn.errorStream
            if (`in` != null) {
                val r = BufferedReader(InputStreamReader(`in`, Charsets.UTF_8), 8192)
                text = r.readText()
            }
        } catch (e: Exception) {
        }
        // A failed read leaves text empty, which fails to parse and yields a result such as
        // "Server error 500".
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "Server error $code")
        }
    }

    /**
     * On success, stores the expiry and the time of this confirmation and clears any message. On
     * failure, keeps the message and drops the expiry only for invalid, expired or revoked
     * statuses. Other failures keep the entitlement until the 72h window lapses.
     */
    fun applyLicenseResponse(res: JSONObject) {
        val e = prefs.edit()
        if (res.optBoolean("ok")) {
            e.putString("licExpires", res.optString("expires_at")).putLong("licLastOk", System.currentTimeMillis()).remove("licMessage")
        } else {
            e.putString("licMessage", res.optString("message", "This key is not active."))
            if (res.optString("status") in setOf("invalid", "expired", "revoked")) e.remove("licExpires")
        }
        e.apply()
    }

    /**
     * Builds the status object shown to pages. A stored key GLXB-AB12-CD34-EF56 is shown as
     * GLXB-AB12-****-****.
     */
    fun licenseStatus(): JSONObject {
        val key = prefs.getString("licKey", null)
        val valid = isLicenseValid(this)
        return JSONObject()
            .put("active", valid)
            .put("key", if (key != null) key.replace(Regex("-[A-Z0-9]{4}-[A-Z0-9]{4}$"), "-****-****") else JSONObject.NULL)
            .put("expiresAt", prefs.getString("licExpires", null) ?: JSONObject.NULL)
            .put("message", prefs.getString("licMessage", null) ?: JSONObject.NULL)
            .put("dev", false)
            .put("buyUrl", "https://examplesoft.example/browser#no-ads")
            .put("price", "P50 / month")
    }

    companion object {
        val keyRegex = Regex("^GLXB-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")

        /** The no-ads entitlement decision: a stored key whose expiry hasn't lapsed AND whose last server-confirmed check was within 72h. */
        @JvmStatic
        fun isLicenseValid(c: LicenseClient): Boolean {
            val key = c.prefs.getString("licKey", null) ?: return false
            if (key.isEmpty()) return false
            val exp = c.prefs.getString("licExpires", null)
            if (exp == null || exp.isBlank()) return false
            // Tries the formats in order and keeps the first that parses. All of them are read in
            // UTC, so a bare date means midnight UTC.
            val expMs: Long? = listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd").firstNotNullOfOrNull { fmt ->
                try { SimpleDateFormat(fmt, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(exp)?.time } catch (e: Exception) { null }
            }
            if (expMs == null || expMs < System.currentTimeMillis()) return false
            val lastOk = c.prefs.getLong("licLastOk", 0L)
            // 72 hours is 259,200,000 ms. A key that has never been confirmed has licLastOk 0, so
            // it always fails this check.
            if (System.currentTimeMillis() - lastOk >= 72L * 3600 * 1000) return false
            return true
        }
    }
}
