/*
 * Declares a detail screen whose layout comes from @ContentView and whose initControl performs no
 * setup.
 */
package com.calbetor.client.phone.activity;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_pharmacy_details)
public class PharmacyDetailsActivity extends BaseActivity {
	
	@Override
	public void initControl() {
	}
}
