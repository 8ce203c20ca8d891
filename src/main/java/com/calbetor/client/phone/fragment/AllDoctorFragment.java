/*
 * Shows a pull-to-refresh, paged list of doctors that can be filtered by department and region.
 * initControl() starts the config request that supplies the department and region choices, wires
 * the list's header to reload page 1 and its footer to fetch the next page, and both paths funnel
 * into refresh(). refresh() reads the current filters from the two title views and posts them with
 * pageNoList to the doctor query. Each popup click builds a fresh dropdown from the stored config
 * and hands it, the matching title view and the list to its adapter.
 */
package com.calbetor.client.phone.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.bussiness.bean.DoctorDepartment;
import com.calbetor.client.bussiness.bean.DoctorRegion;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.DoctorDeptAdapter;
import com.calbetor.client.phone.adapter.DoctorListAdapter;
import com.calbetor.client.phone.adapter.DoctorRegionAdapter;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class AllDoctorFragment extends BaseFragment {
	/**
	 * Static and bound to the main looper, so every Callback built with it delivers results on the
	 * UI thread, where the adapter and list views are touched.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	@ViewInject(R.id.all_doctor_list)
	private ZrcListView listView;
	private DoctorListAdapter adapter;
	@ViewInject(R.id.no_data)
	private ImageView no_data;

	@ViewInject(R.id.dept_title)
	private TextView dept_title;
	@ViewInject(R.id.region_title)
	private TextView region_title;

	@ViewInject(R.id.select_department_ima)
	private ImageView select_department_ima;
	@ViewInject(R.id.select_region_ima)
	private ImageView select_region_ima;
	private PopupWindow mPopWindow;
	private ListView department_list;
	private ListView region_list;
	private DoctorDeptAdapter deptAdapter;
	private DoctorRegionAdapter regionAdapter;
	/**
	 * Stays null until the config request succeeds; until then the department popup shows no rows.
	 */
	private JSONArray department;
	private JSONArray area;
	/**
	 * Page sent by refresh(). It is reset to 1 on start and by each pull-down or popup choice,
	 * raised by load-more, and lowered again when that load fails.
	 */
	private int pageNo = 1;
	/**
	 * The page number actually sent as pageNo; any value below 2 makes a successful response
	 * replace the list instead of appending to it.
	 */
	private int pageNoList = 1;
	/**
	 * Overwritten from dept_title's text before every request, so the title view, not this initial
	 * value, decides the department filter.
	 */
	private String dept = "全部科室";
	private String region = "福州市";
	/**
	 * The area array kept as text; the region popup reparses it on each click and falls back to an
	 * empty array while it is still null.
	 */
	private String areaString;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_all_doctor;
	}

	@Override
	public void initControl() {
		// 加载城市和科室配置
		loadAddress();
		// The header's pull-down restarts at page 1, while the footer's load-more raises the page
		// first, so the first load-more asks for page 2.
		SimpleHeader header = new SimpleHeader(getActivity());
		listView.setHeadable(header);
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				pageNoList = 1;
				refresh();
			}
		});
		SimpleFooter footer = new SimpleFooter(getActivity());
		listView.setFootable(footer);
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				pageNoList = pageNoList + 1;
				refresh();
			}
		});
		adapter = new DoctorListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setEmptyView(no_data);
		listView.refresh();

		PrefUtil.putString(getActivity(), "selected", "0");// 选择的科室坐标
		PrefUtil.putString(getActivity(), "selected_region", "0");
	}

	// 加载省市和科室
	private void loadAddress() {
		// Runs asynchronously with no retry; onFail ignores the failure, leaving department and
		// areaString null so both popups open with empty lists.
		NetAccess.postForRawResult("dronline_config.json", null,
				new Callback<String>(mainHandler) {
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
					public void onFail(String result, Throwable throwable,
							String message) {
					}
				}, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start of the fragment reloads page 1 with the filters currently shown.
		pageNoList = 1;
		refresh();
	}

	private void refresh() {
		// Without a network only a toast is shown, posted through the list view; no request is
		// sent and pageNoList keeps its value.
		if (!ServerLayer.isNetworkAvailable(getActivity())) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(),
							getString(R.string.network_no), Toast.LENGTH_SHORT)
							.show();
				}
			});
		} else {
			dept = dept_title.getText().toString();
			Map<String, Object> params = new HashMap<>();
			params.put("pageNo", pageNoList);
			params.put("dept", dept);
			// A city and district pair is sent only when the region title differs from the default
			// city text; for example, a title naming a district sends city as the default city and
			// district as that title, while the default title sends neither key.
			if (!region_title.getText().toString().equals("福州市")) {
				params.put("city", "福州市");
				params.put("district", region_title.getText().toString());
			}
			NetAccess.postForJSONResult("queryDoctorList.action",
					params, new Callback<JSONObject>(mainHandler) {
						@Override
						public void onSuccess(JSONObject result) {

							// Clearing here, after the response arrives, keeps the old rows on
							// screen during the request and makes page 1 replace the list while
							// later pages append.
							if (pageNoList < 2) {
								adapter.cleanData();
								adapter.notifyDataSetChanged();
							}
							if (result == null) {
								listView.setRefreshSuccess();
								listView.stopLoadMore();
							} else {
								// This is a substring test over the whole JSON text, so any
								// occurrence of "doctors" passes it even when that key is absent.
								if (!result.toString().contains("doctors")) {
									listView.setLoadMoreSuccess();
									listView.stopLoadMore();
									listView.areFooterDividersEnabled();
								} else {
									JSONArray dataArray = result
											.optJSONArray("doctors");
									if (dataArray != null && dataArray.length() != 0) {
										for (int i = 0; i < dataArray.length(); i++) {
											// An entry whose Doctor constructor throws is skipped,
											// and the rest of the page is still added.
											try {
												Doctor doctor = new Doctor(
														dataArray
																.optJSONObject(i));
												adapter.addData(doctor);
											} catch (Exception e) {
												continue;
											}
										}
										adapter.notifyDataSetChanged();
										listView.setRefreshSuccess();
										// Load-more is enabled only after a non-empty page; an
										// empty page disables it below.
										listView.startLoadMore();
									} else {
										listView.setRefreshSuccess();
										listView.stopLoadMore();
										adapter.notifyDataSetChanged();
									}
								}
							}
						}

						@Override
						public void onFail(JSONObject result,
								Throwable throwable, String message) {
							// A failed load-more is asked for again by the next one.
							if (pageNoList > 1) {
								pageNoList--;
								listView.setLoadMoreSuccess();
							} else {
								// A failed first page keeps the existing rows, since clearing
								// happens only in onSuccess.
								listView.setRefreshFail();
							}
						}
					}, true);
		}
	}

	@Event(value = R.id.select_department_layout, type = View.OnClickListener.class)
	private void onSelectDepartmentClick(View v) {
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_select_doctor, null);
		// A new popup is built on every click and replaces mPopWindow; the final true makes it
		// focusable.
		mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		select_department_ima.setRotation(180);
		department_list = (ListView) contentView.findViewById(R.id.list);
		deptAdapter = new DoctorDeptAdapter(getActivity());
		// The null guard lets the popup open with no rows before the config has arrived.
		for (int i = 0; department != null && i < department.length(); i++) {
			DoctorDepartment dep = new DoctorDepartment();
			try {
				dep.setDeptInfo(department.getString(i));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			deptAdapter.addData(dep);
		}
		department_list.setAdapter(deptAdapter);

		// The background plus outside-touchable setting lets a tap outside the popup dismiss it,
		// which triggers the listener that resets the arrow.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.showAsDropDown(v);
		mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				select_department_ima.setRotation(0);
			}
		});
		// The adapter is given the popup, the title view that refresh() reads and the list view.
		deptAdapter.closeDialog(mPopWindow, dept_title, listView);
		deptAdapter.notifyDataSetChanged();
	}

	@Event(value = R.id.select_region_layout, type = View.OnClickListener.class)
	private void onSelectRegionClick(View v) {
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_select_doctor, null);
		mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		select_region_ima.setRotation(180);
		region_list = (ListView) contentView.findViewById(R.id.list);
		regionAdapter = new DoctorRegionAdapter(getActivity());

		try {
			JSONArray jsonCity = areaString == null ? new JSONArray() : new JSONArray(areaString);
			for (int i = 0; i < jsonCity.length(); i++) {
				DoctorRegion city = new DoctorRegion();
				JSONObject jsonObject = new JSONObject(jsonCity.get(i)
						.toString());
				// optString yields JSON text whether the "araes" value is an array or a string, so
				// both forms parse; the rows come out flat, for example a city "A" with one area
				// "B" gives the rows A then B.
				JSONArray areaArray = new JSONArray(jsonObject.optString("araes"));
				city.setRegionInfo(jsonObject.optString("city"));
				regionAdapter.addData(city);
				for (int j = 0; j < areaArray.length(); j++) {
					DoctorRegion region = new DoctorRegion();
					JSONObject area = new JSONObject(areaArray.get(j).toString());
					region.setRegionInfo(area.optString("area"));
					regionAdapter.addData(region);
				}
				region_list.setAdapter(regionAdapter);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.showAsDropDown(v);
		mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				select_region_ima.setRotation(0);
			}
		});
		regionAdapter.closeDialog(mPopWindow, region_title, listView);
	}
}
