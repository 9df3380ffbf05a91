/*
 * Hooks long-press handling onto the tab list of a shown dialog, passing the dialog and activity
 * on to TabLongClickListener, which closes the pressed tab.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cylatec.browser.MainActivity;

public final class TabListShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public final MainActivity activity;

    public TabListShowListener(AlertDialog dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // This runs in onShow, so the handler is installed every time the dialog appears with its
        // list built.
        dialog.getListView().setOnItemLongClickListener(new TabLongClickListener(dialog, activity));
    }
}
