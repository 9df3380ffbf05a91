/*
 * Answers a page's location request from a dialog button. Each button gets its own instance, with
 * the grant or deny choice fixed at construction rather than read from the clicked index.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

public final class GeolocationPromptListener implements DialogInterface.OnClickListener {
    // 0 grants the location request, anything else denies it
    public final int which;

    public final GeolocationPermissions.Callback callback;

    public final String origin;

    public GeolocationPromptListener(GeolocationPermissions.Callback callback, String origin, int which) {
        this.which = which;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch (this.which) {
            case 0: {
                // The third argument, false, means the answer is not retained, so the origin is
                // asked again next time.
                callback.invoke(origin, true, false);
                break;
            }
            default: {
                // Any value of which other than 0 denies, also without retaining the answer.
                callback.invoke(origin, false, false);
                break;
            }
        }
    }
}
