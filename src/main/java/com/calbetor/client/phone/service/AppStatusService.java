/*
 * Started service that runs a background loop checking the server session. Each onStartCommand
 * caches the ActivityManager and package name, then starts its own thread that sleeps ten minutes
 * and calls ServerLayer's JudgmentSession, repeating while isStop stays false. isAppOnForeground
 * reports whether the app's own process is in the foreground and needs those cached fields set
 * first. Binding is not supported.
 */
package com.calbetor.client.phone.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.List;

public class AppStatusService extends Service {
	private boolean isStop = false;
	private ActivityManager activityManager;
	private String packageName;

	public AppStatusService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		packageName = this.getPackageName();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Check the session every ten minutes
					while (!isStop) {
						// The sleep comes before the check, so the first call happens ten minutes
						// after start; an interrupt ends the loop through the catch.
						Thread.sleep(600 * 1000);
						if (isAppOnForeground()) {
							ServerLayer.getInstance().JudgmentSession();
						} else {
							ServerLayer.getInstance().JudgmentSession();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		thread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 程序是否在前台运行
	 * 
	 * @return
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// No process list at all is treated as not in the foreground.
		if (appProcesses == null)
			return false;

		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
