/*
 * Hosts the doctor screens as two tabs in a ViewPager, with recommended doctors first and all
 * doctors second, linked to a sliding tab strip. A search button opens SearchRecordsActivity.
 */
package com.calbetor.client.phone.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenmebex.common.adapter.CommonViewPageAdapter;
import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.ui.SlidingTabLayout;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.SearchRecordsActivity;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class DoctorFragment extends BaseFragment {
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private AllDoctorFragment mAllDoctorFragment;
	private RecommendDoctorFragment mRecommendDoctorFragment;
	@ViewInject(R.id.doctor_viewpager)
	private ViewPager viewPager;

	@ViewInject(R.id.doctor_sliding_tablayout)
	private SlidingTabLayout slidingTabs;

	private CommonViewPageAdapter viewPageAdapter;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_doctor;
	}

	@Override
	public void initControl() {

		// The child fragment manager keeps both tab fragments nested within this fragment's
		// lifecycle.
		viewPageAdapter = new CommonViewPageAdapter(
				getChildFragmentManager(), getActivity());
		mAllDoctorFragment = new AllDoctorFragment();
		mRecommendDoctorFragment = new RecommendDoctorFragment();
		// The order of add() calls sets the tab order, so the recommended tab is the one shown
		// first.
		viewPageAdapter.add("推荐医生", mRecommendDoctorFragment);
		viewPageAdapter.add("全部医生", mAllDoctorFragment);
		viewPager.setAdapter(viewPageAdapter);
		slidingTabs.setViewPager(viewPager);
	}

	@Event(value = R.id.btn_top_right_search, type = View.OnClickListener.class)
	private void onSearchClick(View v) {
		Intent intent = new Intent(getActivity(), SearchRecordsActivity.class);
		startActivity(intent);
	}

}
