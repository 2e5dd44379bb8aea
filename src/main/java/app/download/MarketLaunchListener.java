/*
 * Click handler that dismisses a dialog and then either opens the store app's splash activity,
 * when that package is installed, or hands the given URL to whatever handles ACTION_VIEW.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

public final class MarketLaunchListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final Context context;
    public final String url;

    public MarketLaunchListener(AlertDialog dialog, Context context, String url) {
        this.dialog = dialog;
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means the dialog is gone whichever branch runs, even if starting the
        // activity throws.
        dialog.dismiss();
        // 尝试检测市场是否安装并打开
        PackageManager packageManager = context.getPackageManager();
        boolean isInstalled = false;
        try {
            // Installation is tested by lookup alone: a NameNotFoundException means absent, and
            // any returned info means present.
            packageManager.getPackageInfo("com.store.market", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        if (isInstalled) {
            // 直接调用 marketIntent
            Intent marketIntent = new Intent();
            marketIntent.setClassName("com.store.market","com.store.market.ui.activity.SplashActivity");
            context.startActivity(marketIntent);
        }else{
            // 打开ACTION_VIEW
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);
        }
    }
}
