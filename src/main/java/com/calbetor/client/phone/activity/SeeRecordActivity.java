/*
 * Shows one record, identified by the "seqId" extra, and opens RecordDetailsActivity with that
 * same id when the detail button is tapped; the menu item closes the screen.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_see_record)
public class SeeRecordActivity extends BaseActivity {
	private String seqId;

	@Override
	public void initControl() {
		Bundle bundle = getIntent().getExtras();
		// If the extra holds no "seqId", the field stays null and is forwarded as null.
		if (bundle.getString("seqId") != null) {
			seqId = bundle.getString("seqId");
		}
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.activity_see_record_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.activity_see_record_menu) {
			this.finish();
		}
		// Returns true for every item, so each menu event counts as handled.
		return true;
	}

	// 处方详情
	@Event(type = View.OnClickListener.class, value = R.id.activity_see_record_detail)
	private void onSeeRecordClick(View v) {
		Intent intent = new Intent(this,RecordDetailsActivity.class);
		intent.putExtra("seqId", seqId);
		startActivityForResult(intent, 1001);
	}
}
