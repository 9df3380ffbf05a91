/*
 * Static wrappers that build picture-in-picture parameters and put the given activity into
 * picture-in-picture mode. PictureInPictureParams exists only from API 26, so callers must be
 * running on API 26 or higher.
 */
package app.bridge;

import android.app.PictureInPictureParams;

import com.cylatec.browser.MainActivity;

/** Picture-in-picture helpers. */
public abstract class PipHelper {
    /** Returns a new [PictureInPictureParams] builder. */
    public static PictureInPictureParams.Builder createParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /** Enters picture-in-picture with [params]; the result is not used. */
    public static void enterPip(MainActivity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}
