package com.calbetor.client.phone.activity;

import android.widget.ImageView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.utils.ListViewForScrollView;
import com.calbetor.client.bussiness.bean.DoctorDetails;
import com.calbetor.client.bussiness.dao.DoctorDetailsDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.ConsultedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_doctor_list) 
public class LocalDoctorListActivity extends BaseActivity {
	
	@ViewInject(R.id.all_departments_list)
	private android.widget.ListView listView;
	
	private ConsultedAdapter adapter;
	
	@ViewInject(R.id.list_image)
	private ImageView image;
	
	@Override
	public void initControl() {
		// The adapter is attached before loading, so the list is bound even when no rows are
		// found.
		adapter = new ConsultedAdapter(this);
		listView.setAdapter(adapter);
		loadingData();
	}
	
	/**
	 * Reads the locally stored doctors and copies id, head image and name into a new DoctorDetails
	 * per row, which the list shows. A null or empty result does nothing, and any exception is
	 * only printed.
	 */
	private void loadingData() {
		DoctorDetailsDao doctorDetailsDao = new DoctorDetailsDao(this);
		List<DoctorDetails> list = new ArrayList<DoctorDetails>();
		try {
			list = doctorDetailsDao.findAll();
			if (list!=null&&list.size()>0) {
				for (int i = 0; i < list.size(); i++) {
					DoctorDetails doctorDetails = new DoctorDetails();
					doctorDetails.setDoctorId(list.get(i).getDoctorId());
					doctorDetails.setHeadImage(list.get(i).getHeadImage());
					doctorDetails.setRealName(list.get(i).getRealName());	
					adapter.addData(doctorDetails);
				}
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
}
