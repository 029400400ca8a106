package androidx.core.app;

import android.app.Activity;

/** Replacement for androidx core's ActivityCompat (not served here), on the platform's own call. */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
