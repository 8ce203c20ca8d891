package com.zenmebex.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * Gives a ".jpeg" image a ".jpg" name without touching the original: the bytes are copied to
     * a new file in the app's cache folder, whose path is returned.
     */
    public static String renameJpegToJpg(Context context, String path) throws IOException {
        File dest = new File(context.getCacheDir(), SysUtils.getRandomString() + ".jpg");
        InputStream in = new FileInputStream(path);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return dest.getAbsolutePath();
    }
}
