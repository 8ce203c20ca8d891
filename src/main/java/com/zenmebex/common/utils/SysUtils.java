package com.zenmebex.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 系统工具类
 */
public class SysUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Name of the app's own folder under external storage (one level, the package name).
     */
    public static String getProjectDirectory(Context context) {
        return context.getPackageName();
    }

    /**
     * 32 hex characters, used as a unique file name.
     */
    public static String getRandomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss", or a plain "yyyy-MM-dd" as that day's midnight.
     */
    public static Date convertStringToDate(String str) throws ParseException {
        if (str == null) {
            throw new ParseException("null", 0);
        }
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CHINA).parse(str);
        } catch (ParseException e) {
            return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(str);
        }
    }

    /**
     * 日期转为 yyyy-MM-dd
     */
    public static String convertDateToString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(date);
    }

    /**
     * Copies an asset into the app's files folder (once) and returns the copy's absolute path, so
     * it can be used like any other image file.
     */
    public static String getAssetsFile(Context context, String assetName) {
        File file = new File(context.getFilesDir(), assetName);
        if (!file.exists()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                file.getParentFile().mkdirs();
                in = context.getAssets().open(assetName);
                out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            } finally {
                close(in);
                close(out);
            }
        }
        return file.getAbsolutePath();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
