/*
 * Reads a game id and a target activity class name from a JSON asset, then either opens that
 * activity at once or shows a download screen built from asset layouts. When a config file already
 * holds "true", the download screen is skipped. Otherwise, after the write-storage permission is
 * granted and the network is up, DownloadInfoTask runs on its own thread, and onSaved receives a
 * size and URL and starts a DownloadWorker with a ZipDownloadThread. Progress, completion and
 * errors return through the DownloadCallback methods; onComplete writes "true" and opens the game
 * after a delay, and onError writes "false". A connectivity receiver feeds onCode, which keeps
 * wifiConnected up to date for onSaved's mobile-data warning.
 */
package com.mitanor.downloadzipsdk;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.listener.CodeListener;
import app.listener.DownloadCallback;
import app.download.AssetLayoutLoader;
import app.download.DownloadWorker;
import app.download.MarketLaunchListener;
import app.download.StorageUtils;
import app.download.ZipDownloadThread;
import app.fetch.DownloadInfoTask;

import com.mitanor.downloadzipsdk.recevice.NetBroadcastReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lib.common.tools.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Setup screen that reads mitanor.json from assets, downloads the resource zip once, records success
 * in a config file and then opens the configured game activity.
 */
public class MainActivity extends Activity implements DownloadCallback, CodeListener {
    /**
     * Requested together under request code 1; onRequestPermissionsResult walks the results in
     * this order.
     */
    public static String[] permissions = new String[]{
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE};

    /**
     * Stays 0 when the JSON lacks "game_id" or fails to parse, and onCreate treats 0 as invalid
     * data.
     */
    public int gameId;
    /**
     * Fully qualified class name passed to Class.forName; null or empty stops setup in onCreate.
     */
    public String activityName;
    public ImageView homeBg;
    public ImageView appIcon;
    public TextView appName;
    public TextView appSummary;
    public TextView downloadTitle;
    public ProgressBar progressBar;
    public TextView progressNum;

    /**
     * Holds the most recent worker from onSaved so that onComplete, onError and onDestroy can
     * release it.
     */
    public DownloadWorker downloader;
    public NetBroadcastReceiver netReceiver;
    /**
     * Starts false and becomes true only when onCode receives 1, so onSaved shows the mobile-data
     * warning unless wifi was reported first.
     */
    public boolean wifiConnected;

    @Override
    public void onDownloadStart() {
        downloadTitle.setText("开始下载资源");
    }

    /**
     * Touches a view, so it must run on the UI thread and only after onCreate has found
     * downloadTitle in the inflated layout.
     */
    static void setStatusText(MainActivity activity, String msg) {
        activity.downloadTitle.setText(msg);
    }

    /**
     * Milliseconds of the last Back press that showed the exit toast; starting at 0 makes the
     * first press always show the toast.
     */
    public long lastBackPressTime = 0;

    /**
     * Only the network query leaves the UI thread; the offline case just updates the status text
     * and starts nothing.
     */
    public final void checkNetworkAndDownload() {
        if (!AppUtils.isNetworkConnected()) {
            setStatusText(this, "网络链接失败，请检查网络连接。");
            return;
        }
        new Thread(new DownloadInfoTask(gameId, this, MainActivity.this)).start();
    }

    /**
     * Static entry used by TargetLaunch, which holds only the activity reference.
     */
    public static void launchTarget(MainActivity activity) {
        activity.openTargetActivity();
    }

    /**
     * The class name comes from the "activity" key of mitanor.json. finish() keeps Back from
     * returning here; if the class is not found, this screen stays open.
     */
    public final void openTargetActivity() {
        try {
            // Resolves the name through this app's class loader, so the target must be packaged in
            // the same app.
            Class<?> activityClass = Class.forName(activityName);
            Intent intent = new Intent(this, activityClass);
            // A notification's tap reaches the game with its action and data.
            intent.setAction(getIntent().getAction()).putExtras(getIntent());
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake so the device does not sleep during a long download.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 从assets中读取文件内容
        String fileContents = StorageUtils.readAssetText("mitanor/mitanor.json", MainActivity.this);
        try {
            // A parse failure is only logged; gameId and activityName then keep their defaults,
            // and the check below ends setup.
            JSONObject jsonObject = new JSONObject(fileContents);
            gameId = jsonObject.getInt("game_id");
            activityName = jsonObject.getString("activity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning here leaves no content view and registers no receiver; onDestroy copes because
        // it checks netReceiver for null.
        if (gameId == 0 || TextUtils.isEmpty(activityName)) {
            Toast.makeText(MainActivity.this, "数据异常无法下载，请联系客服！", Toast.LENGTH_SHORT).show();
            return;
        }

        String readStr = "";
        try {
            readStr = StorageUtils.readConfigFile(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Boolean.parseBoolean accepts "true" in any case; a missing file, "false" from onError or
        // other text all fall through to the download screen.
        boolean b = !TextUtils.isEmpty(readStr) && Boolean.parseBoolean(readStr);
        if (b) {
            // 下载成功 进入游戏主页面
            openTargetActivity();
            return;
        }

        View view = null;
        // Picks the landscape layout in landscape and the portrait layout in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            view = AssetLayoutLoader.getInstance(MainActivity.this).inflateAssetView("bf_land_activity_main.xml");
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            view = AssetLayoutLoader.getInstance(MainActivity.this).inflateAssetView("bf_activity_main.xml");
        }
        setContentView(view);
        // Views are found by tag, so every tag used here must appear in both asset layouts.
        homeBg = (ImageView) view.findViewWithTag("home_bg");
        appIcon = (ImageView) view.findViewWithTag("app_icon");
        appName = (TextView) view.findViewWithTag("app_name");
        appSummary = (TextView) view.findViewWithTag("app_summary");
        downloadTitle = (TextView) view.findViewWithTag("download_title");
        progressBar = (ProgressBar) view.findViewWithTag("progress_bar");
        progressNum = (TextView) view.findViewWithTag("progress_num");

        AssetManager assets = AssetLayoutLoader.appContext.getResources().getAssets();
        Bitmap homeBgBitmap = null;
        try {
            InputStream stream = assets.open("mitanor/bf_main_bg.png");
            // If the image cannot be opened the bitmap stays null, and setImageBitmap(null) leaves
            // the background empty.
            homeBgBitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        homeBg.setImageBitmap(homeBgBitmap);

        Drawable progressDrawable = null;
        try {
            // Unlike assets.open above, this path carries the "assets/" prefix.
            XmlResourceParser parser = assets.openXmlResourceParser("assets/mitanor/bf_greenprogress.xml");
            progressDrawable = Drawable.createFromXml(AssetLayoutLoader.appContext.getResources(), parser);
            parser.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        progressBar.setProgressDrawable(progressDrawable);

        appIcon.setImageDrawable(AppUtils.getAppIcon(MainActivity.this));
        appName.setText(AppUtils.getAppName(MainActivity.this));

        StorageUtils.getExternalFilesPath(MainActivity.this);

        // The permission check and the first download attempt run only on API levels above 21.
        if (Build.VERSION.SDK_INT > 21) {
            if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 申请权限
                // Request code 1 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 1);
            } else {
                checkNetworkAndDownload();
            }
        }

        // 注册网络监听广播
        if (netReceiver == null) {
            // The receiver reports through onCode: 1 means wifi, 0 means mobile data, -1 no network.
            netReceiver = new NetBroadcastReceiver();
            // CONNECTIVITY_ACTION broadcasts reach the receiver, which passes network state to
            // onCode through the listener set below.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netReceiver, filter);
            netReceiver.listener = this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers onCreate returning early before the receiver was registered.
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
        if (downloader != null) {
            downloader.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press within 1000 ms finishes the screen; for example, a press at 5000 ms
            // shows the toast, one at 5600 ms (gap 600) finishes, and one at 6200 ms instead (gap
            // 1200) shows the toast again.
            if (System.currentTimeMillis() - lastBackPressTime > 1000) {
                // 提示用户再按一次退出程序
                Toast.makeText(
                        MainActivity.this,
                        "再按一次退出程序",
                        Toast.LENGTH_SHORT
                ).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // 关闭程序
                finish();
            }
            // Returning true consumes Back, so the default finish does not run on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                Log.e("MainActivity", "申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
                // Only a granted WRITE_EXTERNAL_STORAGE entry starts the network check and the
                // info request.
                if (permissions[i].equals(WRITE_EXTERNAL_STORAGE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    checkNetworkAndDownload();
                } else {
                    setStatusText(MainActivity.this, "加载资源需要读写权限，请打开读写权限!");
                }
            }
        }
    }

    @Override
    public void onSaved(final long size, final String url) {
        // Everything inside touches views or starts the worker, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appSummary.setText("资源大小：" + StorageUtils.formatSize(size)
                        + "/当前剩余：" + StorageUtils.formatSize(getRemainSize()));
                String downloadUrl = url;
                if (!downloadUrl.startsWith("https")) {
                    StringBuffer buffer = new StringBuffer(downloadUrl);
                    System.out.println(buffer.toString());
                    buffer.replace(0, 4, "https");
                    downloadUrl = buffer.toString();
                }
                DownloadWorker.DownloadConfig config = new DownloadWorker.DownloadConfig();
                config.context = MainActivity.this;
                // Passed as a relative name; the full zip location used below comes from
                // StorageUtils.getZipFilePath.
                config.targetPath = "mitanor.zip";
                config.callback = MainActivity.this;
                config.downloadUrl = downloadUrl;
                DownloadWorker worker = new DownloadWorker(config);
                downloader = worker;
                if (!worker.running) {
                    // Checks run in order: empty address, a scheme not starting with HTTP in any
                    // case, then no network; each ends in reportError without starting a thread.
                    if (TextUtils.isEmpty(worker.downloadUrl)) {
                        worker.reportError(new IOException("File download network address is empty."));
                    } else if (!worker.downloadUrl.toUpperCase().startsWith("HTTP")) {
                        worker.reportError(new IOException("File download address error, unable to download normal."));
                    } else if (!AppUtils.isNetworkConnected()) {
                        worker.reportError(new NetworkErrorException("网络链接失败，请检查网络连接。"));
                    } else {
                        // running is set before the thread starts, so any later check on this
                        // worker skips the start block; message 0 is handed to the worker's
                        // handler first.
                        worker.running = true;
                        Message message = worker.handler.obtainMessage();
                        message.what = 0;
                        worker.handler.sendMessage(message);
                        // 删除旧的下载文件
                        File file = new File(StorageUtils.getZipFilePath(worker.context));
                        if (file.exists()) {
                            DownloadWorker.deleteRecursively(file);
                        }
                        new ZipDownloadThread(worker, worker.downloadUrl).start();
                    }
                }
                // Runs after the download starts and overwrites the status text whenever wifi has
                // not been reported.
                if (!wifiConnected) {
                    setStatusText(MainActivity.this, "您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
                }
            }
        });
    }

    private long getRemainSize() {
        // Measures free space on the external storage root, whatever volume the zip is written to.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        StatFs statFs = new StatFs(root);
        // Free bytes equal available blocks times block size, for example 1,000,000 blocks of 4096
        // bytes give 4,096,000,000 bytes.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    @Override
    public void onProgress(int progress) {
        //当前进度大于98 为98
        final int prog = progress > 98 ? 98 : progress;
        setStatusText(MainActivity.this, "正在下载游戏资源，请勿关闭当前界面");
        progressNum.setText(prog + "%");
        progressBar.setProgress(prog);
    }

    @Override
    public void onFailed(final int code, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 103 shows a dialog that cannot be cancelled and whose button gets the
                // message through MarketLaunchListener; code 0 shows the message as a toast; other
                // codes change nothing.
                if (code == 103) {
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                    View view = AssetLayoutLoader.getInstance(MainActivity.this).inflateAssetView("bf_dialog.xml");
                    dialog.setView(view, 0, 0, 0, 0);
                    ((TextView) view.findViewWithTag("btn"))
                            .setOnClickListener(new MarketLaunchListener(dialog, MainActivity.this, message));
                    dialog.setCancelable(false);
                    dialog.show();
                    // The size is set after show(), replacing the window's default size with 300
                    // by 180 dp converted to pixels.
                    WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                    attributes.width = AppUtils.dp2px(MainActivity.this, 300.0F);
                    attributes.height = AppUtils.dp2px(MainActivity.this, 180.0F);
                    dialog.getWindow().setAttributes(attributes);
                    return;
                }
                if (code == 0) {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onComplete() {

        setStatusText(MainActivity.this, "下载完成");
        progressNum.setText("100%");
        progressBar.setProgress(100);
        try {
            // Saving "true" makes the next onCreate skip the download screen and open the game
            // directly.
            StorageUtils.writeConfigFile(this, "true");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (downloader != null) {
            downloader.release();
        }
        // new Handler() binds to the calling thread's Looper, so onComplete must run on a thread
        // that has one; the 500 ms delay leaves the 100% state visible before the switch.
        new Handler().postDelayed(new TargetLaunch(this), 500);
    }

    @Override
    public void onError(Exception e) {
        setStatusText(MainActivity.this, "下载失败");
        if (downloader != null) {
            downloader.release();
        }
        try {
            // Saving "false" makes the next launch show the download screen and try again.
            StorageUtils.writeConfigFile(this, "false");
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onCode(int errnoCode) {
        // 1 means wifi; 0 means mobile data and shows the warning at once; -1 means no network.
        if (errnoCode == 1) {
            wifiConnected = true;
        } else if (errnoCode == 0) {
            wifiConnected = false;
            setStatusText(MainActivity.this, "您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
        } else if (errnoCode == -1) {
            setStatusText(MainActivity.this, "网络链接失败，请检查网络连接。");
        }

    }

    /**
     * Asks the store about the game's data, with this screen as context and callback.
     */
    static class DownloadInfoRequest implements Runnable {
        private final MainActivity activity;

        DownloadInfoRequest(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Calls run() directly, so the request runs on whatever thread executes this Runnable.
            new DownloadInfoTask(activity.gameId, activity, activity).run();
        }
    }

    /**
     * Wraps setStatusText in a Runnable so a status change can be posted to the UI thread.
     */
    static class StatusTextUpdate implements Runnable {
        private final MainActivity activity;
        private final String message;

        StatusTextUpdate(MainActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            MainActivity.setStatusText(activity, message);
        }
    }

    /**
     * Posted with a delay by onComplete; it opens the target activity, which also finishes this
     * screen.
     */
    static class TargetLaunch implements Runnable {
        private final MainActivity activity;

        TargetLaunch(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            MainActivity.launchTarget(activity);
        }
    }
}
