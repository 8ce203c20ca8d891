/*
 * Shows the archive page for one stored user. It picks the user id from the cached preference and
 * falls back to the logged-in id, loads that User from UserDao, and gives the same id to a
 * consultation tab and a medical-record tab. The header is filled by initValue, and only when a
 * stored user was found. Each of the two one-time guide dialogs is marked as shown in preferences
 * before it opens. Menu actions and activity results can switch the page to another user by
 * reloading the user and refreshing both fragments.
 */
package com.calbetor.client.phone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.adapter.CommonViewPageAdapter;
import com.zenmebex.common.ui.SlidingTabLayout;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircleImageView;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.fragment.MyMedicalRecordFragment;
import com.calbetor.client.phone.fragment.SearchRecordFragment;

import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 家庭成员 activity
 * 
 */
@ContentView(R.layout.activity_family_archives)
public class FamilyArchivesActivity extends BaseActivity {

	/**
	 * Holds the two tab fragments in the order they are added. The page-change listener depends on
	 * that order.
	 */
	private CommonViewPageAdapter viewPageAdapter;
	private MyMedicalRecordFragment mMyMedicalRecordFragment;
	private SearchRecordFragment mSearchRecordFragment;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	@ViewInject(R.id.family_sliding_tablayout)
	private SlidingTabLayout slidingTabs;
	@ViewInject(R.id.family_viewpager)
	private ViewPager viewPager;
	@ViewInject(R.id.head)
	private CircleImageView head;
	@ViewInject(R.id.activity_name)
	private TextView name;
	@ViewInject(R.id.activity_age)
	private TextView age;
	@ViewInject(R.id.activity_sex)
	private ImageView sex;

	/**
	 * The user shown in the header. It is null when no stored row matches userId, and initValue
	 * and the header click both check for that.
	 */
	private User user;
	/**
	 * Kept as a String because it is passed as a fragment argument and a DAO key. It is replaced
	 * when a result returns a "userId" extra.
	 */
	private String userId;
	/**
	 * Preference keys for the two guides. The stored value equals the key, so any non-empty value
	 * means that guide was already shown.
	 */
	private String GUIDE_FAMILY = "guideFamily";
	private String GUIDE_MEDICAL = "guideMedical";
	/**
	 * Both guides share this field, so the one opened last replaces the reference.
	 */
	private Dialog dialog;
	private ImageView guide_close;

	@Override
	public void initControl() {
		// The cached id is read as a long and turned into text. Only when it reads as -1 is the
		// string "userId" preference used instead.
		userId = String.valueOf(PrefUtil.getLong(this, "cacheUserId"));
		if (userId.equals("-1")) {
			userId = PrefUtil.getString(this, "userId");
		}
		UserDao userDao = new UserDao(this);
		user = userDao.findByKey("userId", userId);
		viewPageAdapter = new CommonViewPageAdapter(getFragmentManager(), this);
		mMyMedicalRecordFragment = new MyMedicalRecordFragment();
		mSearchRecordFragment = new SearchRecordFragment();
		// One Bundle instance is given to both fragments, so both start with the same userId.
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		mSearchRecordFragment.setArguments(bundle);
		mMyMedicalRecordFragment.setArguments(bundle);
		// Adding order fixes the tab positions: 0 is the consultation records tab and 1 is the
		// medical records tab.
		viewPageAdapter.add("咨询记录", mSearchRecordFragment);
		viewPageAdapter.add("个人病历", mMyMedicalRecordFragment);

		viewPager.setAdapter(viewPageAdapter);
		slidingTabs.setViewPager(viewPager);

		// 个人病历指引
		slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Position 1 is the medical-record tab, so this guide appears the first time that
				// tab is selected.
				if (position == 1) {
					if (TextUtils.isEmpty(PrefUtil.getString(FamilyArchivesActivity.this, GUIDE_MEDICAL))) {
						addMedicalGuide();
					}
				}
			}
		});

		// With no stored user, the header views keep their layout defaults.
		if (user != null) {
			initValue();
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * The flag is written before the dialog is built. The guide therefore never shows again, even
	 * if it is never closed through its image.
	 */
	private void addMedicalGuide() {
		PrefUtil.putString(this, GUIDE_MEDICAL, GUIDE_MEDICAL);
		dialog = new Dialog(this, R.style.Dialog_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_guide_add_medical);
		// Touching outside does not close it, so the close image is the way out.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		guide_close = (ImageView) dialog.findViewById(R.id.dialog_guide_medical);
		guide_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK with an empty Intent. The method returns false for every key,
		// back or not.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		return false;
	}

	@Override
	public int getOptionMenuId() {
		// Returns 0 instead of the menu id when more than one user is stored. In that case the
		// family guide is not shown.
		UserDao userDao = new UserDao(this);
		List<User> list = userDao.findAll();
		if (list.size() > 1) {
			return 0;
		}
		// 添加家庭成员指引
		if (TextUtils.isEmpty(PrefUtil.getString(this, GUIDE_FAMILY))) {
			familyAddGuide();
		}
		return R.menu.activity_family_archives_menu;
	}

	private void familyAddGuide() {
		PrefUtil.putString(this, GUIDE_FAMILY, GUIDE_FAMILY);
		dialog = new Dialog(this, R.style.Dialog_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_guide_add_family);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		guide_close = (ImageView) dialog.findViewById(R.id.dialog_guide_add);
		guide_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// One stored user opens AddMemberActivity with request 105. More than one opens the member
		// list and closes this page. With zero users nothing opens.
		if (item.getItemId() == R.id.activity_family_archives) {
			UserDao userDao = new UserDao(this);
			List<User> list = userDao.findAll();
			if (list == null)
				list = userDao.findAll();
			if (list.size() == 1) {
				Intent intent = new Intent(this, AddMemberActivity.class);
				startActivityForResult(intent, 105);
			} else if (list.size() > 1) {
				item.setTitle("");
				Intent intent = new Intent(this, FamilyMembersActivity.class);
				startActivityForResult(intent, 100);
				finish();
			}
		}
		return true;
	}

	/**
	 * The header opens AddMemberActivity in edit mode for the shown user. A blank header (no stored
	 * user) has nothing to edit.
	 */
	@Event(value = R.id.activity_family_archives, type = View.OnClickListener.class)
	private void onAddMemberClick(View view) {
		if (user == null) {
			return;
		}
		Intent intent = new Intent(this, AddMemberActivity.class);
		intent.putExtra("userId", String.valueOf(user.getUserId()));
		intent.putExtra("change", "chage");
		startActivityForResult(intent, 100);
	}

	/**
	 * The name falls back to the mobile number, and the age falls back to "0岁" when empty. Sex "1"
	 * or "2" picks an icon, and any other value leaves it unchanged. Any exception, including one
	 * from a null user, is swallowed and skips the remaining steps.
	 */
	private void initValue() {
		try {
			name.setText(TextUtils.isEmpty(user.getRealName()) ? user.getMobile() : user.getRealName());
			BitmapHelper.setAsyncBitmap(head, user.getHead(), R.drawable.default_head);
			age.setText(TextUtils.isEmpty(user.getAge()) ? "0岁" : user.getAge());
			if (user.getSex().equals("1")) {
				sex.setBackgroundResource(R.drawable.boy);
			} else if (user.getSex().equals("2")) {
				sex.setBackgroundResource(R.drawable.girl);
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 105 result that carries data always returns here. It switches to the member list only
		// when the "none" extra reads "no". A missing extra becomes the text "null" and does not
		// match.
		if (requestCode == 105) {
			if (data != null) {
				Bundle mBundle = data.getExtras();
				if (mBundle != null && "no".equals(String.valueOf(mBundle.getSerializable("none")))) {
					Intent intent = new Intent(this, FamilyMembersActivity.class);
					startActivityForResult(intent, 100);
					finish();
				}
				return;
			}
		}

		// 10001 reloads only the consultation tab, using the current userId.
		if (requestCode == 10001) {
			mSearchRecordFragment.refreshData(userId);
		}

		// Any OK result with extras switches the page to the user in the "userId" extra. If that
		// extra is missing, userId becomes the text "null".
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Bundle mBundle = data.getExtras();
				if (mBundle != null) {
					userId = String.valueOf((mBundle.getSerializable("userId")));
					UserDao userDao = new UserDao(this);
					user = userDao.findByKey("userId", userId);
					initValue();
					mSearchRecordFragment.refreshData(userId);
					mMyMedicalRecordFragment.refreshData(userId);
				}
			}
		}
	}
}
