/*
 * Holds the state of one download and relays its progress to a DownloadCallback on the main
 * thread. Worker threads post messages to the main-looper handler: 0x00 for start, 0x01 for
 * progress with a percent in the Bundle, 0x02 for complete, and 0x04 for error with the exception
 * in obj. The handler forwards each of these to the listener. Static helpers create parent
 * directories, delete directory trees, and copy a stream to a file while reporting percent as
 * readBytes over totalBytes. release drops pending messages and nulls the handler, after which
 * reportError does nothing.
 */
package app.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.listener.DownloadCallback;

public class DownloadWorker {
    public Context context;
    public final String downloadUrl;
    public DownloadCallback listener;

    /**
     * Set by the download thread from the response length; 0 or -1 means the length is unknown.
     */
    public long totalBytes = 0;
    /**
     * Counts the response's bytes as the download thread reads them, across every zip entry, so
     * percent is relative to the whole response.
     */
    public long readBytes = 0;

    public boolean running;
    /**
     * Runs on the main thread, so listener callbacks can touch the UI; message codes not listed in
     * the switch are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener == null) {
                return;
            }
            Bundle data = msg.getData();
            Object obj = msg.obj;
            switch (msg.what) {
                case 0x00:// 开始下载
                    listener.onDownloadStart();
                    break;
                case 0x01:// 下载中
                    listener.onProgress(data.getInt("percent"));
                    break;
                case 0x02:// 下载成功
                    listener.onComplete();
                    break;
                case 0x04:// 错误
                    listener.onError((Exception) obj);
                    break;
            }
        }
    };

    /**
     * 下载配置
     */
    public static class DownloadConfig {
        public Context context;
        public String downloadUrl;
        public String targetPath;
        public DownloadCallback callback;
    }

    public DownloadWorker(DownloadConfig config) {
        this.context = config.context;
        this.downloadUrl = config.downloadUrl;
        this.listener = config.callback;
    }

    /**
     * 创建所有父目录
     *
     * @param file
     */
    public static void createParentDirs(File file) {
        // Recursing before mkdirs creates the ancestors from the top down.
        File parent = file.getParentFile();
        if (!parent.exists()) {
            DownloadWorker.createParentDirs(parent);
            parent.mkdirs();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (handler != null) {
            // Passing null removes every pending message, so messages already queued never reach
            // the listener.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 报告错误
     *
     * @param e
     */
    public void reportError(Exception e) {
        if (this.handler == null) {
            return;
        }
        Message msg = this.handler.obtainMessage();
        msg.what = 0x04;
        msg.obj = e;
        this.handler.sendMessage(msg);
    }

    /**
     * 递归删除文件夹
     *
     * @param dir File对象
     */
    public static boolean deleteRecursively(File dir) {
        // Children are deleted depth-first. The first failure stops the walk and returns false,
        // leaving the remaining children in place; a plain file or a missing path goes straight to
        // delete.
        if (dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 拷贝文件流
     * @param f
     * @param i
     * @param totalSize
     */
    public static void copyStream(DownloadWorker worker,File f, InputStream i, long totalSize) {
        // Only the output is closed, also when a read or write fails; the input is the zip stream,
        // which must stay open for the next entry.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            byte[] data = new byte[1024 * 8];
            int count = -1;
            int progress;
            while ((count = i.read(data, 0, 1024 * 8)) != -1) {
                out.write(data, 0, count);
                // 监听进度; an unknown size (0 or -1) reports none
                if (totalSize <= 0) {
                    continue;
                }
                // readBytes counts response bytes, not bytes of this entry, so 3,000,000 read out
                // of 12,000,000 gives 0.25 * 100 = 25. The double division avoids truncating to 0
                // before the scaling. A message is sent for every 8 KB chunk, even when the
                // percent has not changed.
                progress = (int) ((double) worker.readBytes / totalSize * 100);
                Message msg = worker.handler.obtainMessage();
                msg.what = 0x01;
                Bundle bd = new Bundle();
                bd.putInt("percent", progress);
                msg.setData(bd);
                worker.handler.sendMessage(msg);
            }
        } catch (IOException e) {
            // The IOException leaves unchanged as a checked exception, even though copyStream
            // declares none.
            throw rethrowUnchecked(e);
        }

    }

    /**
     * 以非受检方式重新抛出异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
