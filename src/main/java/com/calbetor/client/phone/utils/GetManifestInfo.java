/*
 * Reads the app's own package info from the PackageManager and returns its version name or version
 * code. Both methods look up the current package with flags 0. If the lookup throws
 * NameNotFoundException they print the stack trace and return a fallback: a fixed Chinese text for
 * the name and 0 for the code.
 */
package com.calbetor.client.phone.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GetManifestInfo {
	/**
	 * 获取应用的version，需要在AndroidManifest.xml中定义，如下： <manifest
	 * android:versionName="2.2.0"> 此函数将返回 2.2.0
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		String version = "未获取到";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			// versionName is null when the manifest sets none, so callers may get null as well as
			// the fallback text.
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * 获取应用的version，需要在AndroidManifest.xml中定义，如下： <manifest
	 * android:versionCode="105" /> 此函数则返回 105
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
