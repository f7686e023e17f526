/*
 * Stand-in for the Android support library's PermissionChecker: support-compat is served only as
 * an AAR, which Maven puts on no compile class path. Only the member the library calls; it hands
 * on to the Context's own permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike the support library's checker, this makes no app-op check, so
        // PERMISSION_DENIED_APP_OP never comes back.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
