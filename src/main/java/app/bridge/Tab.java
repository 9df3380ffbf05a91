/*
 * Holds per-tab state; a new tab starts at its given URL, titled "New tab", with progress 100 and
 * last used now.
 */
package app.bridge;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

public final class Tab {
    public volatile int adsBlocked;
    public long lastUsedTime;
    public int progress;
    public String title;
    public WebView webView;

    /**
     * This is volatile because DownloadBridge reads it from the JavaScript bridge thread.
     */
    public volatile String currentUrl;
    public String url;

    public Tab(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
        this.currentUrl = url;
        this.title = "New tab";
        this.progress = 100;
        this.lastUsedTime = System.currentTimeMillis();
    }
}
