package app.bridge;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.cylatec.browser.MainActivity;

import java.util.Arrays;
import java.util.List;

// Handles the main overflow menu; item ids are the positions set up in ToolbarClickListener.
public final class MainMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public final WebView webView;
    public final Tab tab;
    public final boolean desktopSite;
    public final View anchor;

    public MainMenuListener(MainActivity activity, WebView webView, Tab tab, boolean desktopSite,
                     View anchor) {
        this.activity = activity;
        this.webView = webView;
        this.tab = tab;
        this.desktopSite = desktopSite;
        this.anchor = anchor;
    }

    /**
     * The captured web view may be null, so the navigation items check it before use. Every branch
     * returns true to consume the click.
     */
    @Override public final boolean onMenuItemClick(MenuItem it) {
                    MainActivity a = activity;
                    WebView web = webView;
                    Tab t = tab;
                    boolean wantDesktop = desktopSite;
                    View anch = anchor;
                    switch (it.getItemId()) {
                        case 0: a.openNewTab("file:///android_asset/pages/newtab.html"); return true;
                        case 1: if (web != null) web.goForward(); return true;
                        case 2: if (web != null) web.reload(); return true;
                        // Rebuilds the list without entries whose url matches, and adds the page
                        // at the front if none matched. With stored [A, B] and current page C the
                        // result is [C, A, B]; on page A it becomes [B].
                        case 3: { // bookmark toggle
                            try {
                                String url = t.currentUrl; String ttl = t.title;
                                org.json.JSONArray bms = BrowserUtils.getJsonArrayPref(a, "bookmarks");
                                org.json.JSONArray kept = new org.json.JSONArray(); boolean found = false;
                                for (int i = 0; i < bms.length(); i++) {
                                    org.json.JSONObject o = bms.getJSONObject(i);
                                    if (o.optString("url").equals(url)) found = true; else kept.put(o);
                                }
                                if (!found) {
                                    org.json.JSONArray merged = new org.json.JSONArray()
                                        .put(new org.json.JSONObject().put("url", url).put("title", ttl)
                                            .put("t", System.currentTimeMillis()));
                                    for (int i = 0; i < kept.length(); i++) merged.put(kept.get(i));
                                    kept = merged;
                                }
                                // The whole array is written back, so bookmarks sharing the url
                                // are all removed together.
                                BrowserUtils.putJsonArrayPref(a, "bookmarks", kept);
                                android.widget.Toast.makeText(a, found ? "Bookmark removed" : "Bookmarked", android.widget.Toast.LENGTH_SHORT).show();
                                return true;
                            } catch (org.json.JSONException e) {
                                throw sneakyThrow(e);
                            }
                        }
                        case 4: a.loadUrlInTab(t, "glx://bookmarks/"); return true;
                        case 5: a.loadUrlInTab(t, "glx://history/"); return true;
                        case 6: a.openDownloads(); return true;
                        case 7: {
                            // The stored language code goes into the request as is, while the page
                            // url is form-encoded as the u parameter.
                            String sl = BrowserUtils.getPrefs(a).getString("translateTo", "en");
                            a.loadUrlInTab(t, "https://translate.google.com/translate?sl=auto&tl=" + sl + "&hl=en&u=" + BrowserUtils.urlEncode(t.currentUrl)); return true;
                        }
                        case 8: {
                            // Uses the activity's current tab at click time, not the captured one,
                            // and returns quietly if that tab or its web view is missing.
                            Tab ct = a.currentTab; if (ct == null) return true; WebView cw = ct.webView; if (cw == null) return true;
                            android.widget.EditText et = new android.widget.EditText(a);
                            et.setHint("Find on page"); et.setSingleLine(true);
                            // Next gets no click handler here; FindInPageDialogListener receives the
                            // dialog, field and web view once the dialog is shown. Close clears
                            // the highlighted matches.
                            android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(a).setView(et)
                                .setPositiveButton("Next", null)
                                .setNegativeButton("Close", (d, w2) -> cw.clearMatches()).create();
                            dlg.setOnShowListener(new FindInPageDialogListener(dlg, et, cw));
                            dlg.show();
                            return true;
                        }
                        case 9: a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, t.currentUrl), "Share page")); return true;
                        case 10: { // desktop vs mobile toggle
                            // Writes the opposite of the value shown when the menu was built and
                            // applies it to every open tab's settings. It then reloads only the
                            // captured web view.
                            BrowserUtils.getPrefs(a).edit().putBoolean("desktopSite", !wantDesktop).apply();
                            for (Tab t2 : a.tabs) { WebView wv = t2.webView; if (wv != null) { WebSettings s = wv.getSettings(); if (s != null) a.applyDesktopUserAgent(s, !wantDesktop); } }
                            if (web != null) web.reload(); return true;
                        }
                        case 11: a.loadUrlInTab(t, "glx://noads/"); return true;
                        case 12: a.loadUrlInTab(t, "glx://settings/"); return true;
                        case 13: a.loadUrlInTab(t, "glx://about/"); return true;
                        case 14: a.loadUrlInTab(t, "https://glx.local/pdf/"); return true; // GLX PDF (open or edit a PDF)
                        case 15: { // video: floating, speed, loop
                            Tab ct = a.currentTab; if (ct == null) return true; WebView cw = ct.webView; if (cw == null) return true;
                            PopupMenu vm = new PopupMenu(a, anch);
                            final List<Double> speedOpts = Arrays.asList(new Double[]{0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 3.0});
                            vm.getMenu().add(0, 100, 0, "Floating video (picture-in-picture)");
                            // Speed items use ids 0 to 6, each the index into the speedOpts list
                            // given to PlaybackSpeedMenuListener. The order values put
                            // picture-in-picture (order 0) first and loop (order 20) last.
                            for (int si = 0; si < speedOpts.size(); si++) vm.getMenu().add(0, si, si + 1, "Speed " + speedOpts.get(si) + "x" + (speedOpts.get(si) == 1.0 ? " (normal)" : ""));
                            vm.getMenu().add(0, 200, 20, "Loop on / off");
                            vm.setOnMenuItemClickListener(new PlaybackSpeedMenuListener(a, speedOpts, cw));
                            vm.show();
                            return true;
                        }
                    }
                    // Ids outside 0 to 15 are still consumed.
                    return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
