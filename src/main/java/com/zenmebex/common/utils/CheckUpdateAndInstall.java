/*
 * Checks a version endpoint and installs updates. init stores the endpoint, channel and flag,
 * which both checks post together with the installed versionCode. checkVersion shows an update
 * dialog built from the response. On confirm, update queues the APK download through
 * DownloadManager and registers the shared receiver, which starts installation when the download
 * completes and then unregisters. The listening flag stops a second download from starting while
 * one is pending.
 */
package com.zenmebex.common.utils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.zenmebex.common.R;
import com.zenmebex.common.net.NetAccess;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本的工具类
 * 
 */
public class CheckUpdateAndInstall {

	/**
	 * Set by init, which must run before either check because the requests read these fields.
	 */
	private static String versionUrl;
	private static String softChannel;
	private static String clientFlag;
	/**
	 * Message what sent to the caller's handler whenever the check flow ends in a way that lets
	 * the app continue.
	 */
	public static int CHECK_UPDATE_AND_INSTALL_MSG = 42;
	/**
	 * When set, a finished download goes to PackageUtils.installAndRestart instead of the system
	 * installer screen.
	 */
	private static boolean isRogue = false;

	public static void init(String url, String channel, String flag) {
		versionUrl = url;
		softChannel = channel;
		clientFlag = flag;
	}

	public static void setIsRogue(boolean flag) {
		isRogue = flag;
	}

	/**
	 * Returns true only when the response parses and its forcedUpdate field equals "1"; a missing
	 * package, failed request, empty body or JSON error all give false.
	 */
	public static boolean isForceUpdate(Context context) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		Map<String, String> paramsmap = new HashMap<String, String>();
		paramsmap.put("version", Integer.toString(pi.versionCode));
		paramsmap.put("channel", softChannel);
		paramsmap.put("flag", clientFlag);
		String res = null;
		try {
			res = NetAccess.postSync(versionUrl, paramsmap);
		} catch (Throwable error) {
			error.printStackTrace();
		}
		if (res != null && !res.isEmpty()) {
			try {
				JSONObject rst = new JSONObject(res);
				String force = rst.getString("forcedUpdate");
				return force.equals("1");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * The handler must be non-null: the Callback posts results through it, and several branches
	 * send to it without a check. It receives CHECK_UPDATE_AND_INSTALL_MSG on an empty response, a
	 * parse error, a request failure, a cancel, or confirmation of an optional update, but not
	 * after confirming a forced one.
	 */
	public static void checkVersion(final Context context, final boolean showHint, final Handler handler) {
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		HashMap<String, String> paramsmap = new HashMap<String, String>();
		paramsmap.put("version", Integer.toString(pi.versionCode));
		paramsmap.put("channel", softChannel);
		paramsmap.put("flag", clientFlag);
		NetAccess.postForRawResult(versionUrl, paramsmap, new Callback<String>(handler) {

			@Override
			public void onSuccess(String result) {
				boolean success = false;
				if (result != null && !result.isEmpty()) {
					success = true;
				}
				if (!success) {
					if (showHint) {
						Toast.makeText(context, R.string.no_update_message, Toast.LENGTH_SHORT).show();
					}
					handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);

				} else {
					try {
						JSONObject json_result = new JSONObject(result);
						String desc = json_result.getString("updateDescription");
						final String force = json_result.getString("forcedUpdate");
						final String url = json_result.getString("remark");
						// The dialog cannot be dismissed, so the user must pick a button; the
						// remark field holds the download URL.
						AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(R.string.update_title).setCancelable(false).setMessage(desc)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										update(context, url);
										if (handler != null && force.equals("0")) {
											handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
										}
									}
								});
						// A Cancel button is offered only when forcedUpdate is "0"; with any other
						// value, confirming is the only way out.
						if (force.equals("0")) {
							dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (handler != null) {
										handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
									}
								}
							});
						}

						dialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
					}
				}
			}

			@Override
			public void onFail(String result, Throwable error, String message) {
				handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
			}
		}, false);
	}

	/**
	 * Synchronized and guarded by listening, so overlapping confirms queue only one download; the
	 * flag stays set until the receiver sees a completed download.
	 */
	static synchronized void update(Context context, String url) {
		if (DownloadCompleteReceiver.listening) {
			return;
		}
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		req.setDescription(context.getResources().getString(R.string.update_title));
		req.setTitle(title);
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);// 只允许WIFI下载
		req.allowScanningByMediaScanner();
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The APK is saved in the public Downloads folder under the application's name attribute
		// plus .apk.
		req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, context.getApplicationInfo().name + ".apk");
		// The receiver is registered before the download is enqueued, so the completion broadcast
		// cannot arrive before it listens.
		context.getApplicationContext().registerReceiver(DownloadCompleteReceiver.getInstance(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(req);
		DownloadCompleteReceiver.listening = true;
	}

	static class DownloadCompleteReceiver extends BroadcastReceiver {

		/**
		 * One shared instance, so the object unregistered in onReceive is the same one that update
		 * registered.
		 */
		private static DownloadCompleteReceiver instance;
		public static boolean listening = false;

		public static DownloadCompleteReceiver getInstance() {
			if (instance == null) {
				instance = new DownloadCompleteReceiver();
			}
			return instance;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancels all of the app's notifications, including the completion notice, then
			// resolves the downloaded file from the broadcast's download id.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				// 获取下载ID
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri installUri = dm.getUriForDownloadedFile(id);
				if (installUri != null) {
					if (isRogue) {
						Cursor download = dm.query(new DownloadManager.Query().setFilterById(id));
						if (download.moveToFirst()) {
							PackageUtils.installAndRestart(context, Uri.parse(download.getString(download.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
						}
						download.close();
					} else {
						// NEW_TASK is required because the install screen is started from a
						// receiver context, not an activity.
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(installUri, "application/vnd.android.package-archive");
						install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(install);
					}
				}
				// Unregistering and clearing listening happen whether or not installation started,
				// so a later update can queue a new download.
				context.unregisterReceiver(getInstance());
				listening = false;
			}

		}
	}
}
