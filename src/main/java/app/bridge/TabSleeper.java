/*
 * Frees resources by destroying the WebView of background tabs left idle longer than a minutes
 * value from preferences. It then reposts itself so the check repeats every minute.
 */
package app.bridge;

import android.content.SharedPreferences;

import com.cylatec.browser.MainActivity;

public final class TabSleeper implements Runnable {
    public final MainActivity activity;

    public TabSleeper(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity ctx = this.activity;
        SharedPreferences sp = BrowserUtils.getPrefs(ctx);
        // The default is 10; zero or less turns sleeping off, but the task still reschedules.
        int mins = sp.getInt("sleepTabsMinutes", 10);
        if (mins > 0) {
            // background tabs unused since this time get their WebView destroyed
            long threshold = System.currentTimeMillis() - ((long) mins) * 60000;
            for (Tab tab : ctx.tabs) {
                if (tab != ctx.currentTab && tab.webView != null) {
                    if (tab.lastUsedTime < threshold) {
                        // The live address is copied into url before the WebView is destroyed,
                        // falling back to the stored url if the WebView reports none.
                        String url = tab.webView.getUrl();
                        if (url != null) {
                            tab.url = url;
                        }
                        tab.webView.destroy();
                        // A null webView also makes later passes skip this tab.
                        tab.webView = null;
                    }
                }
            }
        }
        ctx.handler.postDelayed(this, 60000);
    }
}
