/*
 * Streams a zip from an HTTP or HTTPS URL and unpacks it while it downloads, with no temporary
 * archive on disk. start checks the busy flag, download validates the URL and network and clears
 * the OBB directory, then a worker thread opens the connection and walks the entries. Entries are
 * filtered, mapped either into the app's data directory or under external storage, checked to stay
 * inside that root, and written out by doDecompressFile. Progress, completion and failure are
 * posted to a main-looper Handler, so the listener is always called on the main thread while the
 * I/O runs on the worker.
 */
package com.mitanor.downloadzipsdk.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.download.UserAgentBuilder;
import app.fetch.PlatformHostnameVerifier;
import lib.common.base.security.SecurityUtils;
import lib.common.tools.utils.AppUtils;

/**
 * 使用HttpURLConnection下载zip包
 */
public class HucDownloader {

    // 默认缓存区大小
    public static final int DEFAULT_BUFF_SIZE = 1024 * 8;

    private static final boolean DEFAULT_DIR = false;

    /**
     * Set before the worker starts and cleared by sendCompletedMsg or sendFailedMsg; it is the
     * only guard stopping start from launching a second run.
     */
    private boolean isDownloading;

    /**
     * Holds the response Content-Length; it stays 0 below Android N and may be -1 when the server
     * omits the length, and either value turns progress reporting off.
     */
    private long totalSize = 0;

    /**
     * The response's bytes read so far, the bytes that totalSize measures.
     */
    private long extractBytes = 0;

    /**
     * Bound to the main looper and set to null by destory; every send method posts through it.
     */
    private Handler handler;

    protected boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    /**
     * 下载开始标识
     */
    public final static int WHAT_DOWNLOAD_START = 0;
    /**
     * 下载中标识
     */
    public final static int WHAT_DOWNLOADING = 1;
    /**
     * 下载完成标识
     */
    public final static int WHAT_DOWNLOAD_COMPLETED = 2;
    /**
     * 下载异常标识
     */
    public final static int WHAT_DOWNLOAD_FAILED = 4;

    private Context context;
    public final String url;
    public final String name;

    /**
     * Read on the main thread each time a message is handled, so it can be replaced or set to null
     * between messages; null silently drops the callback.
     */
    public OnDownloadListener onDownloadListener;

    public HucDownloader(Builder builder) {
        handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // With no listener the message is consumed and ignored, not queued for later.
                if (onDownloadListener == null) return;
                Bundle bundle = msg.getData();
                Object obj = msg.obj;
                switch (msg.what) {
                    case WHAT_DOWNLOAD_FAILED:
                        onDownloadListener.onDownloadFailed((Exception) obj);
                        break;
                    case WHAT_DOWNLOAD_COMPLETED:
                        onDownloadListener.onDownloadCompleted();
                        break;
                    case WHAT_DOWNLOAD_START:
                        onDownloadListener.onDownloadStart();
                        break;
                    case WHAT_DOWNLOADING:
                        // The percent travels in the message Bundle, not in obj; only the failure
                        // message uses obj.
                        onDownloadListener.onDownloading(bundle.getInt("percent"));
                        break;
                    default:
                        break;
                }
            }
        };

        this.context = builder.context;
        this.url = builder.url;
        this.name = builder.name;
        this.onDownloadListener = builder.onDownloadListener;
    }

    /**
     * A second call while a run is in progress does nothing; once the flag has been cleared by
     * completion or failure, calling again downloads the archive again.
     */
    public void start() {
        if (!isDownloading) {
            download();
        }
    }

    /**
     * Pending messages are removed, so callbacks queued but not yet delivered are lost;
     * sendFailedMsg checks for the null handler, while the other send methods use it directly.
     */
    public void destory() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * No field is validated here; an empty URL is only reported as a failure once start runs.
     */
    public static class Builder {
        private Context context;
        private String url;
        private String name;
        private OnDownloadListener onDownloadListener;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder listener(OnDownloadListener listener) {
            onDownloadListener = listener;
            return this;
        }

        public HucDownloader build() {
            return new HucDownloader(this);
        }
    }


    /**
     * Each failed check reports on the main thread and returns before the busy flag is set, so
     * start can be called again straight away.
     */
    private void download() {
        if (TextUtils.isEmpty(this.url)) {
            sendFailedMsg(new IOException("File download network address is empty."));
            return;
        }

        // Upper-casing makes the prefix check case-insensitive, so both http and https pass.
        if (!this.url.toUpperCase().startsWith("HTTP")) {
            sendFailedMsg(new IOException("File download address error, unable to download normal."));
            return;
        }

        if (!AppUtils.isNetworkConnected()) {
            sendFailedMsg(new NetworkErrorException("网络链接失败，请检查网络连接。"));
            return;
        }

        // Set on the calling thread before the worker exists, so a start made right after this one
        // sees the flag and returns.
        setDownloading(true);

        sendStartMsg();

        // The OBB directory is deleted recursively, including the directory itself, before the
        // worker thread is created.
        File destFile = new File(FileUtils.getObbPath(this.context));

        //解压之前，先删除所有文件
        if (destFile.exists()) deleteDir(destFile);

        download(this.url);
    }

    protected void download(final String url) {
        // 开启线程
        new Thread() {
            @Override public void run() {
                super.run();
                try {
                    // The worker waits half a second before connecting; if interrupted it only
                    // logs and carries on.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                HttpURLConnection huc = null;
                ZipInputStream zipInputStream = null;
                try {
                    URL httpUrl = new URL(url);
                    URLConnection urlConnection = httpUrl.openConnection();
                    huc = (HttpURLConnection) httpUrl.openConnection();
                    // For HTTPS, huc is replaced by the connection from the first openConnection
                    // call, which then gets the hostname verifier and socket factory before any
                    // request settings are applied.
                    if (url.toUpperCase().startsWith("HTTPS")) {
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
                        //为了统一直接使用 HttpURLConnection
                        huc = httpsURLConnection;
                        //配置接口验证
                        httpsURLConnection.setHostnameVerifier(new PlatformHostnameVerifier());
                        //配置SSL升级相关参数
                        httpsURLConnection.setSSLSocketFactory(SecurityUtils.sslSocketFactory());
                    }

                    huc.setDoInput(true);
                    // default value is get
                    huc.setRequestMethod("GET");
                    huc.setReadTimeout(15000);
                    huc.setConnectTimeout(15000);


                    huc.setRequestProperty("Charset", "UTF-8");
                    huc.setRequestProperty("Accept",
                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg,"
                                    + "application/x-shockwave-flash, application/xaml+xml,"
                                    + "application/vnd.ms-xpsdocument, application/x-ms-xbap,"
                                    + "application/x-ms-application, application/vnd.ms-excel,"
                                    + "application/vnd.ms-powerpoint, application/octet-stream, application/msword, */*");
                    huc.setRequestProperty("Accept-Ranges", "bytes");
                    huc.setRequestProperty("Charset", "UTF-8");
                    huc.setRequestProperty("Connection", "Keep-Alive");
                    // setRequestProperty replaces an earlier value with the same key, so the
                    // request goes out with Connection: close.
                    huc.setRequestProperty("Connection", "close");
                    // Asking for identity encoding keeps the body uncompressed, so the bytes
                    // counted below can be compared with Content-Length.
                    huc.setRequestProperty("Accept-Encoding", "identity");
                    huc.setRequestProperty("Content-Type", "application/json");
                    huc.setRequestProperty("User-Agent", UserAgentBuilder.userAgent);
                    huc.connect();
                    long fileSize = 0;
                    // 获取下载文件的大小
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileSize = huc.getContentLengthLong();
                    }


                    // Counters are reset on every run, so progress from an earlier download does
                    // not carry over.
                    totalSize = fileSize;
                    extractBytes = 0;
                    // Counts every byte that the zip reader pulls from the network through the
                    // three-argument read, so extractBytes tracks compressed bytes received, not
                    // bytes written to disk; a -1 at end of stream adds nothing.
                    InputStream is = new FilterInputStream(huc.getInputStream()) {
                        @Override public int read(byte[] b, int off, int len) throws IOException {
                            int readLen = super.read(b, off, len);
                            extractBytes += Math.max(readLen, 0);
                            return readLen;
                        }
                    };
                    // The constructor that takes a Charset exists only from API 24; GBK is used to
                    // decode entry names, with the default decoding as the fallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            zipInputStream = new ZipInputStream(is, Charset.forName("GBK"));
                        } catch (Exception e) {
                            zipInputStream = new ZipInputStream(is);
                        }
                    } else {
                        zipInputStream = new ZipInputStream(is);
                    }

                    ZipEntry zipEntry;

                    // getNextEntry also skips any unread data of the current entry, which is why
                    // filtered entries can simply continue.
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        String fileName = zipEntry.getName();

                        //排除apk
                        if ((fileName.contains(".apk") && !fileName.contains("MitanorData"))
                                || fileName.contains("mitanor.txt")
                                || fileName.contains("MitanorCom.txt")
                                || fileName.contains("byfencom.txt")
                                || fileName.contains("MitaNorCom.txt")) {
                            continue;
                        }
                        //解压路径path
                        String decompressPath;
                        // MitanorData 目录解压到当前APP的data目录，其他解压保存到SD卡根目录
                        boolean isDataEntry = fileName.contains("MitanorData");
                        // Marker entries drop as many leading characters as the marker has and go
                        // under the app's data directory: an entry named as the marker followed by
                        // /files/a.bin becomes /data/data/<package>/files/a.bin, while games/x.obb
                        // becomes SD_CARD_PATH/games/x.obb.
                        decompressPath = isDataEntry
                                ? "/data/data/"
                                + context.getPackageName() + fileName.substring("MitanorData".length(), fileName.length())
                                : FileUtils.SD_CARD_PATH + File.separator + fileName;
                        File baseDir = isDataEntry
                                ? new File("/data/data/" + context.getPackageName())
                                : new File(FileUtils.SD_CARD_PATH);
                        //新建一个File文件对象
                        File targetFile = new File(decompressPath);
                        // An entry whose name resolves elsewhere, such as one with ../ segments,
                        // throws and ends the whole extraction as a failure; files already written
                        // stay on disk.
                        if (!isInsideDir(baseDir, targetFile)) {
                            throw new IOException("Zip entry is outside of the target directory: " + fileName);
                        }
                        //调用相应的方法来探测文件是否存在，如果不存在，则新建
                        fileProber(targetFile);

                        if (zipEntry.isDirectory()) {
                            targetFile.mkdirs(); // 创建该对应的文件夹
                        } else {
                            doDecompressFile(targetFile, zipInputStream, totalSize);
                        }
                        // Called for written entries as well, so the next getNextEntry starts at a
                        // clean entry boundary.
                        zipInputStream.closeEntry();
                    }
                    sendCompletedMsg();
                } catch (SocketException e) {
                    sendFailedMsg(e);
                } catch (Exception e) {
                    sendFailedMsg(e);
                } finally {
                    // Closing the zip stream also closes the counting stream and the response
                    // body; disconnect then releases the connection whether the run completed or
                    // failed.
                    try {
                        if (zipInputStream != null) zipInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (huc != null) huc.disconnect();
                }
            }
        }.start();
    }

    /**
     * 发送下载开始消息
     */
    protected void sendStartMsg() {
        // Called from download on the caller's thread, so onDownloadStart is queued before the
        // worker can post any progress.
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOAD_START;
        handler.sendMessage(msg);
    }

    /**
     * 发送下载完成消息
     */
    protected void sendCompletedMsg() {
        // The flag is cleared before posting, so the listener may call start again from
        // onDownloadCompleted.
        setDownloading(false);
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOAD_COMPLETED;
        handler.sendMessage(msg);
    }

    /**
     * 发送下载错误消息
     */
    protected void sendFailedMsg(Exception e) {
        // The flag is cleared even when the handler is gone, so a destroyed downloader never stays
        // busy.
        setDownloading(false);
        if (handler == null) return;
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOAD_FAILED;
        msg.obj = e;
        handler.sendMessage(msg);
    }

    /**
     * 发送下载进度消息
     */
    protected void sendDownloadingMsg(int percent) {
        // Called once per buffer written, so the listener may get the same percent many times.
        Message msg = handler.obtainMessage();
        msg.what = WHAT_DOWNLOADING;
        Bundle bund = new Bundle();
        bund.putInt("percent", percent); // 进度
        msg.setData(bund);
        handler.sendMessage(msg);
    }

    /**
     * 迭代删除文件夹
     *
     * @param file 文件夹封装类
     * @return 是否删除成功
     */
    public static boolean deleteDir(File file) {
        // Depth-first: children are deleted before their directory, and the first failure stops
        // the walk and returns false with the rest left in place. A path that does not exist
        // reaches delete and returns false.
        if (file.exists()) {
            if (file.isDirectory()) {
                String[] children = file.list();
                //递归删除目录中的子目录下
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(file, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // 目录此时为空，可以删除
        return file.delete();
    }

    /**
     * 将数据流写到本地
     *
     * @param file           写入文件对象
     * @param zipInputStream 压缩文件流
     * @throws Exception 处理异常
     */
    private void doDecompressFile(File file, InputStream zipInputStream, final long totalSize) throws Exception {
        // read returns -1 at the end of the current entry rather than the end of the archive, so
        // this writes exactly one entry; the try-with-resources flushes and closes the file even
        // when reading throws.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            int readLen;
            byte[] buffer = new byte[DEFAULT_BUFF_SIZE];
            while ((readLen = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, readLen);
                // 未知大小（0 或 -1）时不报告进度
                if (totalSize <= 0) continue;
                // Uses bytes received, not bytes written: 2,500,000 received of a 10,000,000-byte
                // body gives 0.25 × 100 = 25.
                final int percent = (int) ((1.0 * extractBytes) / totalSize * 100);
                sendDownloadingMsg(percent);
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links. The separator is added to the prefix so that
     * a sibling such as /sdcard2 does not count as inside /sdcard, and the base path itself is
     * accepted.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * 探测文件的路径
     *
     * @param file 封装File
     * @throws Exception 异常处理
     */
    public static void fileProber(File file) throws Exception {
        // Recurses up to the first ancestor that exists, then creates the missing directories on
        // the way back down; an existing parent returns at once.
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            fileProber(parentFile);
            parentFile.mkdirs();
        }
    }
}
