/*
 * Dispatches toolbar clicks by the action code fixed at construction, casting owner to the type
 * that action needs. The main-menu and No Ads actions read the activity's current tab and
 * preferences when clicked. They build a PopupMenu whose item ids match what MainMenuListener or
 * NoAdsMenuListener switch on. They then hand those listeners a snapshot of the state used to
 * label the items.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.cylatec.browser.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

// Click listener for the toolbar buttons: 0 tabs, 1 main menu, 2 No Ads menu;
// any other action is the "Next" button of find on page (owner is the WebView).
public final class ToolbarClickListener implements View.OnClickListener {
  public final int action;
  public final KeyEvent.Callback owner;

  /**
   * owner must be a MainActivity for actions 0 to 2 and a WebView for any other action, or onClick
   * throws ClassCastException.
   */
  public ToolbarClickListener(KeyEvent.Callback owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0: {
        MainActivity a = (MainActivity) owner;
        a.showTabsDialog();
        return;
      }
      case 1: {
        MainActivity a = (MainActivity) owner;
        Tab tab = a.currentTab;
        // Without a current tab the click does nothing.
        if (tab != null) {
          WebView web = tab.webView;
          // The prefix test also matches https. Pages without it get the bookmark, translate and
          // share items disabled below.
          boolean isWebPage = tab.currentUrl.startsWith("http");
          // Maps the stored language code to a display name. A code with no entry falls back to
          // English.
          String language = MainActivity.LANGUAGES.get(
              BrowserUtils.getPrefs(a).getString("translateTo", "en"));
          if (language == null) {
            language = "English";
          }
          boolean desktopSite = BrowserUtils.getPrefs(a).getBoolean("desktopSite", false);
          PopupMenu menu = new PopupMenu(a, v);
          String bookmarkLabel = "Bookmark this page";
          if (isWebPage) {
            // The label becomes Remove bookmark if any stored bookmark's url equals the current
            // url exactly.
            JSONArray bookmarks = BrowserUtils.getJsonArrayPref(a, "bookmarks");
            try {
              for (int i = 0; i < bookmarks.length(); i++) {
                if (bookmarks.getJSONObject(i).optString("url").equals(tab.currentUrl)) {
                  bookmarkLabel = "Remove bookmark";
                  break;
                }
              }
            } catch (JSONException e) {
              throw sneakyThrow(e);
            }
          }
          // Item ids are the list positions; MainMenuListener switches on them.
          List<String> items = Arrays.asList("New tab", "Forward", "Reload", bookmarkLabel, "Bookmarks",
              "History", "Downloads", "Translate page to " + language, "Find on page",
              "Share page", desktopSite ? "Mobile site" : "Desktop site",
              LicenseClient.isLicenseValid(a.license) ? "No Ads: active" : "No Ads (P50 / month)",
              "Settings", "About GLX Browser", "GLX PDF (open or edit a PDF)",
              "Video: floating, speed, loop");
          // Each item's id and order equal its list position, so reordering the list changes which
          // action MainMenuListener runs.
          for (int i = 0; i < items.size(); i++) {
            menu.getMenu().add(0, i, i, items.get(i));
          }
          // Forward needs history to go forward to, and items 3, 7 and 9 need a web page.
          menu.getMenu().findItem(1).setEnabled(web != null && web.canGoForward());
          menu.getMenu().findItem(3).setEnabled(isWebPage);
          menu.getMenu().findItem(7).setEnabled(isWebPage);
          menu.getMenu().findItem(9).setEnabled(isWebPage);
          menu.setOnMenuItemClickListener(new MainMenuListener(a, web, tab, desktopSite, v));
          menu.show();
        }
        return;
      }
      case 2: {
        MainActivity a = (MainActivity) owner;
        Tab tab = a.currentTab;
        if (tab != null) {
          // Without an active subscription, the button opens the No Ads page instead of the menu.
          if (!LicenseClient.isLicenseValid(a.license)) {
            a.loadUrlInTab(tab, "glx://noads/");
          } else {
            String host = BrowserUtils.getHostWithoutWww(tab.currentUrl);
            SharedPreferences prefs = BrowserUtils.getPrefs(a);
            boolean noAdsOn = prefs.getBoolean("noAdsOn", true);
            boolean paused = false;
            // An empty host is never treated as paused.
            if (host.length() > 0) {
              Set<String> stored = BrowserUtils.getPrefs(a).getStringSet("pausedSites",
                  Collections.<String>emptySet());
              paused = new LinkedHashSet<>(stored).contains(host);
            }
            PopupMenu menu = new PopupMenu(a, v);
            menu.getMenu().add(0, 0, 0, tab.adsBlocked + " ads blocked on this page").setEnabled(false);
            menu.getMenu().add(0, 1, 1, a.adblock.blockedCount.get() + " blocked in total")
                .setEnabled(false);
            // The per-site item only appears for http(s) pages with a host, because the paused set
            // is keyed by host.
            if (host.length() > 0 && tab.currentUrl.startsWith("http")) {
              menu.getMenu().add(0, 2, 2,
                  paused ? "Block ads on " + host + " again" : "Allow ads on " + host);
            }
            menu.getMenu().add(0, 3, 3, noAdsOn ? "Turn No Ads off" : "Turn No Ads on");
            menu.getMenu().add(0, 4, 4, "No Ads subscription");
            menu.setOnMenuItemClickListener(new NoAdsMenuListener(a, host, paused, tab, prefs, noAdsOn));
            menu.show();
          }
        }
        return;
      }
      default: {
        WebView web = (WebView) owner;
        web.findNext(true);
        return;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
