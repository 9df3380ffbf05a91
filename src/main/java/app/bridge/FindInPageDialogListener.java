/*
 * Wires up the find-in-page dialog once it is shown: typing searches the page as the text changes,
 * and the positive button gets its own WebView action.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.cylatec.browser.MainActivity;

import kotlin.jvm.internal.Intrinsics;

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
        int i = MainActivity.COLOR_BACKGROUND;
        EditText editText = this.input;
        Intrinsics.checkNotNullParameter(editText, "$input");
        WebView webView = this.web;
        Intrinsics.checkNotNullParameter(webView, "$web");
        // The positive button (-1) exists only after the dialog is shown, and setting its listener
        // directly keeps a press from closing the dialog automatically.
        this.dialog.getButton(-1).setOnClickListener(new ToolbarClickListener(webView, 3));
        // Every edit reruns the search with the whole field text.
        editText.addTextChangedListener(new FindTextWatcher(webView));
    }
}
