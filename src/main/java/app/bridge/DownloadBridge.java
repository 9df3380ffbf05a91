/*
 * Lets a page in a tab write a base64 file into Downloads. Each call is gated on the tab's current
 * address, the name is made filesystem-safe, and the bytes go either to a plain file or through
 * MediaStore depending on API level. Success or failure is reported by posting a
 * DownloadResultRunnable to the activity's handler, since WebView calls JavascriptInterface
 * methods off the main thread.
 */
package app.bridge;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.cylatec.browser.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Native save-to-Downloads for in-page downloads.
 * Allow-listed to the local glx.local pages only.
 */
public final class DownloadBridge {
    public final MainActivity activity;
    /**
     * Only its currentUrl is read, on each save call, so the check follows whatever page the tab
     * currently shows.
     */
    public final Tab tab;

    public DownloadBridge(Tab tab, MainActivity activity) {
        Intrinsics.checkNotNullParameter(tab, "tab");
        this.activity = activity;
        this.tab = tab;
    }

    /**
     * Save a base64-encoded file to the device Downloads folder.
     *
     * @param name suggested display name
     * @param mime MIME type of the file
     * @param b64  base64-encoded file contents
     */
    @JavascriptInterface
    public final void save(String name, String mime, String b64) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mime, "mime");
        Intrinsics.checkNotNullParameter(b64, "b64");
        // allow-list the local pages — never let a remote page save to the device
        if (!this.tab.currentUrl.startsWith("https://glx.local/")) {
            return;
        }
        try {
            // Malformed base64 throws here, and the catch below reports it.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            // Reserved filename characters become underscores; for example, "a/b:c.txt" becomes
            // "a_b_c.txt".
            String safe = Pattern.compile("[\\\\/:*?\"<>|]").matcher(name).replaceAll("_");
            if (StringsKt.isBlank(safe)) {
                safe = "GLX-file";
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 9 and below: write straight to the public Downloads folder
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File target = new File(dir, safe);
                // This writes straight to the path, which on these versions depends on external
                // storage write access.
                BrowserUtils.writeBytes(target, data);
            } else {
                // Android 10+: scoped Downloads collection (no storage permission needed)
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                Uri insert = this.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // If MediaStore refuses to create the row, save returns without any toast.
                if (insert == null) {
                    return;
                }
                OutputStream openOutputStream = this.activity.getContentResolver().openOutputStream(insert);
                if (openOutputStream != null) {
                    try {
                        openOutputStream.write(data);
                    } catch (Throwable th) {
                        // The stream is closed on both paths; a failure is rethrown to the outer
                        // catch, which toasts the error.
                        BrowserUtils.closeFinally(openOutputStream, th);
                        throw th;
                    }
                    BrowserUtils.closeFinally(openOutputStream, null);
                }
            }
            this.activity.handler.post(new DownloadResultRunnable(this.activity, safe, 0));
        } catch (Exception e) {
            this.activity.handler.post(new DownloadResultRunnable(this.activity, e, 1));
        }
    }
}
