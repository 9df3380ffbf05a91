/*
 * Wires up the find-in-page dialog once it is shown: typing searches the page as the text changes,
 * and the positive button gets its own WebView action.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

public final class FindInPageDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public final EditText input;

    public final WebView web;

    public FindInPageDialogListener(AlertDialog alertDialog, EditText editText, WebView webView) {
        this.dialog = alertDialog;
        this.input = editText;
        this.web = webView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The positive button exists only after the dialog is shown, and setting its listener
        // directly keeps a press from closing the dialog automatically.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ToolbarClickListener(web, 3));
        // Every edit reruns the search with the whole field text.
        input.addTextChangedListener(new FindTextWatcher(web));
    }
}
