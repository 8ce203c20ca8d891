package com.zenmebex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 应用安装工具
 */
public class PackageUtils {

    /**
     * Installs the APK silently through a root shell and starts the app again afterwards. The
     * restart is part of the same root command because installing replaces, and so ends, this
     * process. Without root (or if the install fails) the system installer is opened instead.
     */
    public static void installAndRestart(Context context, String apkPath) {
        String command = "pm install -r '" + apkPath + "'";
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            command += " && am start -n " + launch.getComponent().flattenToShortString();
        }
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            if (process.waitFor() == 0) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }
}
