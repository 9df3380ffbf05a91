/*
 * Submits the address bar: on the go action or Enter, the activity turns the trimmed text into a
 * URL and loads it in the current tab, then hides the keyboard.
 */
package app.bridge;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cylatec.browser.MainActivity;

import kotlin.text.StringsKt;

public final class UrlEditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public final EditText input;

    public UrlEditorActionListener(EditText editText, MainActivity mainActivity) {
        this.input = editText;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_GO && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            // Other actions return false, so the editor keeps its default handling.
            return false;
        }
        String text = StringsKt.trim(input.getText().toString()).toString();
        // Blank input is consumed but changes nothing, and the keyboard stays open.
        if (text.length() > 0) {
            Tab tab = activity.currentTab;
            // With no current tab nothing loads, though the keyboard is still hidden.
            if (tab != null) {
                activity.loadUrlInTab(tab, activity.toNavigableUrl(text));
            }
            activity.hideKeyboardAndFocusPage();
        }
        return true;
    }
}
