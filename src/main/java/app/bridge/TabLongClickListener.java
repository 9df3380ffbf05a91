/*
 * Closes the tab whose row was long-pressed in the tabs dialog, then reopens the dialog so its
 * rows match the shortened tab list.
 */
package app.bridge;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.cylatec.browser.MainActivity;

public final class TabLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public final AlertDialog dialog;

    public TabLongClickListener(AlertDialog dialog, MainActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions must line up with the order of activity.tabs; a position past the end of
        // that list is ignored but the long-press is still consumed.
        if (position < activity.tabs.size()) {
            Tab tab = activity.tabs.get(position);
            activity.closeTab(tab);
            this.dialog.dismiss();
            activity.showTabsDialog();
        }
        // Returning true stops a normal click from also firing on the same row.
        return true;
    }
}
