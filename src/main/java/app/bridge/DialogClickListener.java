/*
 * Handles a dialog click according to the mode fixed at construction. owner is cast to a
 * MainActivity for mode 0 and to a WebView for any other mode.
 */
package app.bridge;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.cylatec.browser.MainActivity;

// Dialog click handler: mode 0 picks an entry of the tab list (the last entry
// opens a new tab), any other mode clears the find-on-page matches.
public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final KeyEvent.Callback owner;

  public DialogClickListener(KeyEvent.Callback owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface d, int w) {
    switch (mode) {
      case 0:
                    MainActivity a = (MainActivity) owner;
                    // The list has one entry after the tabs. With 3 tabs, index 3 opens a new tab
                    // and indexes 0 to 2 switch to that tab.
                    if (w == a.tabs.size()) {
                        a.openNewTab("file:///android_asset/pages/newtab.html");
                    } else {
                        a.switchToTab(a.tabs.get(w));
                    }

        return;
      default:
                    WebView web = (WebView) owner;
                    web.clearMatches();

        return;
    }
  }
}
