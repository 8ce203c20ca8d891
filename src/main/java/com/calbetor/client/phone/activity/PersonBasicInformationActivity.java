/*
 * Shows the signed-in user's profile from values cached in PrefUtil: name, mobile, weight, home
 * region, birthday and sex. Each field can be edited through a dialog. An edit posts a parameter
 * map with NetAccess.postForJSONResult and, on success, writes the returned field back into
 * PrefUtil; most failures show a network toast. Text and number dialogs hand their value to
 * ChangeHandler or UpdateHandler as msg.obj, while the date picker and the region wheels post
 * straight from their confirm buttons. The region dialog parses an asset into province-to-city and
 * city-to-area maps, and onChanged keeps the three wheels in step.
 */
package com.calbetor.client.phone.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.zenmebex.common.utils.SysUtils;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.dialog.InputDataDialog;
import com.calbetor.client.phone.dialog.InputTextDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Serves as the change listener for all three region wheels; onChanged tells them apart by
 * comparing the wheel with each field.
 */
public class PersonBasicInformationActivity extends BaseActivity implements OnWheelChangedListener {
	
	@ViewInject( R.id.person_center_surname)
	private TextView person_center_surname;
	@ViewInject(R.id.mobile)
	private TextView mobile;
	@ViewInject( R.id.person_center_weight_tv)
	private TextView person_center_weight_tv;
	@ViewInject(R.id.person_center_place_tv)
	private TextView place;
	@ViewInject( R.id.person_center_birthday_tv)
	private TextView person_center_birthday_tv;
	@ViewInject( R.id.person_center_sex)
	private RadioGroup person_center_sex;
	@ViewInject( R.id.person_center_man)
	private RadioButton person_center_man;
	@ViewInject( R.id.person_center_woman)
	private RadioButton person_center_woman;
	/**
	 * Holds "1" when the man button is checked and "2" for woman; it is set only by the radio
	 * listener in initControl.
	 */
	private String sex;
	private String userId;//用户id
	
	
	/**
	 * Filled from the cache only to build the initial place text; the region dialog uses the
	 * mCurrent* fields instead.
	 */
	String province;
	String city;
	String district;

	private WheelView mProvince;
	private WheelView mCity;
	private WheelView mArea;
	private Button mYes;
	private JSONObject mJsonObj;
	private String[] mProvinceDatas;

	/**
	 * Maps a province name to its city names, filled by initDatas from the "p" and "c" keys.
	 */
	private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();

	/**
	 * Maps a city name to its area names; because the key is the city name alone, a later city
	 * with the same name replaces the earlier entry.
	 */
	private Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();

	/**
	 * The mCurrent* names track the wheel selections and are what the confirm button posts.
	 */
	private String mCurrentProviceName;

	private String mCurrentCityName;

	private String mCurrentAreaName = "";
	/**
	 * Stays null until initControl runs, and every Callback in this class is built with it.
	 */
	private Handler mainHandler;

	/**
	 * Receives the value confirmed in a dialog as msg.obj, shows it in text, and then posts
	 * according to name.
	 */
	private class ChangeHandler extends Handler {
		private TextView text;
		private String name;

		public ChangeHandler(TextView text, String name) {
			this.name = name;
			this.text = text;
		}

		@Override
		public void handleMessage(Message msg) {
			String content = (String) msg.obj;
			text.setText(content);
			// Read from the weight view rather than from text, so it holds the new value only when
			// text is that view, as it is in onWeightClick.
			final String weight =person_center_weight_tv.getText().toString();
			Map<String, String> params = new HashMap<String, String>();
			userId = PrefUtil.getString(PersonBasicInformationActivity.this, "userId");
			// The "height" branch posts userId alone and caches the height returned; "weight"
			// posts dataType and the weight; any other name only updates the text.
			if(name.equals("height")){
				params.put("userId", userId);
				NetAccess.postForJSONResult("uptUserInfo.action", params,
						new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {

							@Override
							public void onSuccess(JSONObject result) {
								try {
									PrefUtil.putString(PersonBasicInformationActivity.this, "height", result.getString("height"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onFail(JSONObject result, Throwable e,
									String msg) {
								Toast.makeText(PersonBasicInformationActivity.this,  getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
							}
						}, true);
			}else if (name.equals("weight")) {
				params.put("dataType", "1");
				params.put(name, weight);
				NetAccess.postForJSONResult("saveUserSigns.action", params,
						new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {

							@Override
							public void onSuccess(JSONObject result) {
								 try {
									// When the reply has no weight key, the value shown on screen
									// is cached instead.
									if (result.has("weight")) {
										PrefUtil.putString(PersonBasicInformationActivity.this, "weight",result.getString("weight"));
									} else {
											PrefUtil.putString(PersonBasicInformationActivity.this, "weight",person_center_weight_tv.getText().toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onFail(JSONObject result, Throwable e,
									String msg) {
								Toast.makeText(PersonBasicInformationActivity.this,  getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
							}
						}, true);
			}
		}
	}

	/**
	 * Posts the dialog's text under paramName to uptUserInfo.action, always showing it in the name
	 * view; on success only realName is cached, and a failure shows nothing.
	 */
	private class UpdateHandler extends Handler {
		private String paramName;
		private Field field;
		private TextView text;

		public UpdateHandler(TextView text, String paramName, String fieldName) {
			this.paramName = paramName;
			this.text = text;
		}

		@Override
		public void handleMessage(Message msg) {
			String content = (String) msg.obj;
			person_center_surname.setText(content);
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", userId);
			params.put(paramName, content);
			NetAccess.postForJSONResult("uptUserInfo.action", params,new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {

				@Override
				public void onSuccess(JSONObject result) {
					try {
						PrefUtil.putString(PersonBasicInformationActivity.this, "realName", result.getString("realName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}

				@Override
				public void onFail(JSONObject result, Throwable e,String msg) {
					
				}
			}, true);
		}
	}
	
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_person_information;
	}

	@Override
	public void initControl() {
		mainHandler = new Handler();
		userId = PrefUtil.getString(PersonBasicInformationActivity.this, "userId");
		String nickName = PrefUtil.getString(this, "realName");
		// When no realName is cached, the mobile number is shown as the name.
		person_center_surname.setText(TextUtils.isEmpty(nickName) ? PrefUtil.getString(this, "mobile") : nickName);
		mobile.setText(PrefUtil.getString(this, "mobile"));
		PrefUtil.getString(PersonBasicInformationActivity.this, "height");
		String weight = PrefUtil.getString(PersonBasicInformationActivity.this, "weight");
		// With no cached weight, the view shows "0", and that becomes the dialog's starting value.
		person_center_weight_tv.setText(TextUtils.isEmpty(weight) ? "0" : weight);
		String proCache = PrefUtil.getString(PersonBasicInformationActivity.this, "province");
		province = TextUtils.isEmpty(proCache) ? "" : proCache;
		String cityCache = PrefUtil.getString(PersonBasicInformationActivity.this, "city");
		city = TextUtils.isEmpty(cityCache) ? "" : cityCache;
		String distrCache = PrefUtil.getString(PersonBasicInformationActivity.this, "district");
		district = TextUtils.isEmpty(distrCache) ? "" : distrCache;
		// Tab-separated; missing parts are empty strings, so the text can be just the two tabs.
		place.setText(province+"\t"+city+"\t"+district);
		person_center_birthday_tv.setText(PrefUtil.getString(PersonBasicInformationActivity.this, "birthday"));
		// Man is checked only when the cached sex is exactly "1"; any other value checks woman.
		person_center_man.setChecked(PrefUtil.getString(PersonBasicInformationActivity.this, "sex").equals("1"));
		person_center_woman.setChecked(!person_center_man.isChecked());
		
		// Attached after the initial checks, so restoring the cached state does not post an
		// update.
		person_center_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every change posts; if neither button is checked, sex keeps its previous value.
				if(person_center_man.isChecked()){
					sex = "1";
				}else if(person_center_woman.isChecked()){
					sex = "2";
				}
				Map<String,String> params = new HashMap<String, String>();
				params.put("userId", userId);
				params.put("sex", sex);
				NetAccess.postForJSONResult("uptUserInfo.action", params, new Callback<JSONObject>(mainHandler) {
					
					@Override
					public void onSuccess(JSONObject result) {
						try {
							PrefUtil.putString(PersonBasicInformationActivity.this, "sex", result.getString("sex"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFail(JSONObject result, Throwable e, String msg) {
						Toast.makeText(PersonBasicInformationActivity.this,  getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
					}
				}, true);
			}
		});

	}

	@Event(type = View.OnClickListener.class, value = R.id.persion_rl)
	private void change_name(View v) {
		// The text the dialog confirms is handled by UpdateHandler, which posts it as realName.
		new InputTextDialog(this, getString(R.string.name), person_center_surname.getText().toString(), 1, 24,new UpdateHandler(person_center_surname, "realName", "realName")).show();
	}

	@Event(type = View.OnClickListener.class, value = R.id.person_center_birthday_rl)
	private void modifyBirthday(View v) {
		String dayStr = person_center_birthday_tv.getText().toString();
		// A stored date is parsed only when it is longer than nine characters, taking fixed
		// positions and skipping positions 4 and 7; for example "1990-05-17" gives year 1990,
		// month 5 and day 17, otherwise today's date is used.
		final boolean validateDate = dayStr.length() > 9;
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		final int year = validateDate ? Integer.parseInt(dayStr.substring(0,4)):calendar.get(Calendar.YEAR);
		// month is kept 1-based here, as in the stored date string
		final int month = validateDate ? Integer.parseInt(dayStr.substring(5,7)):calendar.get(Calendar.MONTH) + 1;
		final int day = validateDate ? Integer.parseInt(dayStr.substring(8,10)):calendar.get(Calendar.DAY_OF_MONTH);
		// Runs after the defaults are read, so it moves only the lower limit: 120 years before
		// now, applied by setMinDate below.
		calendar.add(Calendar.YEAR, -10*12);
		// The date listener does nothing; saving happens in the positive button set below, and the
		// picker gets month-1 because its months are zero-based (5 becomes 4).
		final DatePickerDialog datePickerDialog = new DatePickerDialog(PersonBasicInformationActivity.this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					}
				}, year, month-1, day);
		final DatePicker picker = datePickerDialog.getDatePicker();
		datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE,getString(R.string.confirm),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// picker.getMonth is already zero-based, which matches Calendar.set; the time of
				// day stays from getInstance.
				calendar.set(picker.getYear(), picker.getMonth(),picker.getDayOfMonth());
				// The view changes at once, but the cached birthday changes only when the server
				// replies with success.
				person_center_birthday_tv.setText(SysUtils.convertDateToString(calendar.getTime()));
				final Map<String, String> params = new HashMap<String, String>();
				String userId = PrefUtil.getString(PersonBasicInformationActivity.this, "userId");
				params.put("userId", userId);
				params.put("birthday", SysUtils.convertDateToString(calendar.getTime()));
				NetAccess.postForJSONResult("uptUserInfo.action", params, new Callback<JSONObject>(mainHandler) {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							PrefUtil.putString(PersonBasicInformationActivity.this,"birthday", result.getString("birthday"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFail(JSONObject result, Throwable e,String msg) {
						Toast.makeText(PersonBasicInformationActivity.this,  getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
					}
				}, true);
			}
		});
		// Together with the min date, this limits the choice to the last 120 years up to today.
		picker.setMaxDate(System.currentTimeMillis());
		picker.setMinDate(calendar.getTimeInMillis());
		datePickerDialog.show();
	}

	@Event(type = View.OnClickListener.class, value = R.id.person_center_weight)
	private void onWeightClick(View v) {
		// The confirmed number goes to ChangeHandler under "weight", which updates the weight view
		// and posts saveUserSigns.action.
		new InputDataDialog(this,
				getString(R.string.weight),
				getString(R.string.weight_company),
				person_center_weight_tv.getText().toString(),
				new ChangeHandler(person_center_weight_tv,"weight")).show();
	}

	@Event(type = View.OnClickListener.class, value = R.id.person_center_place)
	private void onPlaceClick(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_city);
		dialog.show();
		final WindowManager m = getWindowManager();
		final Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		// Stretches the dialog to the full screen width; this is done after show so the window
		// exists.
		p.width = d.getWidth(); // 宽度设置为屏幕
		dialog.getWindow().setAttributes(p);
		// Has to run before initDatas, which reads mJsonObj and then clears it; the asset is
		// parsed again each time the dialog opens.
		initJsonData();
		mProvince = (WheelView)  dialog.findViewById(R.id.id_province);
		mCity = (WheelView)  dialog.findViewById(R.id.id_city);
		mArea = (WheelView) dialog.findViewById(R.id.id_area);
		mYes = (Button)dialog.findViewById(R.id.yes);
		initDatas();
		mProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,mProvinceDatas));
		mProvince.addChangingListener(this);
		mCity.addChangingListener(this);
		mArea.addChangingListener(this);
		mYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the request is sent, so nothing on it depends on the
				// reply.
				dialog.cancel();
				final Map<String,String> params = new HashMap<String, String>();
				params.put("province", mCurrentProviceName);
				params.put("city", mCurrentCityName);
				params.put("district",mCurrentAreaName);
				params.put("userId", userId);
				NetAccess.postForJSONResult("uptUserInfo.action", params, new Callback<JSONObject>(mainHandler) {
					
					@Override
					public void onSuccess(JSONObject result) {
						try {
							PrefUtil.putString(PersonBasicInformationActivity.this, "province", result.getString("province"));
							PrefUtil.putString(PersonBasicInformationActivity.this, "city", result.getString("city"));
							PrefUtil.putString(PersonBasicInformationActivity.this, "district", result.getString("district"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFail(JSONObject result, Throwable e,String msg) {
						Toast.makeText(PersonBasicInformationActivity.this,  getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
					}
				}, true);
				// The place text shows the selection right away, while the cached province, city
				// and district change only on success.
				place.setText(mCurrentProviceName+"\t"+mCurrentCityName+"\t"+mCurrentAreaName);
			}
		});
		mProvince.setVisibleItems(5);
		mCity.setVisibleItems(5);
		mArea.setVisibleItems(5);
		// updateCities already ends with updateAreas, so the second call only works out the same
		// first city's areas again.
		updateCities();
		updateAreas();
	}
	
	/**
	 * Reads the whole asset into memory and parses it as one JSON object; on an IO or JSON error,
	 * mJsonObj keeps its previous value.
	 */
	private void initJsonData() {
		try {
			// collect all bytes first so multi-byte GBK characters are not split across reads
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = getAssets().open("city.json");
			int len = -1;
			byte[] buf = new byte[1024];
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			mJsonObj = new JSONObject(new String(bos.toByteArray(), "gbk"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flattens the tree into the maps; for example
	 * {"citylist":[{"p":"A","c":[{"n":"B","a":[{"s":"C"}]}]}]} gives mProvinceDatas ["A"], A→["B"]
	 * and B→["C"].
	 */
	private void initDatas() {
		try {
			JSONArray jsonArray = mJsonObj.getJSONArray("citylist");
			mProvinceDatas = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonP = jsonArray.getJSONObject(i);
				String province = jsonP.getString("p");

				mProvinceDatas[i] = province;

				JSONArray jsonCs = null;
				try {
					 jsonCs = jsonP.getJSONArray("c");
				} catch (Exception e1) {
					// A province with no "c" array stays on the wheel but gets no map entry, which
					// updateCities handles with a blank city.
					continue;
				}
				String[] mCitiesDatas = new String[jsonCs.length()];
				for (int j = 0; j < jsonCs.length(); j++) {
					JSONObject jsonCity = jsonCs.getJSONObject(j);
					String city = jsonCity.getString("n");
					mCitiesDatas[j] = city;
					JSONArray jsonAreas = null;
					try {
						 jsonAreas = jsonCity.getJSONArray("a");
					} catch (Exception e) {
						// A city with no "a" array keeps its place in the city list but gets no
						// area entry.
						continue;
					}

					String[] mAreasDatas = new String[jsonAreas.length()];
					for (int k = 0; k < jsonAreas.length(); k++) {
						String area = jsonAreas.getJSONObject(k).getString("s");
						mAreasDatas[k] = area;
					}

					mAreaDatasMap.put(city, mAreasDatas);
				}

				mCitisDatasMap.put(province, mCitiesDatas);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Dropped after parsing, since only the arrays and maps are used afterwards.
		mJsonObj = null;
	}

	private void updateCities() {
		// The district is cleared on every province change and set again to the first area of the
		// first city.
		mCurrentAreaName = "";
		int pCurrent = mProvince.getCurrentItem();
		// Indexes mProvinceDatas by wheel position, so the wheel's adapter must be built from that
		// same array.
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		// A province without cities gets one blank entry, as a city without areas does.
		if (cities == null) {
			cities = new String[] { "" };
		}
		mCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mCity.setCurrentItem(0);
		updateAreas();
	}

	private void updateAreas() {
		int pCurrent = mCity.getCurrentItem();
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		// pCurrent indexes the city list of mCurrentProviceName, so updateCities must have set
		// that name first.
		mCurrentCityName = cities == null ? "" : cities[pCurrent];
		String[] areas = mAreaDatasMap.get(mCurrentCityName);

		if (areas == null) {
			// without areas
			areas = new String[] {  "" };
		}
		mArea.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		if(areas!=null){
			mArea.setCurrentItem(1);
			mArea.setCurrentItem(0);
			// The moves report no change when the city has a single area.
			mCurrentAreaName = areas[0];
		}else{
			mArea.setCurrentItem(0);
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A province change rebuilds the cities and areas, a city change rebuilds only the areas,
		// and an area change only renames the selection.
		if (wheel == mProvince) {
			updateCities();
		} else if (wheel == mCity) {
			updateAreas();
		} else if (wheel == mArea) {
			// newValue indexes the area list of the city currently selected; a city without areas
			// shows one blank entry.
			String[] areas = mAreaDatasMap.get(mCurrentCityName);
			mCurrentAreaName = areas == null ? "" : areas[newValue];
		}
	}

}
