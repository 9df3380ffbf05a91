/*
 * Receives the result of a script run in the page and, when it is true, hands the URL to an
 * external browser app instead of the WebView. It then shows a notice and steps the WebView back.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.cylatec.browser.MainActivity;

public final class ChromeSignInCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public final String url;

    public final WebView view;

    public ChromeSignInCallback(MainActivity mainActivity, String url, WebView webView) {
        this.activity = mainActivity;
        this.url = url;
        this.view = webView;
    }

    @Override
    public final void onReceiveValue(String result) {
        // evaluateJavascript delivers JSON text, so only a script returning boolean true matches;
        // "false", "null" or a quoted string do nothing.
        if ("true".equals(result)) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                intent.addCategory("android.intent.category.BROWSABLE");
                // The intent is limited to one package; if that app is missing, the start throws
                // and the unrestricted VIEW intent below is tried, with a second failure ignored.
                intent.setPackage("com.android.chrome");
                activity.startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    activity.startActivity(intent2);
                } catch (Exception e2) {
                }
            }
            // The notice and goBack run even if neither intent started.
            Toast.makeText(activity, "Google sign-in opens in Chrome", Toast.LENGTH_LONG).show();
            view.goBack();
        }
    }
}
