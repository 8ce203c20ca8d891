/*
 * Adds a new family member or edits an existing one, and the mode depends on whether the launching
 * intent carries extras. In edit mode the "userId" extra selects a stored User, each field change
 * is posted at once to "uptUserInfo.action", and each reply is written back to the local store
 * through updata. In add mode edits stay in the views and fields until the menu's save action
 * sends them together to "saveFamilyMember.action". Place comes from three chained wheels fed by
 * SelectAddressUtil, and street from a bundled JSON asset keyed by district id. Tag lists
 * (allergies and histories) are read from the local TagDao in add mode and from the server in edit
 * mode, then handed to other screens under request code 1001.
 */
package com.calbetor.client.phone.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.devicelayer.DeviceLayerCallback;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.zenmebex.common.utils.SysUtils;
import com.calbetor.client.bussiness.bean.Tag;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.TagDao;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.dialog.InputDataDialog;
import com.calbetor.client.phone.dialog.InputTextDialog;
import com.calbetor.client.phone.utils.SelectAddressUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_add_member)
public class AddMemberActivity extends BaseActivity implements
		OnWheelChangedListener {
	/****新增成员******/
	private static final int PHOTO_ZOOM_REQUEST_CODE = 200;
	@ViewInject(R.id.member_head) // 头像
	private CircularImage member_head;
	@ViewInject(R.id.member_name) // 姓名
	private TextView member_name;
	@ViewInject(R.id.member_sex) // 性别
	private TextView member_sex;
	@ViewInject(R.id.member_birthday) // 出生日期
	private TextView member_birthday;
	@ViewInject(R.id.member_place) // 所在地
	private TextView member_place;
	@ViewInject(R.id.member_hight) // 身高
	private TextView member_hight;
	@ViewInject(R.id.member_weight) // 体重
	private TextView member_weight;
	@ViewInject(R.id.and_me)
	private TextView andMe;
	/**
	 * Dialog index 0 is male and 1 is female; onSexClick maps these to the server codes "1" and
	 * "2", and initValue maps them back.
	 */
	private String[] singleChoiceItems = { "男", "女" };
	/**
	 * Holds the dialog index (0 or 1), not the server code; it is only applied when the positive
	 * button is pressed.
	 */
	private int select_sex; // 选择的性别
	/**
	 * Shared by the place dialog and the street dialog, so it always refers to whichever of the
	 * two was opened last; each confirm button cancels it through this field.
	 */
	private Dialog dialog;
	/**
	 * Set by updateAreas from the city wheel's current item, and used as the key into the district
	 * maps.
	 */
	private String mCurrentCityName;
	/**
	 * Street names for the current district, filled by initStreetDatas; indexes match the
	 * positions of the street wheel.
	 */
	private String[] mStreetDatas;
	/**
	 * District id taken from mAreaIdMap at the same index as the district name; it is sent as
	 * communityId and used as the street lookup key in add mode.
	 */
	String mCurrentId;
	private Button mStreetYes;
	private WheelView mStreet;
	/**
	 * Updated by updateStreets whenever the street wheel moves; it is shown and sent only when the
	 * street dialog is confirmed.
	 */
	private String mCurrentStreetName = "";
	/** 所有省 */
	private String[] mProvinceDatas;
	/** key=省份，values=城市 */
	private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** key=城市，values=区县 */
	private Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();
	/** key=城市，values=区县id */
	private Map<String, String[]> mAreaIdMap = new HashMap<String, String[]>();
	/** 省份名称 */
	private String mCurrentProviceName = "";
	/** 区县名称 */
	private String mCurrentAreaName = "";
	/** 省、市、区选择器 */
	private WheelView mProvince;
	private WheelView mCity;
	private WheelView mArea;
	private Button mYes;
	/**
	 * Parsed from the "streetsJson.json" asset, and maps a district id to an array of street
	 * names; it is re-read each time the street dialog opens.
	 */
	JSONObject streeObject;
	JSONArray mJsonArr;
	@ViewInject(R.id.member_hight_tt)
	private TextView member_hight_tt; // 身高的单位 cm
	@ViewInject(R.id.member_weight_tt)
	private TextView member_weight_tt; // 体重的单位 kg
	@ViewInject(R.id.relationship) // 亲属关系
	private LinearLayout relationship;
	@ViewInject(R.id.member_stree_ll)
	private LinearLayout streetLayout;
	@ViewInject(R.id.phone_go)
	private ImageView phone_go;
	@ViewInject(R.id.member_phone)
	private TextView member_phone;
	@ViewInject(R.id.member_phone_ll) // 电话
	private LinearLayout member_phone_ll;
	@ViewInject(R.id.member_street)
	private TextView street;

	@ViewInject(R.id.member_medical_history)
	private TextView member_medical_history;
	@ViewInject(R.id.member_family_history)
	private TextView member_family_history;
	@ViewInject(R.id.member_allergy)
	private TextView member_allergy;
	private String myUserId;
	/**
	 * Set only in initControl; every immediate post in the click handlers and the two Handler
	 * classes is gated on this being non-null.
	 */
	private String userId = null; // 如果userId不为空，说明修改家庭成员信息；否则就是添加
	/**
	 * Stays empty unless a cropped head is saved in add mode; when it is non-empty,
	 * saveFamilyMember uploads this file after the member is created.
	 */
	private String fileImage = ""; // 新增家庭成员头像路径
	/**
	 * Selects which tag list the screen works on: 0 drug allergy, 1 past history, 2 family
	 * history, 3 other allergy. The four click handlers set it before calling cache or
	 * queryShowListData, and it is sent along to the server and to the next screen.
	 */
	private int flag;
	/**
	 * Local tag table used in add mode; each row has a name column for each of the four lists, and
	 * an empty string means the row does not belong to that list.
	 */
	TagDao tagDao = new TagDao(this);
	private JSONArray drugAllergyArray;
	private JSONArray pastHistoryArray;
	private JSONArray familyHistoryArray;
	/**
	 * Built on the main looper in initControl and passed to every network Callback, so it must
	 * exist before any click can start a request.
	 */
	private Handler mainHandler;
	/**
	 * Null in add mode; in edit mode it is replaced by updata after each successful post, so it
	 * reflects the latest server reply.
	 */
	private User user = null; // 家庭成员信息实体类
	private String headUrl;
    private JSONArray AllergyItemsArray;  //其他过敏物

	/**
	 * 初始化控件
	 */
	@Override
	public void initControl() {
		// Created first, because initValue and later clicks can lead to network calls that take
		// this handler.
		mainHandler = new Handler(Looper.getMainLooper());
		Bundle mBundle = getIntent().getExtras();
		// 如果userId不为空，说明修改家庭成员信息；否则就是添加
		if (mBundle != null) {
			// The id arrives as a serializable String, and its being non-null is what turns on
			// edit mode for the rest of the screen.
			userId = (String) mBundle.getSerializable("userId"); // 获取userid
			UserDao userDao = new UserDao(this);
			user = userDao.findByKey("userId", userId); // 创建Dao中进行查询
			// Fills the views from the stored user; it runs only when extras exist.
			initValue();
		}
		// The navigation arrow behaves like the back key. In add mode it returns "none"="yes". In
		// edit mode it clears the tag table and returns the member's userId. Both cases finish
		// with RESULT_OK.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(user == null){
					Intent intent = new Intent();
					intent.putExtra("none", "yes");
					setResult(RESULT_OK, intent);
					finish();
				}else{
					tagDao.dropTable();
					Intent intent = new Intent();
					intent.putExtra("userId", user.getUserId());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	/**
	 * Handles the back key the same way as the navigation arrow; the method returns false for
	 * every key, back included.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(user == null){
				Intent intent = new Intent();
				intent.putExtra("none", "yes");
				setResult(RESULT_OK, intent);
				finish();
			}else{
				tagDao.dropTable();
				Intent intent = new Intent();
				intent.putExtra("userId", user.getUserId());
				setResult(RESULT_OK, intent);
				finish();
			}
        }
        return false;
    }
	/**
	 * 
	 * Description:初始化显示值
	 */
	private void initValue() {
		// When the member is the signed-in account (its id matches the "userId" stored in prefs),
		// the phone shows the login mobile and cannot be tapped, and the relationship row and
		// phone arrow are hidden; other members show contactInfo.
		if(user.getUserId() == Integer.valueOf(PrefUtil.getString(this, "userId"))){
			member_phone_ll.setEnabled(false);
			member_phone.setText(user.getMobile());
			relationship.setVisibility(View.GONE);
			phone_go.setVisibility(View.INVISIBLE);
		}else{
			member_phone.setText(user.getContactInfo());
		}
		// An empty real name falls back to the mobile number, so the name row is never blank for
		// an account that has a mobile.
		member_name
				.setText(TextUtils.isEmpty(user.getRealName()) ? user
						.getMobile() : user.getRealName());
		BitmapHelper.setAsyncBitmap(member_head, user.getHead(),
				R.drawable.default_head);
		// Sex codes "1" and "2" map to the two labels; any other code leaves the view at its
		// layout text.
		if (user.getSex().equals("1")) {
			member_sex.setText("男");
		}else if (user.getSex().equals("2")) {
			member_sex.setText("女");
		}
		member_birthday.setText(TextUtils.isEmpty(user.getBirthday()) ? ""
				: user.getBirthday());
		// An empty weight or height is shown as "0", the same value ChangeHandler substitutes for
		// empty input.
		member_weight.setText(TextUtils.isEmpty(user.getWeight()) ? "0" : user
				.getWeight());
		// Joins the place parts with spaces, while the place dialog's confirm button joins them
		// with tabs.
		member_place.setText(user.getProvince() + " " + user.getCity() + " "
				+ user.getDistrict());
		street.setText(user.getCommunity());
		member_hight.setText(TextUtils.isEmpty(user.getHeight()) ? "0" : user
				.getHeight());
		member_hight_tt.setText("cm");
		member_weight_tt.setText("kg");
		andMe.setText(user.getParentTag());
	}

	/**
	 * 加载menu
	 */
	@Override
	public int getOptionMenuId() {
		// With no extras (add mode) the save menu is returned. With any extras it returns 0, so
		// edit mode gets no menu resource and the title is set to the same text in both "change"
		// branches.
		Bundle bundle = getIntent().getExtras();
		int i = R.menu.information_menu;
		if (null != bundle) {
			i = 0;
			if (null != bundle.getSerializable("change")) {
				if (bundle.getSerializable("change").toString().equals("personal")) {
					setTitle("基本信息");
				} else {
					setTitle("基本信息");
				}
			}
		} else {
			i = R.menu.information_menu;
		}
		return i;
	}

	/**
	 * menu监听
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Saving applies only in add mode; in edit mode each field has already been posted when it
		// changed.
		if (userId == null) {
			if (item.getItemId() == R.id.information_menu) {
				// Province is checked through mCurrentProviceName, which is set only once the
				// place wheels have been shown. If the place dialog was never opened it is "", so
				// the error chain below runs and reports "请填写所在地" when member_place is also empty.
				if (!member_name.getText().toString().isEmpty()
						&& !member_sex.getText().toString().isEmpty()
						&& !mCurrentProviceName.isEmpty()
						&& !member_birthday.getText().toString().isEmpty()) {
					saveFamilyMember(); // 添加新增家庭成员信息
				} else {
					// The first empty field, in the order name, sex, place, birthday, decides the
					// message; only one toast is shown.
					String error = ""; 
					if (TextUtils.isEmpty(member_name.getText().toString())) {
						error = "请填写姓名";
					}else if(TextUtils.isEmpty(member_sex.getText().toString())){
						error = "请填写性别";
					} else if (TextUtils.isEmpty(member_place.getText()
							.toString())) {
						error = "请填写所在地";
					} else if (TextUtils.isEmpty(member_birthday.getText()
							.toString())) {
						error = "请填写出生日期";
					}
					Toast.makeText(AddMemberActivity.this, error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		return true;
	}

	/**
	 * 填写亲属关系
	 * @param view
	 */
	@Event(type = View.OnClickListener.class, value = R.id.relationship)
	private void onRelationshipClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择一个关系"); // 选择一个关系
		final String[] relaltionships = { "儿子", "女儿", "母亲", "父亲", "兄弟", "姐妹", "爷爷",
				"奶奶", "外公", "外婆", "妻子", "丈夫", "其它" };
		builder.setItems(relaltionships, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen relationship is shown right away; in edit mode it is also posted as
				// parentTag, and the reply refreshes the stored user.
				andMe.setText(relaltionships[which]);
				if (userId != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("userId", userId);
					params.put("parentTag", relaltionships[which]); // 亲属关系
					NetAccess.postForJSONResult("uptUserInfo.action", params,
							 new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
							    @Override
							    public void onSuccess(JSONObject result) {
							    	updata(result);
							    }
							    @Override
							    public void onFail(JSONObject result,
							    		Throwable e, String msg) { }
							  }, true);
				}
			}
		});
		builder.show();
	}

	/**
	 * 添加头像
	 * @param view
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_head_ll)
	private void onHeadClick(View view) {
		FragmentManager fm = getSupportFragmentManager();
		modifyPortrait(fm);
	}

	/**
	 * 电话
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_phone_ll)
	private void onPhoneClick(View ev){
		// "未填写" is a placeholder label, so it is passed to the dialog as empty text and not as a
		// number.
		String mobile;
		if(member_phone.getText().toString().equals("未填写")){
			mobile = "";
		}else{
			mobile = member_phone.getText().toString();
		}
		// The dialog returns the typed text through UpdateHandler, which shows it in member_phone
		// and, in edit mode, posts it as contactInfo.
		InputTextDialog inputTextDialog = new InputTextDialog(AddMemberActivity.this,
				getString(R.string.mobile),mobile,
		    	 	1, 15,
		    	 	new UpdateHandler(member_phone,
		    	 			"contactInfo","contactInfo"));
		    	 inputTextDialog.show();
	}
	
	/**
	 * 姓名
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_name_ll)
	private void onNameClick(View ev){
		// Same flow as the phone row, but the text goes to member_name and is posted as realName.
		InputTextDialog inputTextDialog = new InputTextDialog(AddMemberActivity.this,
        		getString(R.string.name),member_name.getText().toString(),
        		2,30,
        		new UpdateHandler(member_name,
        				"realName","realName"));
        inputTextDialog.show();
	}
	
	/**
	 * 性别
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_sex_ll)
	private void onSexClick(View ev){
		// Preselects index 1 only when the current text is "女"; an empty or male label preselects
		// index 0.
		select_sex = member_sex.getText().toString().equals("女") ? 1 : 0;
		AlertDialog.Builder ad = new AlertDialog.Builder(this); // 创建对话框
		ad.setSingleChoiceItems(singleChoiceItems, select_sex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							select_sex = which;
						}
					}).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {
							String sex;
							// Maps the dialog index to the server code: index 0 gives "1" and the
							// male label, any other index gives "2" and the female label.
							if (select_sex == 0) {
								member_sex.setText("男");
								sex = "1"; //修改男为1
							} else {
								member_sex.setText("女");
								sex = "2";  //修改女为2
							}
							if (userId != null) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("userId", userId);
								params.put("sex", sex);
								NetAccess.postForJSONResult("uptUserInfo.action",
									 params,
									 new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
										@Override
										public void onSuccess(JSONObject result) {
											updata(result);
										}
										@Override
										public void onFail(JSONObject result, Throwable e,
												String msg) { }
										}, true);
							}
						}
					}).setNegativeButton("取消", null).show(); //调用
	}

	/**
	 * 出生日期
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_birthday_ll)
	private void onBirthdayClick(View ev){
		String dayStr = member_birthday.getText().toString();
		// Text longer than 9 characters is read by fixed positions as yyyy-MM-dd; for example
		// "1985-03-07" gives year 1985, month 3, day 7. Shorter text, including empty, starts the
		// picker at today.
		boolean validateDate = dayStr.length() > 9;
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		int year = validateDate ? Integer.parseInt(dayStr.substring(0, 4)): calendar.get(Calendar.YEAR);
		// 月份按1-12计，下面传给DatePickerDialog时减1
		int month = validateDate ? Integer.parseInt(dayStr.substring(5, 7)): calendar.get(Calendar.MONTH) + 1;
		int day = validateDate ? Integer.parseInt(dayStr.substring(8, 10)): calendar.get(Calendar.DATE);
		// After this shift the calendar is 120 years in the past and becomes the picker's minimum
		// date below; the confirm button later overwrites it with the picked date.
		calendar.add(Calendar.YEAR, -120);
		// The listener is empty because the date is read straight from the picker in the custom
		// positive button; the month is passed 0-based.
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				AddMemberActivity.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) { }
				}, year, month - 1, day);
		final DatePicker picker = datePickerDialog.getDatePicker();
		datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE,
			getString(R.string.confirm),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reuses the shared calendar, so the stored Date keeps the time of day from
					// getInstance; only the date part is formatted.
					calendar.set(picker.getYear(), picker.getMonth(),
							picker.getDayOfMonth());
					member_birthday.setText(SysUtils
							.convertDateToString(calendar.getTime()));
					if (userId != null) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("userId", userId);
						params.put("birthday", SysUtils.convertDateToString(calendar.getTime()));
						NetAccess.postForJSONResult("uptUserInfo.action",
								params,
								new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler){
							@Override
							public void onSuccess(JSONObject result) {
								updata(result);
							}
							@Override
							public void onFail(JSONObject result,
									Throwable e, String msg) {
								Toast.makeText(AddMemberActivity.this,
									getString(R.string.network_failed),
									Toast.LENGTH_SHORT).show();
							}
						}, true);
					}
				}
		});
		// Limits the range to today at most and 120 years back at least; for example, opened in a
		// year 2024, the earliest year offered is 1904.
		picker.setMaxDate(System.currentTimeMillis());
		picker.setMinDate(calendar.getTimeInMillis());
		datePickerDialog.show();
	}
	
	/**
	 * 身高
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_hight_ll)
	private void onHightClick(View ev){
		// The dialog returns the number through ChangeHandler, which shows it with the unit and,
		// in edit mode, posts it as height.
		new InputDataDialog(AddMemberActivity.this,
			getString(R.string.hight),getString(R.string.hight_company),
			member_hight.getText().toString(),
			new ChangeHandler(member_hight,"height")).show();
	}
	
	/**
	 * 体重
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_weight_ll)
	private void onWeightClick(View ev){
		new InputDataDialog(AddMemberActivity.this,
				getString(R.string.weight),getString(R.string.weight_company),
			    member_weight.getText().toString(),
				new ChangeHandler(member_weight,"weight")).show();
	}
	
	/**
	 * 所在地
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_place_ll)
	private void onPlaceClick(View ev){
		// Full-width, untitled place dialog; touching outside does not close it, so leaving needs
		// the confirm button or back.
		dialog = new Dialog(AddMemberActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_city);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth();
		dialog.getWindow().setAttributes(lp);
		// Loads the address data, then copies references to the util's static maps so the wheel
		// code below can read them through this activity's fields.
		SelectAddressUtil.initJsonData(AddMemberActivity.this);
		mCitisDatasMap = SelectAddressUtil.mCitisDatasMap;
		mAreaDatasMap = SelectAddressUtil.mAreaDatasMap;
		mAreaIdMap = SelectAddressUtil.mAreaIdMap;
		mProvinceDatas = SelectAddressUtil.mProvinceDatas;
		mProvince = (WheelView) dialog.findViewById(R.id.id_province);
		mCity = (WheelView) dialog.findViewById(R.id.id_city);
		mArea = (WheelView) dialog.findViewById(R.id.id_area);
		mYes = (Button) dialog.findViewById(R.id.yes);
		mProvince.setViewAdapter(new ArrayWheelAdapter<String>(AddMemberActivity.this, mProvinceDatas));
		// All three wheels report to onChanged, which cascades province to city to district and
		// keeps the current names and id in step.
		mProvince.addChangingListener(this);
		mCity.addChangingListener(this);
	    mArea.addChangingListener(this);
		mYes.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				// Closes the dialog first. In edit mode it posts the new province, city, district
				// and communityId. The place text is set in both modes.
				dialog.cancel();
				if (userId != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("province", mCurrentProviceName);
					params.put("city", mCurrentCityName);
					params.put("district", mCurrentAreaName); 
					params.put("communityId", mCurrentId);
					params.put("userId", userId);
					NetAccess.postForJSONResult("uptUserInfo.action", params,
							new com.zenmebex.common.utils.Callback<JSONObject>(
									mainHandler) {
								@Override
								public void onSuccess(JSONObject result) {
									updata(result);
									// A new place makes the old street invalid, so it is cleared
									// here and commitStreet posts an empty community.
									street.setText("");
									commitStreet();
									if (myUserId != null) {
										try {
											PrefUtil.putString(AddMemberActivity.this
											, "province", result.getString("province"));
											PrefUtil.putString(AddMemberActivity.this
											, "city",result.getString("city")); 
											PrefUtil.putString(AddMemberActivity.this
											, "district", result.getString("district"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								@Override
								public void onFail(JSONObject result, Throwable e,String msg) {}
							}, true);
				}
				// Tab-separated, unlike initValue's spaces; only the text changes, because saving
				// in add mode reads the mCurrent fields.
				member_place.setText(mCurrentProviceName + "\t"
						+ mCurrentCityName + "\t" + mCurrentAreaName);
			}
		});
		mProvince.setVisibleItems(5);
		mCity.setVisibleItems(5);
		mArea.setVisibleItems(5);
		// Fills the city and district wheels from province item 0, so the current names and id are
		// valid even if no wheel is moved before confirming.
		updateCities();
		updateAreas();
	}
	
	/**
	 * 街道
	 * @param ev
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_stree_ll)
	private void onStreetClick(View ev){
		// Street needs a place first. In add mode that means a province chosen through the wheels;
		// in edit mode it means a stored community id. The listed regions have no street data, so
		// the dialog is not opened for them.
		if (userId == null && mCurrentProviceName.equals("")) {
			Toast.makeText(AddMemberActivity.this, "请先选择所在地!",
					Toast.LENGTH_SHORT).show();
		} else if (user != null && user.getCommunityId().equals("")) {
			Toast.makeText(AddMemberActivity.this, "请先选择所在地!",
					Toast.LENGTH_SHORT).show();
		} else if (mCurrentProviceName.equals("台湾")
				|| mCurrentProviceName.contains("香港特别行")
				|| mCurrentProviceName.contains("澳门特别行")) {
			Toast.makeText(AddMemberActivity.this, "暂无街道信息!",
					Toast.LENGTH_SHORT).show();
		} else {
			dialog = new Dialog(AddMemberActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_street);
			dialog.show();
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = display.getWidth();
			dialog.getWindow().setAttributes(lp);
			// The asset must be parsed before initStreetDatas reads streeObject by district id.
			initStreetJsonData();
			mStreet = (WheelView) dialog.findViewById(R.id.id_street);
			mStreetYes = (Button) dialog.findViewById(R.id.street_yes);
			initStreetDatas();
			mStreet.setViewAdapter(new ArrayWheelAdapter<String>(AddMemberActivity.this, mStreetDatas));
			mStreet.addChangingListener(this);
			mStreetYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming shows the street at the wheel position; commitStreet then posts
					// it only in edit mode.
					street.setText(mCurrentStreetName);
					dialog.cancel();
					commitStreet();
				}
			});
			mStreet.setVisibleItems(5);
			// Sets mCurrentStreetName from the wheel's first item, so confirming without scrolling
			// takes the first street.
			updateStreets();
		}
	}
	
	/**
	 * 添加街道
	 */
	private void commitStreet() {
		// Posts only in edit mode. In add mode the street text is read later by saveFamilyMember.
		if (userId != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("community", street.getText().toString());
			params.put("userId", userId);
			NetAccess.postForJSONResult("uptUserInfo.action", params,
			new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
				@Override
				public void onSuccess(JSONObject result) {
					updata(result);
					if (myUserId != null) {
						try {
							PrefUtil.putString(AddMemberActivity.this,
									"community",
									result.getString("community"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFail(JSONObject result, Throwable e, String msg) {

				}
			}, true);
		}
	}

	/**
	 * 初始化街道
	 */
	private void initStreetJsonData() {
		try {
			// Reads the asset in 1024-byte chunks and decodes each chunk as UTF-8 before
			// appending; the combined text is parsed as one JSON object.
			StringBuffer sb = new StringBuffer();
			InputStream is = getAssets().open("streetsJson.json");
			int len = -1;
			byte[] buf = new byte[1024];
			while ((len = is.read(buf)) != -1) {
				sb.append(new String(buf, 0, len, "utf-8"));
			}
			is.close();
			streeObject = new JSONObject(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The key is the user's stored community id in edit mode and the district id chosen in the
	 * wheels in add mode. For example, key "110101" selects the array under that name and copies
	 * each street string into mStreetDatas in order.
	 */
	private void initStreetDatas() {
		try {
			JSONArray jsonArray = null;
			if (userId != null) {
				jsonArray = streeObject.getJSONArray(user.getCommunityId());
			} else {
				jsonArray = streeObject.getJSONArray(mCurrentId);
			}
			mStreetDatas = new String[jsonArray.length()];
			for (int c = 0; c < jsonArray.length(); c++) {
				mStreetDatas[c] = jsonArray.getString(c);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		// Clears the district name, reads the province at the wheel position, resets the city
		// wheel to item 0, and then lets updateAreas refresh the districts.
		mCurrentAreaName = "";
		int pCurrent = mProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { cities[0] };
		}
		mCity.setViewAdapter(new ArrayWheelAdapter<String>(AddMemberActivity.this, cities));
		mCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * Keeps the current street name in step with the street wheel position.
	 */
	private void updateStreets() {
		mCurrentStreetName = "";
		int pCurrent = mStreet.getCurrentItem();
		mCurrentStreetName = mStreetDatas[pCurrent];
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		// The city name is read by index from the province's city array. District names and ids
		// are looked up as parallel arrays, and a missing array becomes a single "" entry so the
		// wheel still has one item.
		int pCurrent = mCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		String[] areas = mAreaDatasMap.get(mCurrentCityName);
		String[] ids = mAreaIdMap.get(mCurrentCityName);
		if (areas == null) {
			areas = new String[] { "" };
		}
		if (ids == null) {
			ids = new String[] { "" };
		}
		mArea.setViewAdapter(new ArrayWheelAdapter<String>(AddMemberActivity.this, areas));
		if (areas != null) {
			// Moving the wheel to item 1 and back to 0 makes it report a change, so onChanged
			// fills mCurrentAreaName and mCurrentId from the first district. With only one
			// district the move to 1 has no item to land on, so they are set here as well.
			mArea.setCurrentItem(1);
			mArea.setCurrentItem(0);
			mCurrentAreaName = areas[0];
			mCurrentId = ids[0];
		} else {
			mArea.setCurrentItem(0);
		}
	}

	/**
	 * 当前城市改变时触发的方法 
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// The street wheel is checked on its own, since it lives in a separate dialog. A province
		// change rebuilds cities and districts, and a city change rebuilds districts.
		if (wheel == mStreet) {
			updateStreets();
		}
		if (wheel == mProvince) {
			updateCities();
		} else if (wheel == mCity) {
			updateAreas();
		} else if (wheel == mArea) {
			// The name and id come from the parallel arrays at the same index; for example,
			// newValue 2 takes the third district name and its id.
			mCurrentAreaName = mAreaDatasMap.get(mCurrentCityName)
					[newValue];
			mCurrentId = mAreaIdMap.get(mCurrentCityName)[newValue];
		}
	}
	
	/**
	 * 家族病史
	 * @param view
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_family_history_ll)
	private void onFamilyHistoryClick(View view){
		// Family history is list 2; add mode reads the local tag table, and edit mode asks the
		// server.
		flag = 2;
		if (userId == null) {
			cache();
		} else {
			queryShowListData(); // 修改就是需要请求数据
		}
	}
	
	/**
	 * 过敏药物
	 * @param view
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_allergy_ll)
	private void onAllergyClick(View view){
		// Drug allergy is list 0.
		flag = 0;
		if (userId == null) {
			cache();
		} else {
			queryShowListData(); // 修改就是需要请求数据
		}
	}
	
	/**
	 * 既往病史
	 * @param view
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_medical_history_ll) 
	private void onMedicalHistoryClick(View view){
		// Past history is list 1.
		flag = 1;
		if (userId == null) {
			cache();
		} else {
			queryShowListData(); // 修改就是需要请求数据
		}
	}
	
	/**
	 * 其他过敏物
	 * @param view
	 */
	@Event(type = View.OnClickListener.class, value = R.id.member_allergy_items_ll)				
	private void onAllergyItemsClick(View view){
		// Other allergy is list 3.
		flag = 3;
		if (userId == null) {
			cache();
		} else {
			queryShowListData(); // 修改就是需要请求数据
		}
	}

	/**
	 * 修改头像
	 * @param fm
	 */
	private void modifyPortrait(FragmentManager fm) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddMemberActivity.this);
		alertDialog.setSingleChoiceItems(new CharSequence[] { getString(R.string.camera), getString(R.string.local_picture) }, 3,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,final int which) {
					// Case 0 takes a camera photo and case 1 picks a stored picture; both hand the
					// resulting file to the crop step, using the first path when the picker
					// returns several.
					switch (which) {
					case 0:
						DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {
							@Override
							public void onSuccess(String result) {
								startPhotoZoom(Uri.fromFile(new File(result)));
							}
						});
						break;
					case 1:
						DeviceLayer.getInstance().picture(1,new DeviceLayerCallback<String[]>() {
							@Override
							public void onSuccess(String[] result) {
								if (result.length > 0) {
									startPhotoZoom(Uri.fromFile(new File(result[0])));
								}
							}
						});
						break;
					default:
						break;
					}
					// Closes the chooser right after the choice; the camera or picker result
					// arrives later through the callbacks.
					dialog.dismiss();
				}
			}).show();
	}

	/**
	 * 剪切图片
	 * @param uri
	 */
	private  void startPhotoZoom(Uri uri) {
		// Asks the system crop action for a square 100x100 JPEG, with return-data set so the
		// bitmap comes back in the "data" extra that modifyPortrait(Intent) reads. Any exception,
		// such as no activity handling the action, is only printed.
		try{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		// The cropper writes its own file, so the picked picture stays as it was.
		intent.putExtra("output", Uri.fromFile(new File(getExternalCacheDir(), "crop.jpg")));
	    intent.putExtra("outputFormat", "JPEG");
	    intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTO_ZOOM_REQUEST_CODE);  
	    }catch(Exception e){
	        e.printStackTrace();  
	    }  
	}  
	
	/**
	 * 查询填写的数据
	 */
	private void queryShowListData() {
		// The raw map carries flag as an int next to userId, so the server can select the list.
		Map params = new HashMap();
		params.put("flag", flag);		
		params.put("userId", userId);
		final ProgressDialog progressDialog = ProgressDialog.show(
				AddMemberActivity.this, null, getString(R.string.loading));
		NetAccess.postForJSONResult(
				"findUserInfoById.action", params,
				new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler ) {
					@Override
					public void onSuccess(JSONObject result) {
						progressDialog.dismiss();
						// Each "List" entry has the chosen list's field parsed as a JSON array of
						// strings. An empty array or a parse error opens AddTagActivity. Otherwise
						// the names are rebuilt for each entry, so ListShowActivity gets the last
						// entry's names. For example, flag 0 with drugAllergy "[\"a\",\"b\"]"
						// sends ["a","b"].
						if (result != null && result.optJSONArray("List") != null) {
							JSONArray listArray = result.optJSONArray("List"); 
							JSONArray tagName = null;
							for (int i = 0; i<listArray.length(); i++){
								JSONArray data = null;
								try {
									if (flag == 0) {
										data = new JSONArray(
												listArray.getJSONObject(i).optString("drugAllergy"));
									}
									if (flag == 1) {
										data = new JSONArray(
												listArray.getJSONObject(i).optString("pastHistory"));
									}
									if (flag == 2) {
										data = new JSONArray(
												listArray.getJSONObject(i).optString("familyHistory"));
									} 
									if(flag == 3){
										data = new JSONArray(
												listArray.getJSONObject(i).optString("otherAllergy"));
									}
									if(data.length() == 0){ 
										Intent intent = new Intent(AddMemberActivity.this,AddTagActivity.class);
										intent.putExtra("getDrugNames", tagName.toString());
										intent.putExtra("flag", flag);
										intent.putExtra("userId", userId);
										startActivityForResult(intent, 1001);
										return;
									}else{
										tagName = new JSONArray();
										for (int j = 0; j < data.length(); j++) {
											tagName.put(data.getString(j));
										}
									}
								} catch (Exception e) {
									Intent intent = new Intent(AddMemberActivity.this,
											AddTagActivity.class);
									intent.putExtra("flag", flag);
									intent.putExtra("userId", userId);
									startActivityForResult(intent, 1001);
									return;
								}
							}
							Intent intent = new Intent(AddMemberActivity.this,
									ListShowActivity.class);
							intent.putExtra("getDrugNames", tagName.toString());
							intent.putExtra("query", "query");
							intent.putExtra("flag", flag);
							intent.putExtra("userId", userId);
							startActivityForResult(intent, 1001);
						}
					}
					@Override
					public void onFail(JSONObject result, Throwable e, String msg) {
						progressDialog.dismiss();
					}
				}, true);
	}

	/**
	 * 查询本地保存的数据
	 */
	private void cache() {
		// Any row in the table sends the user to ListShowActivity with the non-empty names from
		// the flag's column. For example, a drug row and a past-history row with flag 1 give
		// ["<past name>"]. An empty table goes to AddTagActivity. The list array fields are
		// rebuilt here as well.
		List<Tag> list = new ArrayList<Tag>();
		list = tagDao.findAll();
		JSONArray tagName = new JSONArray();
		if (flag == 0) {
			drugAllergyArray = new JSONArray();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).getDrugAllergyName().isEmpty()) {
						drugAllergyArray.put(list.get(i).getDrugAllergyName());
					}
				}
				tagName = drugAllergyArray;
				Intent intent = new Intent(AddMemberActivity.this,
						ListShowActivity.class);
				intent.putExtra("getDrugNames", tagName.toString());
				intent.putExtra("flag", flag);
				startActivityForResult(intent, 1001);
			} else {
				goAddTagActivity();
			}
		}
		if (flag == 1) {
			pastHistoryArray = new JSONArray();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).getPastHistoryName().isEmpty()) {
						pastHistoryArray.put(list.get(i).getPastHistoryName());
					}
				}
				tagName = pastHistoryArray;
				Intent intent = new Intent(AddMemberActivity.this,
						ListShowActivity.class);
				intent.putExtra("getDrugNames", tagName.toString());
				intent.putExtra("flag", flag);
				startActivityForResult(intent, 1001);
			} else {
				goAddTagActivity();
			}
		}
		if (flag == 2) {
			familyHistoryArray = new JSONArray();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).getFamilyHistoryName().isEmpty()) {
						familyHistoryArray.put(list.get(i)
								.getFamilyHistoryName());
					}
				}
				tagName = familyHistoryArray;
				Intent intent = new Intent(AddMemberActivity.this,
						ListShowActivity.class);
				intent.putExtra("getDrugNames", tagName.toString());
				intent.putExtra("flag", flag);
				startActivityForResult(intent, 1001);
			} else {
				goAddTagActivity();
			}
		}
		if (flag == 3) {
			AllergyItemsArray = new JSONArray();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).getAllergyItemsName().isEmpty()) {
						AllergyItemsArray.put(list.get(i)
								.getAllergyItemsName());
					}
				}
				tagName = AllergyItemsArray;
				Intent intent = new Intent(AddMemberActivity.this,
						ListShowActivity.class);
				intent.putExtra("getDrugNames", tagName.toString());
				intent.putExtra("flag", flag);
				startActivityForResult(intent, 1001);
			} else {
				goAddTagActivity();
			}
		}
	}
	
	/**
	 * 跳转到addtag 页面
	 */
	private void goAddTagActivity(){
		// Opens the add screen without a userId, so it is used for the add-mode path only.
		Intent intent = new Intent(AddMemberActivity.this, AddTagActivity.class);
		intent.putExtra("flag", flag);
		startActivityForResult(intent, 1001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The crop result is handled whatever the result code; the only condition is that the
		// returned intent has extras.
		switch (requestCode) {
		case PHOTO_ZOOM_REQUEST_CODE: // 剪切照片
			if (data != null && data.getExtras() != null)
				modifyPortrait(data);
			break;
		default:
			break;
		}
		// Results from the tag screens carry the flag and the names as JSON text; the names
		// replace the matching array field.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 1001: // 当前患病信息
				if (data.getExtras() != null) {
					Bundle mBundle = data.getExtras();
					if (mBundle != null && mBundle.getSerializable("flag") != null && 
							mBundle.getSerializable("getDrugNames") != null) {
						String getDrugNames = (String) mBundle.getSerializable("getDrugNames");
						// 药物过敏
						if ((Integer) mBundle.getSerializable("flag") == 0) {
							try {
								drugAllergyArray = new JSONArray(getDrugNames);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// 既往病史
						if ((Integer) mBundle.getSerializable("flag") == 1) {
							try {
								pastHistoryArray = new JSONArray(getDrugNames);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// 家族史
						if ((Integer) mBundle.getSerializable("flag") == 2) {
							try {
								familyHistoryArray = new JSONArray(getDrugNames);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			}
		}
	}
	

	/**
	 * 修改用户头像
	 */
	private void modifyPortrait(Intent picdata) {
	    // Compresses the cropped bitmap as JPEG at quality 80 into the app-private "camera.jpg",
	    // overwriting any earlier one. Edit mode uploads it at once, and add mode only records its
	    // path for saveFamilyMember.
	    Bundle extras = picdata.getExtras();
	    if (extras != null) {
	        Bitmap image = extras.getParcelable("data");
	        if (image != null) {
	            try {
					FileOutputStream fileOutputStream = openFileOutput(
							"camera.jpg", MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(
							fileOutputStream);
					image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
						if (userId != null) {
							Map<String, String> params = new HashMap<String, String>();
							params.put("userId", userId);
							NetAccess.uploadImage(
									"uptUserInfo.action",
									getFileStreamPath("camera.jpg")
											.getAbsolutePath(), params,
									new com.zenmebex.common.utils.Callback<Object>(
											mainHandler) {
										@Override
										public void onSuccess(Object result) {
											// The upload callback returns a Map, which is
											// converted to a JSONObject so updata can store it;
											// the head is then reloaded from the refreshed user.
											Map<String, Object> map = new HashMap<String, Object>();
											map.putAll((Map) result);
											JSONObject jsonMap = new JSONObject(
													map);
											updata(jsonMap);
											BitmapHelper
											.setAsyncBitmap(
													member_head,
													user.getHead(),
													R.drawable.default_head);
										}

										@Override
										public void onFail(Object result,
												Throwable e, String msg) {
											Toast.makeText(
													AddMemberActivity.this,
													"图片上传失败!",
													Toast.LENGTH_SHORT)
													.show();
										}
									});
						} else {
							// In add mode the head is only shown locally from the saved file until
							// the member exists on the server.
							fileImage = getFileStreamPath("camera.jpg")
									.getAbsolutePath();
							BitmapHelper.setAsyncBitmap(member_head, fileImage,
									R.drawable.default_head);
						}
	            } catch (FileNotFoundException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}

	/**
	 * 添加家庭成员信息
	 */
	private void saveFamilyMember() {
		// The touch-outside block keeps the progress dialog up until the server answers.
		final ProgressDialog progressDialog = ProgressDialog.show(
				AddMemberActivity.this, null, "正在保存!");
		progressDialog.setCanceledOnTouchOutside(false);
		List<Tag> list = new ArrayList<Tag>();
		list = tagDao.findAll();
		// Each list collects the non-empty names of its column from every tag row. With no rows at
		// all, the array is set to null and left out of the request.
		drugAllergyArray = new JSONArray();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).getDrugAllergyName().equals("")) {
					drugAllergyArray.put(list.get(i)
							.getDrugAllergyName());
				}
			}
		} else {
			drugAllergyArray = null;
		}
		pastHistoryArray = new JSONArray();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).getPastHistoryName().equals("")) {
					pastHistoryArray.put(list.get(i)
							.getPastHistoryName());
				}
			}
		} else {
			pastHistoryArray = null;
		}
		familyHistoryArray = new JSONArray();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).getFamilyHistoryName().equals("")) {
					familyHistoryArray.put(list.get(i)
							.getFamilyHistoryName());
				}
			}
		} else {
			familyHistoryArray = null;
		}
		Map map = new HashMap();
		// The new member has no id yet, so userId is sent empty; headImg carries the local file
		// path.
		map.put("userId", "");
		map.put("headImg", fileImage);
		map.put("province", mCurrentProviceName);
		map.put("city", mCurrentCityName);
		map.put("district", mCurrentAreaName);
		// Any sex label other than male is sent as "2"; validation has already made sure the label
		// is non-empty.
		if (member_sex.getText().equals("男")) {
			map.put("sex", "1");
		} else {
			map.put("sex", "2");
		}
		// Several values are CharSequences taken directly from the views; the place and district
		// id come from the mCurrent fields set by the wheels, not from member_place.
		map.put("birthday", member_birthday.getText());
		map.put("realName", member_name.getText());
		map.put("weight", member_weight.getText());
		map.put("contactInfo", member_phone.getText());
		map.put("parentTag", andMe.getText()); 
		map.put("community", street.getText().toString());
		map.put("height", member_hight.getText().toString());
		map.put("communityId", mCurrentId);
		// 其他过敏物
		AllergyItemsArray = new JSONArray();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (!list.get(i).getAllergyItemsName().equals("")) {
				AllergyItemsArray.put(list.get(i).getAllergyItemsName());
			}
		}
		// Each list is added only when it has at least one name, so empty lists are never sent.
		if (AllergyItemsArray.length() != 0) {
			map.put("otherAllergy", AllergyItemsArray);
		}
		// 药物过敏
		if (drugAllergyArray != null && !drugAllergyArray.equals("")
				&& drugAllergyArray.length() != 0) {
			map.put("drugAllergy", drugAllergyArray);
		}
		// 既往病史
		if (pastHistoryArray != null && !pastHistoryArray.equals("")
				&& pastHistoryArray.length() != 0) {
			map.put("pastHistory", pastHistoryArray);
		}
		// 家族病史
		if (familyHistoryArray != null && !familyHistoryArray.equals("")
				&& familyHistoryArray.length() != 0) {
			map.put("familyHistory", familyHistoryArray);
		}

		NetAccess.postForJSONResult("saveFamilyMember.action", map,
				new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
					@Override
					public void onSuccess(JSONObject result) {
						progressDialog.dismiss();
						// When a head image was chosen, the new member is saved first and the
						// image is then uploaded under the userId the server returned. The screen
						// finishes after the upload, and a failed upload says so: the member is
						// saved without the head.
						if (!fileImage.isEmpty()) {
							try {
								// The id comes from the save reply; this local variable hides the
								// field, which stays null in add mode.
								String userId = result.getString("userId");
								Map<String, String> params = new HashMap<String, String>();
								params.put("userId", userId);
								NetAccess.uploadImage("uptUserInfo.action",
										fileImage, params,
										new com.zenmebex.common.utils.Callback<Object>(
												mainHandler) {
											@Override
											public void onSuccess(Object result) {
												// On a full success an analytics event is recorded,
												// the reply is stored, the tag table is cleared, and
												// "none"="no" tells the caller a member was added.
												HashMap<String, String> mapUmeng = new HashMap<String, String>();
												mapUmeng.put("page",
														"FamilyMembersActivity");
												MobclickAgent.onEvent(
														AddMemberActivity.this,
														"ADD_CHILD_SUCCESS",
														mapUmeng);
												Toast.makeText(
														AddMemberActivity.this,
														"添加成功!",
														Toast.LENGTH_SHORT).show();
												Map<String, Object> map = new HashMap<String, Object>();
												map.putAll((Map) result);
												JSONObject jsonMap = new JSONObject(
														map);
												updata(jsonMap);
												tagDao.dropTable();
												Intent intent = new Intent();
												intent.putExtra("none", "no");
												setResult(RESULT_OK, intent);
	    										BitmapHelper.setAsyncBitmap(member_head,user.getHead(),R.drawable.default_head);
												finish();
											}

											@Override
											public void onFail(Object result,
													Throwable e, String msg) {
												Toast.makeText(AddMemberActivity.this,
														"添加成功,头像上传失败!",
														Toast.LENGTH_SHORT).show();
												tagDao.dropTable();
												setResult(RESULT_OK, new Intent().putExtra("none", "no"));
												finish();
											}
										});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// With no head image, the save reply alone completes the add, with the
							// same event, cleanup and result as after a successful upload.
							HashMap<String, String> mapUmeng = new HashMap<String, String>();
							mapUmeng.put("page", "FamilyMembersActivity");
							MobclickAgent.onEvent(AddMemberActivity.this,
									"ADD_CHILD_SUCCESS", mapUmeng);
							Toast.makeText(AddMemberActivity.this, "添加成功!",
									Toast.LENGTH_SHORT).show();
								tagDao.dropTable();
								Intent intent = new Intent();
								intent.putExtra("none", "no");
								setResult(RESULT_OK, intent);
								finish();
						}
					}
					@Override
					public void onFail(JSONObject result, Throwable e, String msg) {
						// On failure only the progress dialog closes; the form and the tag table
						// stay as they were, so saving can be tried again.
						progressDialog.dismiss();
					}
				}, true);
	}
	
	/**
	 * 更新修改的家庭成员信息
	 * @param obj
	 */
	private void updata(JSONObject obj){
		// Deletes any stored row with the reply's userId before saving a User built from the
		// reply, then reloads it, so the store holds one current row and user points to it. A
		// reply with no userId uses the empty string as the key.
		try {
            UserDao userDao = new UserDao(this);
            userDao.deleteByKey("userId", obj.optString("userId"));
		    userDao.saveOrUpdate(new User(obj));
            user = userDao.findByKey("userId", obj.optString("userId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the dialog's text in msg.obj and shows it in the given view; in edit mode it also
	 * posts the text under paramName and stores the reply.
	 */
	private class UpdateHandler extends Handler{
       private TextView text;
       private String paramName;
       
       public UpdateHandler(TextView text,String paramName,String fieldName) {
    	this.paramName = paramName;
    	this.text = text;
       }
       @Override
       public void handleMessage(Message msg){
    	  String content = (String) msg.obj;
    	  text.setText(content);
   	      if (userId != null) {
   			 Map<String, String> params = new HashMap<String, String>();
   			 params.put("userId", userId);
   			 params.put(paramName, content);
   		  	 NetAccess.postForJSONResult("uptUserInfo.action", params,
   				 new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
   				     @Override
 				     public void onSuccess(JSONObject result) {
   					 updata(result);
   				}
 			    @Override
 				public void onFail(JSONObject result, Throwable e,
 					String msg) { }
 		  }, true);
       }			
     }
   }	
	
	/**
	 * Receives a number from InputDataDialog; an empty value becomes "0". In edit mode height is
	 * posted to "uptUserInfo.action", and weight to "saveUserSigns.action" with dataType "1". Both
	 * values are read back from the views after setText, so they equal the content.
	 */
	private class ChangeHandler extends Handler{
		private TextView text;
		private String name;
	public ChangeHandler(TextView text,String name) {
		this.name = name;
		this.text = text;
			}
		@Override
		public void handleMessage(Message msg){
		  String content = (String) msg.obj;
		  if(content.equals("")){
			  content = "0";
		  }
		  if(name.equals("height")){
			  member_hight_tt.setText("cm");
		  }
		  if(name.equals("weight")){
			  member_weight_tt.setText("kg");
		  }
		  text.setText(String.valueOf(content));
		  if (userId != null) {
   			 Map<String, String> params = new HashMap<String, String>();
   			 String height = member_hight.getText().toString();
   			 String weight = member_weight.getText().toString();
   			 if(name.equals("height")){
   			 params.put("userId", userId);
   			 params.put(name, height);
   			 NetAccess.postForJSONResult("uptUserInfo.action", params,
   			  new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
   			  @Override
   			  public void onSuccess(JSONObject result) {
   		       updata(result);
   		       member_hight_tt.setText("cm");
   		      }
   			  @Override
   			  public void onFail(JSONObject result, Throwable e, String msg) {
   				    Toast.makeText(AddMemberActivity.this, 
   				    		getString(R.string.network_failed),
   				    		Toast.LENGTH_SHORT).show();
   				  }
   			  }, true);
   			 }else if(name.equals("weight")){
   				params.put("userId", userId);
   				params.put("dataType", "1");
   				params.put(name, weight);
   			    NetAccess.postForJSONResult("saveUserSigns.action",params,
   			    new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler){
   		         @Override
 				 public void onSuccess(JSONObject result) {
 	              updata(result);
 	              member_weight_tt.setText("kg");
   				}
   				@Override
   			    public void onFail(JSONObject result, Throwable e, String msg) {
   			     Toast.makeText(AddMemberActivity.this,
   			    		 getString(R.string.network_failed),
   			    		 Toast.LENGTH_SHORT).show();
   			    }
   			  }, true);
   			  }
   		}
	}
}
}
