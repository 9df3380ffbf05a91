/*
 * Reruns an asynchronous find over the whole WebView page with the full field text after every
 * edit; the before-change and on-change hooks do nothing.
 */
package app.bridge;

import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;

public final class FindTextWatcher implements TextWatcher {
    public final WebView webView;

    public FindTextWatcher(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        this.webView.findAllAsync(String.valueOf(editable));
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }

}
