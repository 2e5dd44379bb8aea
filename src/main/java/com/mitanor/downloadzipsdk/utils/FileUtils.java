/*
 * Helpers for the app's storage locations, free-space reporting, asset reading, size formatting
 * and a small status file. HucDownloader relies on SD_CARD_PATH as the extraction root for
 * ordinary entries, and on getObbPath for the directory it clears before each download.
 * saveUnzipState and getUnzipState share one file in the app's internal files directory, so writes
 * and reads go through the same name.
 */
package com.mitanor.downloadzipsdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * Read once, when the class loads; later changes in external storage are not reflected.
     */
    public static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Name of the file in the app's internal files directory that saveUnzipState appends to and
     * getUnzipState reads back.
     */
    public static String SP_FILE_NAME = "mitanor.t";

    /**
     * Returns an empty string when getExternalFilesDir gives null, for example when external
     * storage is not mounted, so callers must check for "" before building paths on it.
     */
    public static String getAppPrivateFilePath(Context context) {
        File dir = context.getExternalFilesDir("");
        if (dir == null) return "";
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getAppPrivateCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) return "";
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void getFilesAllName(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        List<String> s = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            s.add(files[i].getAbsolutePath());
        }
    }

    /**
     * 获取安卓应用obb目录
     *
     * @param context 上下文
     */
    public static String getObbPath(Context context) {
        // The directory is created if missing; HucDownloader deletes this whole directory, itself
        // included, before each download, so later callers rely on this mkdirs to recreate it.
        File obbFile = context.getObbDir();
        if (!obbFile.exists()) {
            obbFile.mkdirs();
        }

        return obbFile.getAbsolutePath();
    }

    /**
     * 获取SD卡可用空间
     *
     * @return 格式化后的容量数值
     */
    public static String getSDFreeSpace() {
        // Available blocks times block size gives the bytes this app may still write, e.g.
        // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, formatted as "3.8G ".
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long freeSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        return byteTransform(freeSpace);
    }


    /**
     * 获取assets目录json数据
     *
     * @return json
     */
    public static String getAssetsJson(String assetsFileName, Context context) {
        // Lines are joined with no separator, so line breaks are dropped; on an IOException the
        // text read so far, possibly empty, is returned instead of an error.
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(assetsFileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * 字节转换
     */
    public static String byteTransform(long bytes) {
        // Thresholds use integer division, so a unit is chosen only once at least one whole unit
        // exists: 1536 gives 1536 / 1024 = 1, then 1536 / 1024.0 = 1.5, giving "1.5K ". Every
        // result ends with a space, and values under 1024 stay in whole bytes, e.g. "512B ".
        DecimalFormat df = new DecimalFormat("0.0");
        if ((bytes / (1024 * 1024 * 1024)) >= 1) {
            float gb = 1.0f * bytes / (1024 * 1024 * 1024);
            return df.format(gb) + "G ";
        } else if ((bytes / (1024 * 1024)) >= 1) {
            float mb = 1.0f * bytes / (1024 * 1024);
            return df.format(mb) + "M ";
        } else if ((bytes / 1024) >= 1) {
            float kb = 1.0f * bytes / 1024;
            return df.format(kb) + "K ";
        } else {
            return bytes + "B ";
        }
    }

    /**
     * 保存解压状态（成功或者失败）
     *
     * @param context 上下文
     * @param content 保存内容 success 或者 error
     */
    public static void saveUnzipState(Context context, String content) throws IOException {
        // MODE_APPEND means each call adds to the earlier content, so saving "success" and then
        // "error" leaves "successerror" for getUnzipState to return.
        FileOutputStream fos = context.openFileOutput(SP_FILE_NAME, Context.MODE_APPEND);
        fos.write(content.getBytes());
        if (fos != null) {
            fos.close();
        }
    }


    /**
     * 获取解压状态（成功或者失败）
     *
     * @param context 上下文
     */
    public static String getUnzipState(Context context) throws IOException {
        // Reads the whole file in 1 KB chunks; if nothing was ever saved, openFileInput throws
        // FileNotFoundException to the caller.
        FileInputStream fis = context.openFileInput(SP_FILE_NAME);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = fis.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        if (fis != null) {
            fis.close();
        }

        return new String(bos.toByteArray());
    }
}
