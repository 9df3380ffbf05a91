/*
 * Runs one menu action, chosen by an integer fixed at construction, through the WebBridge's
 * activity. Several codes only refresh the toolbar; one wipes browsing data, one opens the
 * default-apps settings screen, and any code not listed opens downloads.
 */
package app.bridge;

import android.content.SharedPreferences;

import com.cylatec.browser.MainActivity;

public final class MenuActionRunnable implements Runnable {
    /**
     * Codes 0, 1, 3, 4 and 5 refresh the toolbar, 2 clears data, 6 opens default-apps settings,
     * and anything else opens downloads.
     */
    public final int action;

    public final WebBridge bridge;

    public MenuActionRunnable(WebBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                bridge.activity.updateToolbar();
                break;
            }
            case 1: {
                bridge.activity.updateToolbar();
                break;
            }
            case 2: {
                // clear cookies, web storage, tab caches and the saved history
                MainActivity mainActivity = bridge.activity;
                // A null callback means the outcome of removing cookies is not reported.
                android.webkit.CookieManager.getInstance().removeAllCookies(null);
                // This deletes web storage for all origins, which affects every tab and not just
                // this bridge's tab.
                android.webkit.WebStorage.getInstance().deleteAllData();
                for (Tab t : mainActivity.tabs) {
                    // Only tabs with a live WebView are cleared; tabs whose WebView was destroyed
                    // and set to null are skipped.
                    if (t.webView != null) t.webView.clearCache(true);
                }
                org.json.JSONArray arr = new org.json.JSONArray();
                SharedPreferences sp = BrowserUtils.getPrefs(mainActivity);
                // History is overwritten with an empty JSON array, "[]", rather than removed, so
                // the key keeps holding valid JSON; apply saves asynchronously.
                sp.edit().putString("history", arr.toString()).apply();
                android.widget.Toast.makeText(mainActivity, "Browsing data cleared", android.widget.Toast.LENGTH_SHORT).show();
                break;
            }
            case 3: {
                bridge.activity.updateToolbar();
                break;
            }
            case 4: {
                bridge.activity.updateToolbar();
                break;
            }
            case 5: {
                bridge.activity.updateToolbar();
                break;
            }
            case 6: {
                MainActivity mainActivity = bridge.activity;
                try {
                    // If no activity handles the default-apps screen, the thrown exception falls
                    // back to the general settings screen.
                    mainActivity.startActivity(new android.content.Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS"));
                } catch (Exception e) {
                    mainActivity.startActivity(new android.content.Intent("android.settings.SETTINGS"));
                }
                break;
            }
            default: {
                // This is reached for every action value other than 0 through 6, including
                // negative ones.
                bridge.activity.openDownloads();
                break;
            }
        }
    }
}
