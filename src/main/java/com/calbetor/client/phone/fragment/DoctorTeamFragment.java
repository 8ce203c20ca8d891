/*
 * Shows a doctor team screen: a horizontal strip of recommended doctors above a paged doctor list,
 * both fetched from queryDoctorList.action. The list is filtered by the department text in
 * team_title and by an optional city and district. initControl builds the adapters, starts the
 * first loads and fetches dronline_config.json, whose deptInfo array fills the department dialog
 * and whose area array goes to SelectRegionActivity. A full reload always runs addData, cleanData
 * on the list adapter, resets pageNoList to 1, then calls refresh. Pulling down runs that reload
 * after a two-second delay, and pulling up asks for the next page.
 */
package com.calbetor.client.phone.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.ListViewForScrollView;
import com.zenmebex.common.utils.PrefUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.bussiness.bean.DoctorDepartment;
import com.calbetor.client.bussiness.bean.Doctors;
import com.calbetor.client.bussiness.bean.RecommendDoctor;
import com.calbetor.client.bussiness.dao.DoctorDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.AddMedicalHistoryActivity;
import com.calbetor.client.phone.activity.SelectRegionActivity;
import com.calbetor.client.phone.adapter.DoctorDepartmentAdapter;
import com.calbetor.client.phone.adapter.DoctorListAdapter;
import com.calbetor.client.phone.adapter.RecommendDoctorAdapter;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class DoctorTeamFragment extends BaseFragment{
	
	/**
	 * Created once in initControl and reused each time the department dialog opens.
	 */
	private ChargeDialog chargeDialog;
	@ViewInject(R.id.fragment_all_departments_list)
	private ListViewForScrollView listView;
	@ViewInject(R.id.red_down_ima)
	private ImageView red_down_ima;
	@ViewInject(R.id.team_title)
	private TextView team_title;
	@ViewInject(R.id.pull_scrollview)
	private PullToRefreshScrollView pullScrollView;
	/**
	 * The ScrollView inside pullScrollView, set in initControl; getScrollY and saveScrollY read
	 * and move it.
	 */
	ScrollView mScrollView;
	@ViewInject(R.id.tuijian)
	private TextView tuijian;
	@ViewInject(R.id.select_address)
	private ImageView select_address;
	private DoctorListAdapter adapter;
	@ViewInject(R.id.sub_root_lin)
	private LinearLayout sub_root_lin;
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_doctor_team;
	}
	private DoctorDepartmentAdapter deptAdapter;
	private RecommendDoctorAdapter doctorAdapter;
	@ViewInject(R.id.doctor_horizontalListView)
	protected LinearLayout horListview;
	private List<AddMedicalHistoryActivity.Item> items = new ArrayList<AddMedicalHistoryActivity.Item>();
	String[] stringArray = new String[] {}; 
	private JSONArray department;
	/**
	 * refresh overwrites this from team_title before every request, so this value only holds until
	 * the first request.
	 */
	private String dept = "全部科室";
	private boolean setRefreshing = false;
	/**
	 * Last offset stored by saveScrollY, read by getScrollY.
	 */
	private int y = 0;
	@ViewInject(R.id.hscrollview)
	private HorizontalScrollView hscrollview;
	
	@ViewInject(R.id.place_layout)
	private RelativeLayout place_layout;
	private JSONArray area;
	/**
	 * Set from SelectRegionActivity's result and cleared to "" by onDelectsClick; null until a
	 * region is chosen.
	 */
	private String areaName;
	private String cityName;
	
	@ViewInject(R.id.city_name)
	private TextView city_name_str;
	@ViewInject(R.id.area_name)
	private TextView area_name_str;
	
	/**
	 * totalCount, pageNoList and pageSize come from the last list response and decide whether
	 * pulling up loads another page.
	 */
	private int totalCount;
	private int pageNoList = 1;
	private int pageSize;
	@ViewInject(R.id.loading)
	private TextView loading;
	
	@ViewInject(R.id.list_image)
	private ImageView image;
	private String areaString;
	/** Set when a failed list load has scheduled its one reload; a loaded list clears it. */
	private boolean reloaded;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	@Override
	public void initControl() {
		// doctorAdapter and adapter must exist before addData and refresh, because their callbacks
		// fill these adapters.
		doctorAdapter = new RecommendDoctorAdapter(getActivity());
		addData();
		adapter = new DoctorListAdapter(getActivity());
		listView.setAdapter(adapter);
		refresh();
		// BOTH enables pull-down (full reload) and pull-up (next page).
		pullScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase refreshView) {
				// For example, with totalCount 45 and pageSize 20, page 2 gives 45 > 40, so page 3
				// loads; on page 3, 45 > 60 fails and the last-page hint shows. Before any
				// response both are 0, so this goes straight to the else branch.
				if(totalCount>pageNoList*pageSize){
					pageNoList++;
					refresh();
				}else{
					try {
						// deptAdapter stays null until the department dialog is first opened, so
						// the exception is caught and the restart skipped; when setRefreshing()
						// returns true, the list restarts from page 1 instead.
						if(deptAdapter.setRefreshing()){
							pageNoList = 1;
							adapter.cleanData();
							refresh();
						}
					} catch (Exception e) {
					}
					setRefreshing = false;
					loading.setText("已经是最后一页!");
					// Hidden two seconds later, so the hint is drawn and the screen stays live.
					loading.postDelayed(new Runnable() {
						@Override
						public void run() {
							loading.setVisibility(View.GONE);
						}
					}, 2000);
				}
				// Ends the pull indicator at once, even though refresh answers later.
				pullScrollView.onRefreshComplete();
			}
		});
		mScrollView = pullScrollView.getRefreshableView();
		chargeDialog = new ChargeDialog(getActivity(), R.style.NoBorderDialogTheme);
		loadAddress();
		PrefUtil.putString(getActivity(), "selected", "0");
	}
	/**
	 * department and area stay null until this succeeds; a failure is ignored, so the dialog then
	 * shows no departments and areaString stays null.
	 */
	private void loadAddress() {
		NetAccess.postForRawResult("dronline_config.json",
				null, new Callback<String>(mainHandler) {
					@SuppressLint("NewApi")
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject js = new JSONObject(result);
							department = js.optJSONArray("deptInfo");
							area = js.optJSONArray("area");
							areaString = area.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFail(String result, Throwable e, String msg) {
					}
				}, false);
	}
	@Override
	public void onDestroy() {
		// Saves pullScrollView's offset in preferences under "ceshi" before teardown.
		PrefUtil.putInt(getActivity(), "ceshi", pullScrollView.getScrollY());
		super.onDestroy();
	}
	@Override
	public void onStart() {
		// Every start reloads the strip and the list from page 1.
		super.onStart();
		addData();
		adapter.cleanData();
		pageNoList = 1;
		refresh();
		listView.getY();
		pullScrollView.onRefreshComplete();
	}
	public void getScrollY(){
		// Scrolls to the top only when the saved offset is 0 or 315; since y starts at 0, this
		// also scrolls to the top if saveScrollY was never called.
		if (y == 315 || y == 0) {
			mScrollView.smoothScrollTo(0, 0);
		}
	}
	public void saveScrollY() {
		y = mScrollView.getScrollY();
	}
	/**
	 * The strip is shown only when the response holds a non-empty recommend array and neither
	 * cityName nor areaName is set; a null response, a missing key or an empty array hides it.
	 */
	private void addData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("recommend", "0");
		NetAccess.postForJSONResult("queryDoctorList.action",
				params, new Callback<JSONObject>(mainHandler) {
					@Override
					public void onSuccess(JSONObject result) {
						if (result == null) {
							tuijian.setVisibility(View.GONE);
							hscrollview.setVisibility(View.GONE);
						} else if(!result.toString().contains("recommend")){
							tuijian.setVisibility(View.GONE);
							hscrollview.setVisibility(View.GONE);
						}else{
							JSONArray doctorArray = result.optJSONArray("recommend");
							if(doctorArray!=null && doctorArray.length()!=0){
								doctorAdapter.cleanData();
								for (int i = 0; i < doctorArray.length(); i++) {
									try{
										doctorAdapter.fillData(new RecommendDoctor(doctorArray
												.optJSONObject(i)));
									}catch(Exception e){
										// A bad entry stops here, after the earlier entries were
										// added, but before visibility, notify and fill run, so
										// the strip keeps its previous state.
										return;
									}
								}
								tuijian.setVisibility(View.VISIBLE);
								hscrollview.setVisibility(View.VISIBLE);
								// Either name alone hides the strip, while refresh needs both to
								// filter.
								if(!TextUtils.isEmpty(cityName)||!TextUtils.isEmpty(areaName)){
									tuijian.setVisibility(View.GONE);
									hscrollview.setVisibility(View.GONE);
								}
								try {
									new RecommendDoctor(result);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								doctorAdapter.notifyDataSetChanged();
								doctorAdapter.fill(horListview);
							}else{
								tuijian.setVisibility(View.GONE);
								hscrollview.setVisibility(View.GONE);
							}
						}
					}
					@Override
					public void onFail(JSONObject result, Throwable e, String msg) {
					}
				}, true);
	}
	
	/**
	 * Pages append to adapter; refresh never clears it, so callers call cleanData and reset
	 * pageNoList before loading page 1. With no network, only a toast is shown.
	 */
	protected void refresh() {
		if(!ServerLayer.isNetworkAvailable(getActivity())){
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getActivity(), getString(R.string.network_no), Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			// The department filter is whatever text team_title shows at request time.
			dept = team_title.getText().toString();
			Map params = new HashMap<>();
			// City and district are sent only as a pair; with one of them empty, no location
			// filter is sent.
			if(!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(areaName)){
				params.put("city", cityName);
				params.put("district", areaName);
			}
			
			params.put("pageNo", pageNoList);
			params.put("dept", dept);
			NetAccess.postForJSONResult("queryDoctorList.action",
					params, new Callback<JSONObject>(mainHandler) {
						@Override
						public void onSuccess(JSONObject result) {
							// Any successful answer re-arms the single reload that onFail may
							// schedule.
							reloaded = false;
							if (result == null) {
								if(!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(areaName)){
									// The list_image view is shown only when a location filter is
									// active.
									image.setVisibility(View.VISIBLE);
								}
							} else if(result.toString().contains("doctors")){
								try {
									// getInt throws at the first missing key, so the later fields
									// keep their old values; with totalCount missing, neither
									// pageNo nor pageSize updates.
									totalCount = result.getInt("totalCount");
									// The server's page number replaces the local one.
									pageNoList = result.getInt("pageNo");
									pageSize = result.getInt("pageSize");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								JSONArray doctorArray = result.optJSONArray("doctors");
								// Each doctor is also saved through DoctorDao as well as shown.
								DoctorDao doctorDao = new DoctorDao(getActivity());
								for (int i = 0; doctorArray != null && i < doctorArray.length(); i++) {
									try{
										adapter.addData(new Doctor(doctorArray
												.optJSONObject(i)));
										doctorDao.saveOrUpdate(new Doctors(doctorArray
												.optJSONObject(i)));
									}catch(Exception e){
										if(!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(areaName)){
											image.setVisibility(View.VISIBLE);
										}
										// Returns before notifyDataSetChanged, so doctors added
										// before the bad entry stay in the adapter without a
										// notify.
										return;
									}
								}
								adapter.notifyDataSetChanged();
							}else{
								if(!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(areaName)){
									image.setVisibility(View.VISIBLE);
								}
							}
						}
						@Override
						public void onFail(JSONObject result, Throwable e, String msg) {
							// Schedules a full reload from page 1 after GetDataTask's two-second
							// delay, then logs in again; once, so a reload that fails too ends there.
							if (!reloaded) {
								reloaded = true;
								new GetDataTask().execute();
								ServerLayer.getInstance().reNormalLogin();
							}
						}
					}, true); 
		}
	}
	
	/**
	 * A new deptAdapter is built on each open, so the grid is refilled from the loaded config
	 * every time. Every close path (key, close_dialog, close_blur_ima) puts the arrow back to 0°
	 * and shows select_address again.
	 */
	@Event(type = View.OnClickListener.class, value = { R.id.select_address })
	private void onSelectClassClick(View v) {
		if(ServerLayer.isNetworkAvailable(getActivity())){
			select_address.setVisibility(View.GONE);
			chargeDialog.setCanceledOnTouchOutside(false);
			chargeDialog.showDialog(R.layout.dialog_select, 0, 0,R.style.pupWindowAnim);
			// 让向下箭头变成向上的
			red_down_ima.setRotation(180);
			// 按任意键都会关闭对话框
			chargeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Any key closes the dialog, but only the search key reports the event as
					// handled; others return false.
					boolean state = false;
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						chargeDialog.dismiss();
						red_down_ima.setRotation(0);
						select_address.setVisibility(View.VISIBLE);
						state = true;
					} else {
						chargeDialog.dismiss();
						red_down_ima.setRotation(0);
						select_address.setVisibility(View.VISIBLE);
					}
					return state;
				}
			});
			 ImageView close_blur_ima = (ImageView) chargeDialog.findViewById(R.id.close_blur_ima);
			 GridView doctor_department = (GridView) chargeDialog.findViewById(R.id.doctor_department);
			 View close_dialog = chargeDialog.findViewById(R.id.close_dialog);
			 close_dialog.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					chargeDialog.dismiss();
					red_down_ima.setRotation(0);
					select_address.setVisibility(View.VISIBLE);
				}
			});
			deptAdapter = new DoctorDepartmentAdapter(getActivity());
			doctor_department.setAdapter(deptAdapter);
			// 配置尚未加载成功时科室列表为空
			if (department != null) {
				for (int i = 0; i < department.length(); i++) {
					DoctorDepartment dep = new DoctorDepartment();
					try {
						// If getString fails, the entry is still added without department text.
						dep.setDeptInfo(department.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					deptAdapter.addData(dep);
				}
			}
			 close_blur_ima.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						chargeDialog.dismiss();
						red_down_ima.setRotation(0);
						select_address.setVisibility(View.VISIBLE);
					}
				});
			// 获取屏幕的宽度和高度
			 DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			WindowManager.LayoutParams lp = chargeDialog.getWindow()
					.getAttributes();
			// 设置宽度
			lp.width = dm.widthPixels; // 全屏
			// 设置高度
			lp.height = dm.heightPixels;
			chargeDialog.getWindow().setAttributes(lp);
			// Hands the dialog and the views it changes to the adapter, which closes it on a
			// selection.
			deptAdapter.closeDialog(chargeDialog, red_down_ima, team_title,pullScrollView, select_address);
			deptAdapter.notifyDataSetChanged();
		}else{
			Toast.makeText(getActivity(), getString(R.string.network_no), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Waits two seconds on a background thread, then does the full reload on the main thread and
	 * ends the pull indicator. An interrupted sleep is ignored and the reload still runs.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinearLayout> {
		@Override
		protected LinearLayout doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {}
			return null;
		}
		@Override
		protected void onPostExecute(LinearLayout result) {
			addData();
			adapter.cleanData();
			pageNoList = 1;
			refresh();
			pullScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	@Event(type = View.OnClickListener.class, value = { R.id.change_address })
	private void onAddressClick(View v){
		Intent intent = new Intent(getActivity(), SelectRegionActivity.class);
		intent.putExtra("areaString", areaString);
		// Request code 1002 is matched in onActivityResult; areaString is null if the config has
		// not loaded.
		startActivityForResult(intent, 1002);
	}
	@Event(type = View.OnClickListener.class, value = { R.id.delects })
	private void onDelectsClick(View v){
		place_layout.setVisibility(View.GONE);
		cityName = "";
		areaName = "";	
		addData();
		adapter.cleanData();
		pageNoList = 1;
		refresh();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A canceled selection or missing extras leaves the current filter unchanged.
		if(requestCode==1002 && resultCode==Activity.RESULT_OK && data!=null){
			Bundle mBundle = data.getExtras();
			if(mBundle != null){
				// getString may return null, and TextUtils.isEmpty treats null as empty; with only
				// cityName returned, place_layout shows and the strip hides, but refresh sends no
				// location.
				cityName = mBundle.getString("cityName");
				areaName = mBundle.getString("areaName");
				place_layout.setVisibility(View.VISIBLE);
				city_name_str.setText(cityName);
				area_name_str.setText(areaName);
				addData();
				adapter.cleanData();
				pageNoList = 1;
				refresh();
				listView.getY();
				pullScrollView.onRefreshComplete();
				// Puts pullScrollView into its refreshing state after the reload above has been
				// issued.
				pullScrollView.setRefreshing();
			}
		}
				
	}
	
}
