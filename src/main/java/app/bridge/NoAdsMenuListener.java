/*
 * Acts on a click in the No Ads popup using the host, pause state and on/off value captured when
 * the menu was built, rather than reading them again.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.cylatec.browser.MainActivity;

// Handles the items of the No Ads popup menu.
public final class NoAdsMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public final String host;
    public final boolean wasPaused;
    public final Tab tab;
    public final SharedPreferences prefs;
    public final boolean noAdsOn;

    public NoAdsMenuListener(MainActivity activity, String host, boolean wasPaused,
                      Tab tab, SharedPreferences prefs, boolean noAdsOn) {
        this.activity = activity;
        this.host = host;
        this.wasPaused = wasPaused;
        this.tab = tab;
        this.prefs = prefs;
        this.noAdsOn = noAdsOn;
    }

    @Override public final boolean onMenuItemClick(MenuItem it) {
        switch (it.getItemId()) {
            // Flips the captured pause state, which adds the host to or removes it from the paused
            // set, then reloads the page.
            case 2: BrowserUtils.setSitePaused(activity, host, !wasPaused);
                if (tab.webView != null) tab.webView.reload(); break;
            case 3: prefs.edit().putBoolean("noAdsOn", !noAdsOn).apply(); break;
            case 4: activity.loadUrlInTab(tab, "glx://noads/"); break;
        }
        // Every click, including ids with no case, refreshes the toolbar and is reported as
        // handled.
        activity.updateToolbar(); return true;
    }
}
