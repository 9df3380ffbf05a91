/*
 * Carries one deferred result back through the activity's handler: a toast for a finished or
 * failed save, or a page load on behalf of a WebBridge. The kind chosen at construction decides
 * how the two Object fields are cast.
 */
package app.bridge;

import android.widget.Toast;

import com.cylatec.browser.MainActivity;

public final class DownloadResultRunnable implements Runnable {
    // 0: file saved, 1: save failed, otherwise: load a URL in the bridge's tab
    public final int kind;

    /**
     * This holds a MainActivity for kinds 0 and 1 but a WebBridge otherwise, which is why it is
     * typed Object.
     */
    public final Object owner;

    /**
     * Holds the saved file name, the Exception, or the URL to load, depending on kind.
     */
    public final Object payload;

    public DownloadResultRunnable(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Toast.makeText((MainActivity) this.owner, "Saved to Downloads: " + this.payload, Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                Exception e = (Exception) this.payload;
                // A null exception message shows as "null" in the toast.
                Toast.makeText((MainActivity) this.owner, "Could not save: " + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                WebBridge bridge = (WebBridge) this.owner;
                // String.valueOf turns a null payload into "null" rather than throwing.
                String url = String.valueOf(this.payload);
                bridge.activity.loadUrlInTab(bridge.tab, bridge.activity.toNavigableUrl(url));
                return;
            }
        }
    }
}
