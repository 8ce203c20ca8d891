/*
 * Settings screen: a checkbox turns JPush notifications on or off, and click handlers bound
 * through xUtils @Event annotations open password change, the about page, feedback, the share
 * board, cache cleaning, the update check and logout. The checkbox background is drawn from
 * JPush's own stopped state, not from the checked flag. Logout goes back to the tab screen whether
 * the server call succeeds or fails.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CheckUpdateAndInstall;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 设置界面
 */
@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {
	@ViewInject(R.id.check_notify)
	private CheckBox modifyNotifyView;

	@Override
	public void initControl() {
		// The background is picked from the push state when the screen opens, so a push that was
		// stopped earlier shows the closed image.
		modifyNotifyView.setBackgroundResource(JPushInterface
				.isPushStopped(SettingActivity.this) ? R.drawable.set_close
				: R.drawable.set_open);
		modifyNotifyView
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The isChecked argument is ignored. Each toggle flips whatever state
						// JPush reports, and the image follows that state rather than the checked
						// flag.
						if (JPushInterface.isPushStopped(SettingActivity.this)) {
							JPushInterface.resumePush(SettingActivity.this);
							modifyNotifyView
									.setBackgroundResource(R.drawable.set_open);
						} else {
							JPushInterface.stopPush(SettingActivity.this);
							modifyNotifyView
									.setBackgroundResource(R.drawable.set_close);
						}
					}
				});
	}

	@Event(type = View.OnClickListener.class, value = { R.id.layout_changepassword })
	private void onModifyPasswordClick(View view) {
		startActivity(new Intent(this, ChangePasswordActivity.class));
	}

	@Event(type = View.OnClickListener.class, value = { R.id.tv_about })
	private void onAboutAppClick(View view) {
		// BrowserActivity gets the about_app string resource and a page address.
		startActivity(BrowserActivity.getIntent(this, R.string.about_app, "http://www.app-host.example/about_app.html"));
	}

	@Event(type = View.OnClickListener.class, value = { R.id.tv_feedback })
	private void onFeedbackClick(View view) {
		startActivity(new Intent(this, FeedbackActivity.class));
	}

	@Event(type = View.OnClickListener.class, value = { R.id.layout_share })
	private void onShareClick(View view) {
		// The share board is anchored to the bottom of the window's decor view with no offset.
		UrlShareBoard shareBoard = new UrlShareBoard(this);
		shareBoard.setUrl("http://www.clinic-share.example/brancom/share-free/index.php");
		shareBoard.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Event(type = View.OnClickListener.class, value = { R.id.tv_clearcache })
	private void onDelCacheClick(View view) {
		// Only the internal cache is cleaned. The toast is shown as soon as the call returns.
		DeviceLayer.getInstance().cleanInternalCache();
		Toast.makeText(SettingActivity.this, R.string.cache_has_been_clean,
				Toast.LENGTH_SHORT).show();
	}

	@Event(type = View.OnClickListener.class, value = { R.id.layout_update })
	private void onCheckUpdate(View view) {
		// A Handler created here is bound to the UI thread's looper. The start screen makes the
		// same call with false where this one passes true.
		CheckUpdateAndInstall.checkVersion(SettingActivity.this, true, new Handler());
	}

	@Event(type = View.OnClickListener.class, value = { R.id.logout })
	private void onLogoutClick(View view) {
		// Both callbacks do the same thing. The tab screen starts with FLAG_ACTIVITY_CLEAR_TOP, so
		// activities above an existing TabMainActivity, this one included, are cleared whether or
		// not logout succeeded on the server.
		ServerLayer.getInstance().logout(this, new Callback<String>(new Handler()) {

			@Override
			public void onSuccess(String result) {
				startActivity(new Intent(SettingActivity.this,
						TabMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			}

			@Override
			public void onFail(String result, Throwable e, String msg) {
				startActivity(new Intent(SettingActivity.this,
						TabMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			}

		});
	}

}
