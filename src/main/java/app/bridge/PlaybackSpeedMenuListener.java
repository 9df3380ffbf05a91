/*
 * Handles the video popup menu: one item requests picture-in-picture, one flips looping, and the
 * rest set the playback rate from a list. Rate and loop changes are sent as a script that runs
 * against a video element in the page.
 */
package app.bridge;

import android.os.Build;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.cylatec.browser.MainActivity;

import java.util.List;

public final class PlaybackSpeedMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public final List<Double> speeds;

    public final WebView web;

    public PlaybackSpeedMenuListener(MainActivity mainActivity, List<Double> list, WebView webView) {
        this.activity = mainActivity;
        this.speeds = list;
        this.web = webView;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        String script;
        int itemId = menuItem.getItemId();
        // 100: picture-in-picture, 200: toggle looping, otherwise the item id indexes the speed list
        if (itemId == 100) {
            // Picture-in-picture needs API 26; any failure is swallowed, and no script runs for
            // this item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    PipHelper.enterPip(activity, PipHelper.createParamsBuilder().build());
                } catch (Exception e) {
                }
            }
            script = null;
        } else if (itemId != 200) {
            // The item id must be a valid index into speeds; for example, with speeds [0.5, 1,
            // 1.5, 2], id 2 builds "v.playbackRate = 1.5".
            script = "v.playbackRate = " + speeds.get(itemId);
        } else {
            script = "v.loop = !v.loop";
        }
        if (script != null) {
            // The script targets the first playing video, or else the first video on the page, and
            // does nothing if there is none; its result is discarded.
            web.evaluateJavascript("(function(){var vs=[].slice.call(document.querySelectorAll('video'));var v=vs.filter(function(x){return !x.paused})[0]||vs[0];if(v){" + script + "}})()", null);
        }
        return true;
    }
}
