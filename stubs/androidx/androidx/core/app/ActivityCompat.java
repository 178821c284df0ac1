/* Stand-in for androidx.core (no registry here serves it): only the member this app calls. */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    private ActivityCompat() {}

    /** The context's own permission state for this process: granted or denied. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
