/*
 * Static helpers used by the listeners and the ad blocker. Every preference read or write goes
 * through getPrefs, so the JSON-array, string-set and flag helpers all use one private preferences
 * file. JSON lists are stored as text and read back with an empty-array fallback. The paused-site
 * set is copied, changed and written back whole. The other helpers close streams, read and write
 * files, form-encode URL parts, size hash maps and turn hosts-file text into a set of blocked
 * domains.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/** Small shared helpers for prefs, URLs and files. */
public abstract class BrowserUtils {
    /**
     * Closes closeable. If cause is set, a failure while closing is added to it
     * as a suppressed exception instead of replacing it.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException,
            IllegalAccessException, InvocationTargetException {
        // A null closeable is ignored. With no cause, a failure from close goes to the caller.
        // With a cause, any Throwable from close is caught, so the original failure stays the one
        // being thrown.
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // addSuppressed rejects an exception suppressing itself, so this check skips the case
            // where close threw the cause object itself.
            if (cause != closeError) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // addSuppressed is only reachable by reflection before API 19, if at all
                    Method addSuppressed;
                    try {
                        addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
                    } catch (NoSuchMethodException e) {
                        addSuppressed = null;
                    }
                    if (addSuppressed != null) {
                        addSuppressed.invoke(cause, closeError);
                    }
                } else {
                    cause.addSuppressed(closeError);
                }
            }
        }
    }

    public static void writeBytes(File f, byte[] data) throws IOException, IllegalAccessException,
            InvocationTargetException {
        // FileOutputStream without append replaces any existing contents, and try-with-resources
        // closes the stream even when write fails.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
    }

    public static String urlEncode(String s) {
        try {
            // This is form encoding, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8. The checked exception is rethrown undeclared
            // through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    /** Reads a JSONArray stored as a string in the private prefs file; empty if missing or invalid. */
    public static JSONArray getJsonArrayPref(Context ctx, String key) {
        try {
            // The "[]" default covers a missing key. The catch turns a parse error, or a value
            // stored under another type, into an empty array.
            return new JSONArray(getPrefs(ctx).getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Initial capacity for a hash map meant to hold expectedSize entries without resizing. */
    public static final int mapCapacity(int expectedSize) {
        // Negative input comes back unchanged. Below 3 it adds one, so 2 gives 3. Otherwise it
        // divides by the 0.75 load factor and adds one, so 12 gives 17. From 2^30 upward the
        // result is capped at Integer.MAX_VALUE.
        if (expectedSize >= 0) {
            if (expectedSize < 3) {
                expectedSize++;
            } else if (expectedSize < 1073741824) {
                expectedSize = (int) (expectedSize / 0.75F + 1.0F);
            } else {
                expectedSize = Integer.MAX_VALUE;
            }
        }
        return expectedSize;
    }

    public static void putJsonArrayPref(Context ctx, String key, JSONArray a) {
        getPrefs(ctx).edit().putString(key, a.toString()).apply();
    }

    /** Parses hosts-file text into the set of blocked domains. */
    public static java.util.HashSet<String> parseHostsFile(String text) {
        // Size the set up front so it doesn't have to grow and rehash while loading.
        java.util.HashSet<String> set = new java.util.HashSet<>(200_000);
        for (String line : text.split("\r\n|\n|\r")) {
            // Everything from a # onward is dropped, and lines left blank are skipped.
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] p = line.split("\\s+");
            if (p.length < 2) continue;
            if (!(p[0].equals("0.0.0.0") || p[0].equals("127.0.0.1"))) continue;
            String d = p[1].toLowerCase(java.util.Locale.ROOT);
            if (d.equals("localhost") || d.equals("0.0.0.0") || d.indexOf('.') < 0) continue;
            set.add(d);
        }
        return set;
    }

    /** Reads everything from reader into a string; the reader is left open. */
    public static final String readText(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        while (true) {
            int read = reader.read(buffer);
            if (read < 0) {
                break;
            }
            writer.write(buffer, 0, read);
        }
        return writer.toString();
    }

    // Per-site ad pause: stored as the set of hosts where ads are let through.
    public static void setSitePaused(Context ctx, String host, boolean paused) {
        // The set returned by getStringSet must not be modified, so a copy is changed and stored.
        Set<String> stored = getPrefs(ctx).getStringSet("pausedSites", Collections.<String>emptySet());
        Set<String> set = new LinkedHashSet<>(stored);
        if (paused) {
            set.add(host);
        } else {
            set.remove(host);
        }
        getPrefs(ctx).edit().putStringSet("pausedSites", set).apply();
    }

    public static String getHostWithoutWww(String u) {
        try {
            String h = Uri.parse(u).getHost();
            if (h == null) h = "";
            return h.startsWith("www.") ? h.substring("www.".length()) : h;
        } catch (Exception e) { return ""; }
    }

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("glx", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
