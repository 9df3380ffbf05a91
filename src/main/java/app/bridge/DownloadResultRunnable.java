/*
 * Carries one deferred result back through the activity's handler: a toast for a finished or
 * failed save, or a page load on behalf of a WebBridge. The kind chosen at construction decides
 * how the two Object fields are cast.
 */
package app.bridge;

import android.widget.Toast;

import com.cylatec.browser.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadResultRunnable implements Runnable {
    // 0: file saved, 1: save failed, otherwise: load a URL in the bridge's tab
    public final int kind;

    /**
     * This holds a MainActivity for kinds 0 and 1 but a WebBridge otherwise, which is why it is
     * typed Object.
     */
    public final Object activity;

    /**
     * Holds the saved file name, the Exception, or the URL to load, depending on kind.
     */
    public final Object payload;

    public DownloadResultRunnable(Object obj, Object obj2, int i) {
        this.kind = i;
        this.activity = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                String safe = (String) this.payload;
                Intrinsics.checkNotNullParameter(safe, "$safe");
                Toast.makeText(mainActivity, "Saved to Downloads: " + safe, 1).show();
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Exception e = (Exception) this.payload;
                Intrinsics.checkNotNullParameter(e, "$e");
                // A null exception message shows as "null" in the toast.
                Toast.makeText(mainActivity, "Could not save: " + e.getMessage(), 1).show();
                return;
            }
            default: {
                WebBridge bridge = (WebBridge) this.activity;
                Intrinsics.checkNotNullParameter(bridge, "this$0");
                // String.valueOf turns a null payload into "null" rather than throwing.
                String url = String.valueOf(this.payload);
                MainActivity mainActivity = bridge.activity;
                String navigableUrl = mainActivity.toNavigableUrl(url);
                mainActivity.loadUrlInTab(bridge.tab, navigableUrl);
                return;
            }
        }
    }
}
