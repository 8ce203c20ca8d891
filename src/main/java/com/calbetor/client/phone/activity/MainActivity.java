/*
 * Runs the app's main screen. It shows a banner carousel and date-limited button images, both read
 * from cached preferences, and fills the side menu with the stored user. It also polls the server
 * for a pending count that makes the message icon shake, and sends each click to another screen.
 * Screens that need a user go to LoginActivity when no stored mobile and password are found. The
 * static mainHandler runs both the 10-minute poll and the banner rotation, and onDestroy removes
 * both.
 */
package com.calbetor.client.phone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CheckUpdateAndInstall;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.zenmebex.common.utils.SysUtils;
import com.calbetor.client.bussiness.bean.ClickUrl;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.MainImageAdapter;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.bean.Banner;
import com.calbetor.client.phone.bussiness.bean.Icon;
import com.calbetor.client.phone.utils.SlidingMenu;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class MainActivity extends BaseActivity {
	@ViewInject(R.id.head_image)
	private CircularImage headImage;// 主页左边菜单部分，显示头像的imageView
	@ViewInject(R.id.name)
	private TextView name;// 主页左边菜单部分，显示名字的textView
	@ViewInject(R.id.pulseImage)
	private ImageView pulseImage;
	@ViewInject(R.id.logOper)
	private Button logOper;// 主页左边菜单部分，登录或退出登录的按钮
	@ViewInject(R.id.activity_main_menu)
	private ViewGroup mainMenu;
	@ViewInject(R.id.id_menu)
	private SlidingMenu drawerLayout;// 主页的自定义视图，用于显示左边菜单部分
	@ViewInject(R.id.drawer_indicator)
	private ImageView drawerIndicator;// 主页的左边菜单按钮
	@ViewInject(R.id.message)
	private ImageView message;
	@ViewInject(R.id.about_app)
	private ImageButton about;
	@ViewInject(R.id.doctor_list)
	private ImageButton doctorList;
	@ViewInject(R.id.quick_ask)
	private ImageView quickAsk;
	private ChargeDialog chargeDialog;
	String whether;
	float mDensity;
	/**
	 * Static and tied to the main looper, so it outlives any one activity instance; every runnable
	 * posted on it must be removed in onDestroy or it keeps firing against a dead activity.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final float DEGREE_0 = 1.0f;
	private static final float DEGREE_2 = 1.0f;
	private static final float DEGREE_4 = 1.0f;
	private static final float DEGREE_1 = -1.0f;
	private static final float DEGREE_3 = -1.0f;
	private int count;
	private static final int ANIMATION_DURATION = 80;
	private static final int ICON_WIDTH = 80;
	private static final int ICON_HEIGHT = 94;
	private MainImageAdapter adapter;//展示图片的适配器
	private ViewPager viewpager;//展示图片的控件
	private int autoChangeTime = 5000;// 图片轮播的时间
	/**
	 * Assigned only when initViewPager starts auto-rotation (two or more banners), otherwise left
	 * null.
	 */
	private Runnable rotate;// 图片轮播
	private int mCount = 0;
	private String TAG = "zzzzzzzzzzzzzzzzzzz";
	@Override
	public int getLayoutId() {
		return R.layout.activity_main;
	}

	/**
	 * Querying on every resume refreshes the message hint whenever the user comes back, for
	 * example from MessageCenterActivity.
	 */
	protected void onResume() {
		super.onResume();
		queryMessage();
	}
	
	@Override
	public void initControl() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		// The extras bundle is read here but not used further in this method.
		Bundle bundle = getIntent().getExtras();
		initViewPager();
		initIcons();
		fillUserInfo();
		CheckUpdateAndInstall.checkVersion(this, false, mainHandler);
		// Keeps the menu indicator's rotation in step with the drawer: 0 degrees when open, 90
		// when closed, the same values used by onToggleClick, onRightClick and onKeyDown.
		drawerLayout.SlidingMenuListener(new SlidingMenu.SlidingMenuListener() {
			@Override
			public void open() {
				drawerIndicator.setRotation(0);
			}

			@Override
			public void close() {
				drawerIndicator.setRotation(90);
			}
		});
		// Starts the 10-minute message polling. onResume already queries once, so this first
		// delayed post only covers later checks. onDestroy stops it.
		mainHandler.postDelayed(runnable, 600000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing both chains stops the self re-posting poll and the banner rotation; the static
		// handler would otherwise keep running them.
		mainHandler.removeCallbacks(runnable);
		mainHandler.removeCallbacks(rotate);
	}

	/**
	 * Restores the idle icon and stops the shake that startHint begins.
	 */
	private void stopHint(){
		message.setImageResource(R.drawable.drawer_indicator_open3);
		message.clearAnimation();
	}

	private void startHint(){
		message.setImageResource(R.drawable.drawer_indicator_open8);
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.shake);
		message.startAnimation(animation);
	}


	// 定时查询消息，每10分钟一次
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			queryMessage();
			mainHandler.postDelayed(runnable,600000);
		}
	};
	/**
	 * The hint is reset before each request, so the icon shakes only when the latest successful
	 * response reports a positive count; a null result, bad JSON or a failed call leaves it
	 * stopped.
	 */
	private void queryMessage(){
		stopHint();
		NetAccess.postForJSONResult("getLetters.action",new HashMap<String, String>(), new Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {
				if (result == null) {
					stopHint();
					return;
				}
				try {
					// "content" holds a JSON text rather than an object, so it is parsed a second
					// time; userPaysNum "2" then starts the hint while "0" leaves it idle.
					JSONObject re = new JSONObject(result.getString("content"));
					String userPaysNum = re.getString("userPaysNum");
					if (Integer.valueOf(userPaysNum) > 0)
						startHint();
				} catch (JSONException e) {
					stopHint();
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				stopHint();
			}
		}, true);
	}
	
	/**
	 * Takes the first icon entry whose date window contains now and whose cache folder exists,
	 * swaps in each of the three button images whose png is present, then stops. Entries with
	 * unparsable dates are skipped, and if none match the buttons keep their layout images.
	 */
	private void initIcons(){
		List<Icon> icons = Icon.fromJsonArray(PrefUtil.getString(this, "icons", null));
		Date now = new Date();
		for(Icon icon : icons){
			try {
				Date start = SysUtils.convertStringToDate(icon.start);
				Date end = SysUtils.convertStringToDate(icon.end);
				// The window is inclusive: a time equal to start or end still counts as active.
				if(now.compareTo(start) < 0 || now.compareTo(end) > 0){
					continue;
				}
				File dir = new File(getCacheDir(),icon.localUrl);
				if(!dir.exists()){
					continue;
				}
				File file = new File(dir.getAbsolutePath(),"about_app.png");
				if(file.exists()){
					about.setImageURI(Uri.fromFile(file));
				}
				file = new File(dir.getAbsolutePath(),"doctor_list.png");
				if(file.exists()){
					doctorList.setImageURI(Uri.fromFile(file));
				}
				file = new File(dir.getAbsolutePath(),"quick_ask.png");
				if(file.exists()){
					quickAsk.setImageURI(Uri.fromFile(file));
				}
				break;
			} catch (ParseException e) {
				continue;
			}
		}
	}

	/**
	 * Builds the carousel from getBanners, which always returns at least one path, then wires the
	 * adapter into the pager.
	 */
	private void initViewPager(){
		adapter = new MainImageAdapter(this);
		List<String> bitmaps = getBanners();
		// The adapter pages ClickUrl entries; the main screen's banners open no link of their own.
		List<ClickUrl> urls = new ArrayList<ClickUrl>();
		for (String path : bitmaps) {
			ClickUrl url = new ClickUrl();
			url.setUrl(path);
			url.setClickUrl("");
			urls.add(url);
		}
		adapter.change(urls);
		viewpager = (ViewPager) findViewById(R.id.activity_main_ima);
		viewpager.setAdapter(adapter);
		// Auto-rotation runs only with two or more images. The runnable wraps from the last page
		// back to 0 and re-posts itself every autoChangeTime (5000 ms) until onDestroy removes it.
		if (bitmaps.size() > 1) {
			mainHandler.postDelayed(
					rotate = new Runnable() {
						@Override
						public void run() {
							// Wraps past the last page: with 3 pages, item 2 becomes 3, which is
							// not below getCount, so it resets to 0.
							int nowCount = viewpager.getCurrentItem();
							++nowCount;
							if (nowCount >= adapter.getCount()) {
								nowCount = 0;
							}
							viewpager.setCurrentItem(nowCount, true);
							mainHandler.postDelayed(this, autoChangeTime);
						}
					}, autoChangeTime);
		}
	}

	/**
	 * Returns without moving for negative positions or ones above adapter.getCount().
	 */
	private void setCurView(int position) {
		if (position < 0 || position > adapter.getCount()) {
			return;
		}
		viewpager.setCurrentItem(position);
	}

	/**
	 * Uses only the first banner whose date window contains now. For each index it takes the
	 * cached local file when it exists and the remote URL at the same index otherwise, so
	 * localUrls and remoteUrls must line up index by index. When no banner qualifies, a single
	 * bundled default image is returned.
	 */
	private List<String> getBanners() {
		List<String> files = new ArrayList<String>();
		List<Banner> banners = Banner.fromJsonArray(PrefUtil.getString(this, "banners", null));
		Date now = new Date();
		for(Banner banner : banners){
			try {
				Date start = SysUtils.convertStringToDate(banner.start);
				Date end = SysUtils.convertStringToDate(banner.end);
				if(now.compareTo(start) < 0 || now.compareTo(end) > 0){
					continue;
				}
				for(int i = 0; i < banner.localUrls.size(); i++){
					String url = banner.localUrls.get(i);
					File file = new File(getCacheDir(),url);
					if(file.exists()){
						files.add(file.getAbsolutePath());
					}else{
						files.add(banner.remoteUrls.get(i));
					}
				}
				// Returning inside the loop means later active banners are never used.
				return files;
			} catch (ParseException e) {
				continue;
			}
		}
		files.add(SysUtils.getAssetsFile(this,"defaultBanner1.png"));
		return files;
	}

	/**
	 * 懒人咨询充值弹窗
	 */
	private void chargeDialog() {
		chargeDialog = new ChargeDialog(this, R.style.NoBorderDialogTheme);
		chargeDialog.showDialog(R.layout.dialog_charge, 0, -100, 1);

		// The listener is attached only if the shown layout contains dialog_charge_re; tapping it
		// closes the dialog before opening VideoWaitActivity.
		View view = chargeDialog.findViewById(R.id.dialog_charge_re);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					chargeDialog.dismiss();
					startActivity(new Intent(MainActivity.this,VideoWaitActivity.class));
				}
			});
		}
		chargeDialog.show();
	}

	@Event(type = View.OnClickListener.class, value = R.id.drawer_indicator)
	private void onToggleClick(View view) {
		if (drawerLayout.isOpened()) {
			drawerIndicator.setRotation(0);
		} else {
			drawerIndicator.setRotation(90);
		}
		drawerLayout.toggle();
	}

	/**
	 * A non-empty stored "mobile" counts as logged in; the name shows realName and falls back to
	 * mobile. onStart and both logout callbacks call it, so the menu follows the login state.
	 */
	private void fillUserInfo() {
		String mobile = PrefUtil.getString(this, "mobile");
		String realName = PrefUtil.getString(this, "realName");
		if (!TextUtils.isEmpty(mobile)) {
			name.setText(TextUtils.isEmpty(realName) ? mobile : realName);
			BitmapHelper.setAsyncBitmap(headImage, PrefUtil.getString(this, "head"), R.drawable.default_head);
			logOper.setText(R.string.logout);
		} else {
			name.setText(getString(R.string.no_login));
			headImage.setImageResource(R.drawable.default_head);
			logOper.setText(getString(R.string.loginOrRegister));
		}
	}

	/**
	 * 问诊记录
	 * 
	 * @param view
	 *          问诊记录按钮
	 */
	@Event(type = View.OnClickListener.class, value = R.id.save_data)
	private void onConsultationClick(View view) {
		// Needs both mobile and password. Without them it opens login with the target class name
		// under "redirect"; the same check recurs in the other guarded handlers.
		String mobile = PrefUtil.getString(this, "mobile");
		String password = PrefUtil.getString(this, "password");
		if (mobile.isEmpty() || password.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("redirect", SearchRecordActivity.class.getName());
			startActivity(intent);
		} else {
			startActivity(new Intent(this, SearchRecordActivity.class));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Animation pulseAnim = AnimationUtils.loadAnimation(this, R.anim.pulse_button);
		pulseImage.startAnimation(pulseAnim);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ViewGroup.LayoutParams layoutParams =  mainMenu.getLayoutParams();
		layoutParams.height = metrics.heightPixels;
		layoutParams.width = metrics.widthPixels;
		mainMenu.setLayoutParams(layoutParams);
	}

	/**
	 * 视图旋转
	 */
	@Event(type = View.OnClickListener.class, value = R.id.message)
	private void onRightClick(View view) {
		// Closes the menu and resets the indicator directly rather than toggling, so it is a no-op
		// on the menu state when it is already closed.
		drawerLayout.closeMenu();
		drawerIndicator.setRotation(0);
	}

	/**
	 * 关于应用
	 * 
	 * @param view
	 *          关于应用按钮
	 */
	@Event(type = View.OnClickListener.class, value = R.id.about_us)
	private void onAboutAppClick(View view) {
		// Opens the same page as onAboutUsClick, under the same title.
		startActivity(BrowserActivity.getIntent(this, R.string.about_app, "http://www.app-host.example/about_app.html"));
	}

	/**
	 * 个人中心
	 * 
	 * @param view
	 *          个人中心按钮
	 */
	@Event(type = View.OnClickListener.class, value = R.id.click_percer)
	private void onPercerClick(View view) {
		String mobile = PrefUtil.getString(this, "mobile");
		String password = PrefUtil.getString(this, "password");
		if (mobile.isEmpty() || password.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("redirect", PersonCenterActivity.class.getName());
			startActivity(intent);
		} else {
			startActivity(new Intent(this, PersonCenterActivity.class));
		}
	}

	/**
	 * 关于我们
	 * 
	 * @param view
	 *          关于我们
	 */
	@Event(type = View.OnClickListener.class, value = R.id.about_us_detail)
	private void onAboutUsClick(View view) {
		startActivity(BrowserActivity.getIntent(this, R.string.about_app, "http://www.app-host.example/about_app.html"));
	}

	/**
	 * 名医列表
	 * 
	 * @param view
	 *          名医列表按钮
	 */
	@Event(type = View.OnClickListener.class, value = R.id.doctor_list)
	private void onDoctorListClick(View view) {
		startActivity(new Intent(this, DoctorListActivity.class));
	}

	/**
	 * 消息界面
	 * 
	 * @param view
	 */

	@Event(type = View.OnClickListener.class, value = R.id.message_detail)
	private void onMessageClick(View view) {
		// Unlike the other guarded handlers, no "redirect" extra is passed, so after login the
		// user is not sent on to the message screen.
		String mobile = PrefUtil.getString(this, "mobile");
		String password = PrefUtil.getString(this, "password");
		if (mobile.isEmpty() || password.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			// Started for result with request code 10001; when the user returns, onResume queries
			// the message count again.
			startActivityForResult(new Intent(this, MessageCenterActivity.class), 10001);
		}
	}

	/**
	 * 个人中心
	 * 
	 * @param view
	 */
	@Event(type = View.OnClickListener.class, value = {R.id.iv_menu_head, R.id.head_image })
	private void onPersonCenterClick(View view) {
		String mobile = PrefUtil.getString(this, "mobile");
		String password = PrefUtil.getString(this, "password");
		if (mobile.isEmpty() || password.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("redirect", PersonCenterActivity.class.getName());
			startActivity(intent);
		} else {
			startActivity(new Intent(this, PersonCenterActivity.class));
		}
	}

	/**
	 * 意见反馈
	 * 
	 * @param view
	 *          意见反馈
	 */
	@Event(type = View.OnClickListener.class, value = R.id.feedback)
	private void onFeedbackClick(View view) {
		startActivity(new Intent(this, FeedbackActivity.class));
	}

	/**
	 * 给个赞
	 * 
	 * @param view
	 *          给个赞
	 */
	@Event(type = View.OnClickListener.class, value = R.id.share)
	private void onShareClick(View view) {
		UrlShareBoard shareBoard = new UrlShareBoard(this);
		shareBoard
				.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 随到随问
	 * 
	 * @param view
	 *          随到随问按钮
	 */
	@Event(type = View.OnClickListener.class, value = R.id.quick_ask)
	private void onQuickAsk(View view) {
		// Logged-in users go through loading(), which checks for unpaid bills before any
		// consultation starts.
		String mobile = PrefUtil.getString(this, "mobile");
		String password = PrefUtil.getString(this, "password");
		if (mobile.isEmpty() || password.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("redirect", VideoWaitActivity.class.getName());
			startActivity(intent);
		} else {
			loading();
		}
	}

	/**
	 * Asks for the user's pay records with payStatus "1" and payType "payment". With no "List"
	 * array in the response, the user goes to KindlyReminderActivity with the price. Otherwise an
	 * alert asks them to pay the outstanding bill first.
	 */
	private void loading() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("payStatus", "1");
		map.put("payType", "payment");
		NetAccess.postForJSONResult("queryUserPays.action", map, new Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					final String price = result.getString("price");
					if (result.optJSONArray("List") == null) {
						Intent intent = new Intent(MainActivity.this, KindlyReminderActivity.class);
						intent.putExtra("price", price);
						startActivity(intent);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage("您尚有一笔未付款账单，请支付后再进行咨询。");
						builder.setPositiveButton("去支付", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Only the first entry of "List" is passed on; its fields go to
								// BillDetailsNoPayActivity, with payStatus sent under the key
								// "payStauts" as that screen reads it.
								JSONArray jsonArray = result.optJSONArray("List");
								try {
									String price = result.getString("price");
									Intent intent = new Intent(MainActivity.this, BillDetailsNoPayActivity.class);
									intent.putExtra("fee", price);
									intent.putExtra("seqId", jsonArray.getJSONObject(0).getString("seqId"));
									intent.putExtra("createDate", jsonArray.getJSONObject(0).getString("createDate"));
									intent.putExtra("payId", jsonArray.getJSONObject(0).getString("payId"));
									intent.putExtra("payStauts", jsonArray.getJSONObject(0).getString("payStatus"));
									startActivity(intent);
								} catch (Exception e) {
								}
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				// Any failed request shows the same short no-network toast.
				Toast.makeText(MainActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
			}
		}, true);
	}

	@Event(type = View.OnClickListener.class, value = R.id.logOper)
	private void onLogOperClick(View view) {
		if (TextUtils.isEmpty(PrefUtil.getString(this, "mobile"))) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
			ServerLayer.getInstance().logout(this, new Callback<String>(mainHandler) {
				@Override
				public void onSuccess(String result) {
					progressDialog.dismiss();
					fillUserInfo();
				}

				@Override
				public void onFail(String result, Throwable e, String msg) {
					progressDialog.dismiss();
					fillUserInfo();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		// Refilling on every start shows a login or logout done on another screen as soon as the
		// user returns.
		super.onStart();
		fillUserInfo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the menu open only closes it and skips super, so the activity stays. Back with
		// it closed goes to the default handling. Any other key returns false without calling
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下返回键,并且侧边栏是打开状态，关闭侧边
			if (drawerLayout.isOpened()) {
				drawerIndicator.setRotation(0);
				drawerLayout.toggle();
				return false;
			} else {// 侧边栏是关闭状态，关闭当前Activity
				return super.onKeyDown(keyCode, event);
			}
		}
		return false;
	}

}
