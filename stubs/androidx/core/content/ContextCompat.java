package androidx.core.content;

import android.content.Context;
import android.os.Process;

/** Replacement for androidx core's ContextCompat (not served here), on the platform's own call. */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
