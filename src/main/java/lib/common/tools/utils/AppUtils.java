/*
 * Static helpers for network state, the app's icon and label, and dp-to-pixel conversion. All take
 * a context except the network check, which reaches the running Application by reflection on
 * ActivityThread.
 */
package lib.common.tools.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Application helpers: network state, the app's icon and name, and unit conversion.
 */
public class AppUtils {

    /**
     * Uses the running application, so it needs no context argument.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is still connecting also counts as not connected.
        return info != null && info.isConnected();
    }

    public static Drawable getAppIcon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return context.getApplicationInfo().loadIcon(packageManager);
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = context.getApplicationInfo();
        return packageManager.getApplicationLabel(info).toString();
    }

    /**
     * Rounds to the nearest pixel, e.g. 300 dp is 900 px at density 3.
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 10.5 dp at density 1.5 is 15.75, plus 0.5 is 16.25, which gives 16.
        return (int) (dp * density + 0.5f);
    }

    private static Application application() {
        try {
            // currentApplication is a hidden platform method reached by reflection. Any reflective
            // failure becomes IllegalStateException.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
