package com.zenmebex.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap转换工具
 */
public class BitmapUtil {

    /**
     * Decodes encoded image bytes (JPEG, PNG, ...); null for empty or undecodable data.
     */
    public static Bitmap Bytes2Bitmap(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
