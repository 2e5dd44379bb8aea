/*
 * Resolves the app's storage locations, reads and writes a small config file, and reads asset
 * text. The config file is store.t in the parent of getFilesDir. readConfigFile returns the
 * literal "false" when that file is absent, and otherwise its lines joined without separators. IO
 * failures in the config methods are rethrown as the original checked exception. formatSize turns
 * a byte count into a one-decimal string with a unit letter and a trailing space.
 */
package app.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class StorageUtils {
    /**
     * Read once at class load; ZipDownloadThread uses this shared storage root as the base for
     * non-data entries.
     */
    public static String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String configFileName = "/store.t";

    /**
     * 根据context，获取应用的外部文件目录路径
     */
    public static String getExternalFilesPath(Context context) {
        File externalFilesDir = context.getExternalFilesDir("");
        // Null means external storage is not currently available, and callers then get an empty
        // string.
        if (externalFilesDir == null) {
            return "";
        }
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdirs();
        }
        return externalFilesDir.getAbsolutePath();
    }

    /**
     * 下载的zip文件路径，在应用的外部文件目录中
     */
    public static String getZipFilePath(Context context) {
        // With unavailable external storage this yields File.separator + "mitanor.zip", a path at
        // the filesystem root.
        return getExternalFilesPath(context) + File.separator + "mitanor.zip";
    }

    /**
     * 根据context，获取obb路径
     */
    public static String getObbPath(Context context) {
        File obbDir = context.getObbDir();
        if (!obbDir.exists()) {
            obbDir.mkdirs();
        }
        return obbDir.getAbsolutePath();
    }

    /**
     * 读取配置文件
     *
     * @return String文本
     * @throws IOException
     */
    public static String readConfigFile(Context context) throws IOException {
        File cFile = context.getFilesDir();
        String parentPath = cFile.getParent();
        File configFile = new File(parentPath,configFileName);
        if(!configFile.exists()){
            // The sentinel "false" tells a missing file apart from an empty one, which returns "".
            return "false";
        }
        String config = "";
        try (FileInputStream fis = new FileInputStream(configFile)) {
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators, so a file holding "a\nb" reads back as "ab".
                config += line;
            }
        }catch (IOException e){
            throw rethrowUnchecked(e);
        }
        return config;
    }

    /**
     * 写入配置文件
     *
     * @param content
     * @throws IOException
     */
    public static void writeConfigFile(Context context, String content) throws IOException {
        File cFile = context.getFilesDir();
        String parentPath = cFile.getParent();
        File configFile = new File(parentPath,configFileName);
        if (!configFile.exists()) {
            try {
                // A false return, meaning the file already exists, is ignored; the
                // FileOutputStream below truncates the old content either way.
                configFile.createNewFile();
            } catch (IOException e) {
                throw rethrowUnchecked(e);
            }
        }

        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // UTF-8 decoding in readConfigFile.
            fos.write(content.getBytes());
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * 读取assets文件夹下的文本文件
     *
     * @param fileName
     * @param context
     * @return
     */
    public static String readAssetText(String fileName, Context context) {
        StringBuilder sb = new StringBuilder("");
        AssetManager assets = context.getAssets();
        try (BufferedReader bfReader =
                     new BufferedReader(new InputStreamReader(assets.open(fileName)))) {
            String line = null;
            while ((line = bfReader.readLine()) != null) {
                sb.append(line);
                // sb没有自带换行符
            }
        } catch (IOException e) {
            // A missing or unreadable asset returns whatever was read so far, possibly an empty
            // string.
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 单位换算
     *
     * @param size 单位为B
     * @return 转换后的单位
     */
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        // Integer division tests each threshold: 1,572,864 / 1,048,576 = 1, so that size formats
        // as "1.5M ". Negative sizes fall through to the bytes branch.
        if (size / (1024 * 1024 * 1024) >= 1) {
            return df.format(size / 1024.0f / 1024.0f / 1024.0f) + "G ";
        } else if (size / (1024 * 1024) >= 1) {
            return df.format(size / 1024.0f / 1024.0f) + "M ";
        } else if (size / (1024) >= 1) {
            return df.format(size / 1024.0f) + "K ";
        } else {
            // Below 1024 the raw count is kept with no decimal, so 512 gives "512B ".
            return size + "B ";
        }
    }

    /**
     * 以非受检方式重新抛出异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
