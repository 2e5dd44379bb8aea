/*
 * Builds a User-Agent string once, at class load, of the form "dloader/<release> (Linux; U;
 * Android <release>; <model> Build/<id>)". Each piece whose Build field is empty is dropped. The
 * model is added only on release builds, where CODENAME is "REL", and is URL-encoded so spaces and
 * symbols stay header-safe.
 */
package app.download;

import android.os.Build;
import android.text.TextUtils;

import java.net.URLEncoder;

public final class UserAgentBuilder {

    public static final String userAgent;

    static {
        final StringBuilder result = new StringBuilder();
        final boolean validRelease = !TextUtils.isEmpty(Build.VERSION.RELEASE);
        final boolean validId = !TextUtils.isEmpty(Build.ID);
        final boolean validModel = "REL".equals(Build.VERSION.CODENAME) && !TextUtils.isEmpty(Build.MODEL);
        result.append("dloader");
        if (validRelease) {
            result.append("/");
            result.append(Build.VERSION.RELEASE);
        }
        result.append(" (");
        result.append("Linux; ");
        result.append("U; ");

        result.append("Android");
        if (validRelease) {
            result.append(" ");
            result.append(Build.VERSION.RELEASE);
        }
        // Add the model for the release build.
        if (validModel || validId) {
            // The semicolon appears only when a model or build id follows, so with neither the
            // string ends "Android <release>)".
            result.append(";");
            if (validModel) {
                try {
                    result.append(" ");
                    result.append(URLEncoder.encode(Build.MODEL, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (validId) {
                result.append(" Build/");
                result.append(Build.ID);
            }
        }
        result.append(")");
        userAgent = result.toString();
    }

}
