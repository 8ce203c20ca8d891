/*
 * Wraps device features behind one process-wide instance: network type detection, permission
 * checks, camera and multi-image picking, and cache cleanup. camera and picture store the caller's
 * callback in a single shared field. They then launch DeviceLayerActivity in a new task, with
 * CAMERA or PICTURE as the action. onActivityResult is the entry point that hands results, keyed
 * by the request codes and RESULT_KEY, to the stored callback. Because the field is shared, a
 * second request made before the first returns replaces the first callback. All system access uses
 * the BaseApplication instance as context.
 */
package com.zenmebex.common.devicelayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenmebex.common.R;
import com.zenmebex.common.application.BaseApplication;
import com.zenmebex.common.devicelayer.activity.DeviceLayerActivity;

import java.io.File;

/**
 * 封装设备功能。
 */
public class DeviceLayer {
    public static final String EXTRA_IMAGE_LIST = "imagelist";
    public static final String PICTURE_NUM_KEY = "image_num";
    public static final String IMAGE_PATH_ARRAY_KEY = "images";
    /**
     * Extra name under which onActivityResult reads either the captured file path or the array of
     * chosen image paths.
     */
    public static final String RESULT_KEY = "device_layout_result";
    public static final String CAMERA = "camera";
    public static final String PICTURE = "picture";
    public static final String RECORD = "record";

    private static DeviceLayer instance = null;
    /**
     * Raw-typed so one field can hold either a String or a String[] callback; the request code
     * decides which payload it receives.
     */
    private DeviceLayerCallback callback;

    /**
     * onActivityResult has cases only for CAMERA_REQUEST_CODE and PICTURE_REQUEST_CODE; an OK
     * result with any other code reaches no callback.
     */
    public static final int CAMERA_REQUEST_CODE = 1;
    public static final int PICTURE_REQUEST_CODE = 2;
    public static final int RECORD_REQUEST_CODE = 3;

    /**
     * 获取手机硬件控制类，单例模式
     */
    public static synchronized DeviceLayer getInstance() {
        if (instance == null) {
            instance = new DeviceLayer();
        }
        return instance;
    }

    /**
     * Created when the singleton is constructed, so it binds to the looper of the thread that
     * first calls getInstance.
     */
    private Handler mainHandler = new Handler();

    private Context getContext() {
        return BaseApplication.getInstance();
    }

    /**
     * 获取网络类型
     *
     * @param context
     * @return NetWorkType 网络类型
     */
    public NetworkType getCurrentNetType(Context context) {

        NetworkType netType;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network yields NULL rather than UNKNOWN, which lets callers tell offline apart
        // from an unrecognized connection.
        if (networkInfo == null) {
            return NetworkType.NULL;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NetworkType.WIFI;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes not listed below, for example HSPA or HSUPA, stay UNKNOWN.
            netType = NetworkType.UNKNOWN;

            int nSubType = networkInfo.getSubtype();
            if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                    || nSubType == TelephonyManager.NETWORK_TYPE_CDMA) {
                netType = NetworkType.G2;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                netType = NetworkType.G3;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_LTE) {
                netType = NetworkType.G4;
            }
        } else {
            netType = NetworkType.UNKNOWN;
        }
        return netType;
    }

    /*
     * 调用照相
     */
    public void camera(DeviceLayerCallback<String> cb) {
        // The camera is probed first. If the probe fails, the callback gets the no_permission
        // string at once and no activity starts; the callback is stored only after the check
        // passes.
        if (hasPermissionAndShow(Manifest.permission.CAMERA)) {
            callback = cb;
            getContext().startActivity(this.getIntent(CAMERA));
        } else {
            cb.onFail(getContext().getString(R.string.no_permission));
        }
    }

    /*
     * 调用多张图片
     */
    public void picture(int imageNumber, DeviceLayerCallback<String[]> cb) {
        // No permission check happens here; imageNumber is forwarded under PICTURE_NUM_KEY.
        callback = cb;
        Intent intent = this.getIntent(PICTURE);
        intent.putExtra(PICTURE_NUM_KEY, imageNumber);
        getContext().startActivity(intent);
    }

    public boolean hasPermissionAndShow(String permission) {
        boolean result = true;
        // Only CAMERA and RECORD_AUDIO show a toast; other missing permissions just return false.
        if (!hasPermission(permission)) {
            result = false;
            String message = "";
            switch (permission) {
                case Manifest.permission.CAMERA:
                    message = "没有使用摄像头的权限，请在系统设置里打开。";
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    message = "没有录音的权限，请在系统设置里打开。";
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }

    /**
     * 定制Intent用于在特定的Activity中初始化
     */
    private Intent getIntent(String action) {
        Intent intent = new Intent(getContext(), DeviceLayerActivity.class);
        // NEW_TASK is needed because the activity is started from the Application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        return intent;
    }

    /*
     * 检查手机是否有硬件权限
     */
    public boolean hasPermission(String permission) {
        boolean result = true;
        switch (permission) {
            case Manifest.permission.CAMERA:
                try {
                    // CAMERA is checked by actually opening and releasing the camera, so false
                    // also results when the camera cannot be opened for reasons other than
                    // permission.
                    Camera camera = Camera.open();
                    camera.release();// 释放
                } catch (RuntimeException e) {
                    result = false;
                }
                break;
            default:
                // Every other permission is checked against this package's own grant through
                // PackageManager.
                if (getContext().getPackageManager().checkPermission(permission, getContext().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
                break;
        }
        return result;
    }

    /*
     * 统一处理Activity的回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // With no stored callback, the result is dropped.
        if (callback == null) {// 如果是空，直接返回
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    String file = data.getStringExtra(RESULT_KEY);
                    // 处理callback
                    callback.onSuccess(file);
                    break;
                case PICTURE_REQUEST_CODE:
                    callback.onSuccess(data.getStringArrayExtra(RESULT_KEY));
                    break;
                default:
                    break;
            }
        } else {
            // Any non-OK result, including a cancel, calls onFail(null) whatever the request code.
            callback.onFail(null);
        }
    }

    /*
     * 删除应用的缓存目录内容
     */
    public void cleanInternalCache() {

        deleteFilesInDirectory(getContext().getCacheDir());
    }

    /**
     * 递归删除文件
     *
     * @param file
     */
    private void deleteFilesInDirectory(File file) {

        // Only files are deleted; directories, including the cache root itself, remain in place.
        if (file == null) {
            return;
        } else if (!file.exists()) {
            return;
        } else if (file.isFile()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteFilesInDirectory(f);
            }
        }
    }

    /**
     * 网络类型
     */
    public enum NetworkType {
        /**
         * NULL means no active connection. UNKNOWN covers networks that are neither Wi-Fi nor
         * mobile, plus unmatched mobile subtypes.
         */
        NULL, WIFI, G2, G3, G4, UNKNOWN
    }
}
