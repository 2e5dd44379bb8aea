/*
 * Background thread that streams a zip over HTTP(S) and unpacks it entry by entry as it downloads,
 * without saving the archive. Bytes read from the network are counted into the worker's readBytes,
 * and copyStream turns that count into percent messages against totalBytes. Entries whose names
 * contain StoreData go under the app's /data/data directory, and all others go under shared
 * external storage. Apk entries outside StoreData and a fixed set of text names are skipped, and
 * any path resolving outside its base is dropped. The run ends by posting 2 or reporting the
 * error, then closes the streams.
 */
package app.download;

import android.os.Build;
import android.os.Message;

import java.io.File;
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

import app.fetch.PlatformHostnameVerifier;
import lib.common.base.security.SecurityUtils;

public class ZipDownloadThread extends Thread {

    public final DownloadWorker worker;
    public final String url;

    public ZipDownloadThread(DownloadWorker worker, String url) {
        super();
        this.worker = worker;
        this.url = url;
    }

    @Override
    public void run() {
        super.run();
        try {
            // Waits half a second before connecting; an interrupt only cuts the wait short.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // https request
        URL httpUrl = null;
        HttpURLConnection conn = null;

        URLConnection originConn = null;
        ZipInputStream zip = null;

        try {
            httpUrl = new URL(this.url);
            originConn = httpUrl.openConnection();
            conn = (HttpURLConnection) httpUrl.openConnection();

            if(this.url.toUpperCase().startsWith("HTTPS")){
                conn = (HttpsURLConnection)originConn;
                ((HttpsURLConnection)conn).setHostnameVerifier(new PlatformHostnameVerifier());
                ((HttpsURLConnection)conn).setSSLSocketFactory(SecurityUtils.sslSocketFactory());
            }

            conn.setDoInput(true);// 打开DoInput 使connection对象 可以进行输入
            conn.setRequestMethod("GET");
            conn.setReadTimeout(15000);// 读取流超时
            conn.setConnectTimeout(15000);// 连接超时
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg,application/x-shockwave-flash, application/xaml+xml,application/vnd.ms-xpsdocument, application/x-ms-xbap,application/x-ms-application, application/vnd.ms-excel,application/vnd.ms-powerpoint, application/octet-stream, application/msword, */*");
            conn.setRequestProperty("Accept-Ranges", "bytes");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // A later setRequestProperty replaces the earlier value for the same key, so
            // Connection ends up as "close" and the repeated Charset changes nothing.
            conn.setRequestProperty("Connection", "close");
            // Requesting identity encoding keeps the reported content length equal to the bytes
            // the stream delivers, which the percent math relies on.
            conn.setRequestProperty("Accept-Encoding", "identity");// 获取的数据长度
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", UserAgentBuilder.userAgent); // 以 dloader 的 User-Agent 发起请求
            conn.connect();
            // totalBytes is 0 below API 24 and -1 when no length is sent; copyStream then reports
            // no progress.
            this.worker.totalBytes = Build.VERSION.SDK_INT >= 24 ? conn.getContentLengthLong() : 0;
            // Counts the bytes as they come off the network, the bytes that totalBytes measures.
            InputStream inputStream = new FilterInputStream(conn.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int count = super.read(b, off, len);
                    // At end of stream read returns -1, which max turns into 0, so the count never
                    // goes down.
                    worker.readBytes += Math.max(count, 0);
                    return count;
                }
            };
            // 显著支持zip文件编码
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    // From API 24 on, entry names are decoded as GBK, so GBK-encoded Chinese names
                    // come out readable; if that charset is unavailable, the default decoding is
                    // used.
                    zip = new ZipInputStream(inputStream, Charset.forName("GBK"));
                } catch (Exception e) {
                    zip = new ZipInputStream(inputStream);
                }
            } else {
                zip = new ZipInputStream(inputStream);
            }

            ZipEntry zipEntry;
            while ((zipEntry = zip.getNextEntry()) != null) {
                String name = zipEntry.getName();

                // An apk entry is kept only when its name also contains StoreData.
                if(name.contains(".apk")){
                    if(name.contains("StoreData")){
                        // 如果是解压缩覆盖本程序内
                    }else{
                       continue;
                    }
                }

                if(name.contains("store.txt") ||
                        name.contains("StoreCom.txt")||
                        name.contains("storecom.txt")||
                        name.contains("StOreCom.txt") ){
                    continue;
                }

                String savePath = "";
                String basePath = "";
                // 数据条目写入应用私有目录，其余写入外部存储
                if(name.contains("StoreData")){
                    // Drops the first nine characters, the length of "StoreData", so
                    // "StoreData/files/a.db" becomes "/files/a.db" under the data directory.
                    String dataName = name.substring(9,name.length());
                    basePath = "/data/data/" + this.worker.context.getPackageName();
                    savePath = basePath + dataName;
                }else{
                    basePath = StorageUtils.externalDir;
                    savePath = basePath + File.separator + name;
                }

                File file = new File(savePath);
                // Canonical paths resolve ".." and symlinks, so an entry such as "../x" that
                // escapes basePath is skipped rather than written.
                if (!isWithinDir(new File(basePath), file)) {
                    continue;
                }
                File parentDirs = file.getParentFile();
                if (!parentDirs.exists()) {
                    DownloadWorker.createParentDirs(parentDirs);
                    parentDirs.mkdirs();
                }
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Passing zip copies only the current entry, because ZipInputStream returns -1
                    // at the end of each entry.
                    DownloadWorker.copyStream(this.worker, file, zip, this.worker.totalBytes);
                }
                // Skips any unread remainder of the entry so that getNextEntry starts at the next
                // header.
                zip.closeEntry();
            }

            // 下载完成
            Message msg = this.worker.handler.obtainMessage();
            // Reached only after the last entry has been handled; the handler maps 2 to
            // onComplete.
            msg.what = 2;
            this.worker.handler.sendMessage(msg);
        }catch (SocketException e){
            // Every exception, socket-related or not, goes to reportError, which posts 0x04 unless
            // the worker was released.
            this.worker.reportError(e);
        }catch (Exception e) {
            this.worker.reportError(e);
        } finally {
            // 关闭流, on every path: the zip stream closes the network stream under it.
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * True when file is baseDir itself or lies beneath it. Appending the separator stops
     * "/data/app2" from passing as inside "/data/app".
     */
    private static boolean isWithinDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
}
