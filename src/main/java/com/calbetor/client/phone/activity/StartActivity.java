/*
 * Splash screen. After a version check it downloads the theme, and if a mobile number and password
 * are stored it logs in and starts AppStatusService; every path then moves on through
 * goMainActivity. goMainActivity sends the first run to the guide screen. On later runs it shows a
 * randomly picked advertisement for three seconds with a skip button, or opens the tab screen
 * directly when no advertisement is active. The login outcome travels on in the shared whether
 * field as the "whether" extra: "success" or "fail", and null when no login was tried or the
 * password was rejected. Without a network a toast is shown and the tabs open at once.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CheckUpdateAndInstall;
import com.zenmebex.common.utils.PrefUtil;
import com.zenmebex.common.utils.SysUtils;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.bean.Banner;
import com.calbetor.client.phone.service.AppStatusService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 启动闪屏界面
 */
public class StartActivity extends BaseActivity {
	// 延迟3秒
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	/**
	 * Static and bound to the main looper. It is handed to the theme and advertisement downloads
	 * and to the login callback.
	 */
	private static Handler mainHandler = new Handler(
			Looper.getMainLooper());
	private String iconName;

	List<String> list = new ArrayList<String>();
	@ViewInject(R.id.strat_ima)
	private ImageView strat_ima;
	@ViewInject(R.id.start_skip)
	private TextView start_skip;
	/**
	 * Instance handler that holds the pending toMainRunnable, so onSkipClick can cancel it through
	 * the same handler.
	 */
	private Handler handler = new Handler();

	@Override
	public int getLayoutId() {
		return R.layout.activity_start;
	}

	@Override
	public void initControl() {

		// The launch URI and its parts are only printed to standard output; none of them feed the
		// later flow.
		Intent intents = getIntent();
		String scheme = intents.getScheme();
		Uri uri = intents.getData();
		System.out.println("scheme:" + scheme);
		if (uri != null) {
			String host = uri.getHost();
			String dataString = intents.getDataString();
			String id = uri.getQueryParameter("d");
			String path = uri.getPath();
			String path1 = uri.getEncodedPath();
			String queryString = uri.getQuery();
			System.out.println("host:" + host);
			System.out.println("dataString:" + dataString);
			System.out.println("id:" + id);
			System.out.println("path:" + path);
			System.out.println("path1:" + path1);
			System.out.println("queryString:" + queryString);
		}
		// Translucent status and navigation flags let the splash image extend under the system
		// bars.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		// Everything after this point runs only when the version check sends a message to this
		// handler.
		CheckUpdateAndInstall.checkVersion(this, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetAccess.isNetworkAvailable(StartActivity.this)) {
					// 下载主题
					ServerLayer.getInstance().downloadTheme(mainHandler);
					// A null or empty mobile number or password counts as no saved login, because
					// TextUtils.isEmpty is true for both.
					if (TextUtils.isEmpty(PrefUtil.getString(StartActivity.this,
							"mobile"))
							|| TextUtils.isEmpty(PrefUtil.getString(StartActivity.this,
									"password"))) {
						// 无自动登录信息
						goMainActivity();
					} else {
						login();
						// 开启服务
						Intent intent = new Intent(StartActivity.this, AppStatusService.class);
						startService(intent);
					}
					// 取最新专家医生
					ServerLayer.getInstance().queryDoctorAndMedIntion();
				} else {
					Toast.makeText(StartActivity.this, "当前没有网络!", Toast.LENGTH_SHORT).show();
					goMainActivity();
				}
			}
		});
	}

	/**
	 * Clock fields shared by the login callbacks. Each is a two-digit string cut from "yyyy-MM-dd
	 * HH:mm:ss" text; for a time ending in 10:07:58, sec is "58" and min is "07".
	 */
	String time;
	String sec;
	String newSec;
	String newMin;
	String whether;
	String min;
	String iconStar;
	String iconEnd;
	SimpleDateFormat df;
	String newData;

	/**
	 * 帐号登录
	 */
	private void login() {
		Callback<JSONObject> cb = new Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time = df.format(new Date()).toString();
				sec = time.substring(time.length() - 2, time.length());// 秒
				min = time.substring(time.length() - 5, time.length() - 3);// 分
				// The advertisement download is started and the clock is read again at once, so
				// the checks below compare two readings taken inside this callback.
				ServerLayer.getInstance().downloadAdvertisement(mainHandler);
				time = df.format(new Date()).toString();
				newSec = time.substring(time.length() - 2, time.length());// 秒
				newMin = time.substring(time.length() - 5, time.length() - 3);// 分
				// A new minute smaller than the first, as in 59 followed by 00, means the hour
				// rolled over, and the screen moves on at once.
				if (Integer.parseInt(min) > Integer.parseInt(newMin)) {
					whether = "success";
					goMainActivity();
				} else {
					// More than three seconds elapsed also moves on at once. Otherwise the move
					// waits 3000 minus both second values; for sec 20 and newSec 21 that is 3000 -
					// 21 - 20 = 2959 ms.
					if (Integer.parseInt(newSec) > Integer.parseInt(sec)
							&& Integer.parseInt(newSec) - Integer.parseInt(sec) > 3) {
						whether = "success";
						goMainActivity();
					} else {
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								whether = "success";
								goMainActivity();
							}
						}, SPLASH_DISPLAY_LENGHT
								- Integer.parseInt(newSec)
								- Integer.parseInt(sec));
					}
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				// Stored credentials are removed on a wrong password, and the tabs open at once.
				if (msg.contains("密码错误")) {
					PrefUtil.remove(StartActivity.this, "mobile");
					PrefUtil.remove(StartActivity.this, "password");
					Intent mainIntent = new Intent(StartActivity.this, TabMainActivity.class);
					// No value has been assigned to whether on this path before it is sent.
					mainIntent.putExtra("whether", whether);
					startActivity(mainIntent);
					finish();
					return;
				}
				// A refused connection is recognised from the exception text and moves on at once
				// with "fail".
				if (e.toString().contains("java.net.ConnectException")) {
					whether = "fail";
					goMainActivity();
				} else if (df == null) {
					// 登录从未成功过，没有可比较的起始时间
					whether = "fail";
					goMainActivity();
				} else {
					// The same elapsed-time rule as in onSuccess applies, measured against sec and
					// min from that earlier callback. newData keeps the "yyyy-MM-dd" part of the
					// time.
					time = df.format(new Date()).toString();
					newSec = time.substring(time.length() - 2, time.length());// 秒
					newMin = time.substring(time.length() - 5, time.length() - 3);// 分
					newData = time.substring(0, 10);
					if (Integer.parseInt(min) > Integer.parseInt(newMin)) {
						whether = "fail";
						goMainActivity();
					} else {
						if (Integer.parseInt(newSec) > Integer.parseInt(sec)
								&& Integer.parseInt(newSec)
										- Integer.parseInt(sec) > 3) {
							whether = "fail";
							goMainActivity();
						} else {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									whether = "fail";
									goMainActivity();
								}
							}, SPLASH_DISPLAY_LENGHT
									- Integer.parseInt(newSec)
									- Integer.parseInt(sec));
						}
					}
				}
			}
		};
		ServerLayer.getInstance().login(null, null, cb);
	}

	private void goMainActivity() {
		// The flag reads false before the first pass through here and is stored as true during it,
		// so only that first pass opens the guide.
		boolean isFirstRun = PrefUtil.getBoolean(this, "isFirstRun");
		if (!isFirstRun) {
			PrefUtil.putBoolean(this, "isFirstRun", true);
			// 第一次运行，进入引导界面
			Intent mainIntent = new Intent(this, GuideActivity.class);
			mainIntent.putExtra("whether", whether);
			startActivity(mainIntent);
			finish();
		} else {
			// 使用广告
			// 如果没有广告直接进入main界面
			List<String> advert = getAdvert();
			// getAdvert returns the images of the first banner active now. An empty list sends the
			// user straight to the tabs.
			if (advert.isEmpty()) {
				Intent mainIntent = new Intent(this, TabMainActivity.class);
				mainIntent.putExtra("whether", whether);
				startActivity(mainIntent);
				finish();
			} else {
				start_skip.setVisibility(View.VISIBLE);
				int num = advert.size();
				Random random = new Random();
				// nextInt(num) yields an index from 0 to num - 1; three images give 0, 1 or 2.
				int select = random.nextInt(num);
				BitmapHelper.setAsyncBitmap(strat_ima, advert.get(select), 0);
				// The tab screen opens after 3000 ms unless the skip button removes this runnable
				// first.
				handler.postDelayed(toMainRunnable, SPLASH_DISPLAY_LENGHT);
			}
		}
	}

	private Runnable toMainRunnable = new Runnable() {

		@Override
		public void run() {
			Intent mainIntent = new Intent(StartActivity.this, TabMainActivity.class);
			mainIntent.putExtra("whether", whether);
			startActivity(mainIntent);
			finish();
		}
	};

	@Event(type = View.OnClickListener.class, value = { R.id.start_skip })
	private void onSkipClick(View view) {
		// Removing the pending runnable stops toMainRunnable from opening a second tab screen
		// after this one.
		handler.removeCallbacks(toMainRunnable);

		Intent mainIntent = new Intent(StartActivity.this, TabMainActivity.class);
		mainIntent.putExtra("whether", whether);
		startActivity(mainIntent);
		finish();
	}

	private List<String> getAdvert() {
		List<String> files = new ArrayList<String>();
		// Banners are read from the "advertisement" preference as a JSON array. A banner whose
		// dates fail to parse is skipped.
		List<Banner> advert = Banner.fromJsonArray(PrefUtil.getString(StartActivity.this,
				"advertisement", null));
		Date now = new Date();
		for (Banner banner : advert) {
			try {
				Date start = SysUtils.convertStringToDate(banner.start);
				Date end = SysUtils.convertStringToDate(banner.end);
				// Start and end are both inclusive, and the loop stops at the first banner whose
				// range covers now.
				if (now.compareTo(start) >= 0 && now.compareTo(end) <= 0) {
					// Each local name is looked up in the app cache directory, falling back to the
					// remote URL at the same index, so the localUrls and remoteUrls lists must
					// line up index by index.
					for(int i = 0;i < banner.localUrls.size();i++) {
						String url = banner.localUrls.get(i);
						File file = new File(getCacheDir(), url);
						if (file.exists()) {
							files.add(file.getAbsolutePath());
						} else {
							files.add(banner.remoteUrls.get(i));
						}
					}
					break;
				}
			} catch (ParseException e) {

			}

		}
		return files;
	}

}
