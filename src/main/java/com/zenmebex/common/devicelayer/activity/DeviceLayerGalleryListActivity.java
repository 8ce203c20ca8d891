/*
 * Lists the device's image albums from AlbumHelper as a grid. Tapping an album opens
 * DeviceLayerGalleryActivity with that album's imageList and the same "image_num" limit. When the
 * child returns RESULT_OK, this activity passes the child's intent back unchanged and closes. Any
 * other child result keeps the album list open. The cancel button finishes without calling
 * setResult, so the caller receives RESULT_CANCELED.
 */
package com.zenmebex.common.devicelayer.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.zenmebex.common.R;
import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.adapter.ImageBucketAdapter;
import com.zenmebex.common.utils.AlbumHelper;
import com.zenmebex.common.utils.ImageBucket;

import java.io.Serializable;
import java.util.List;

public class DeviceLayerGalleryListActivity extends BaseActivity {

	private AlbumHelper helper;

	@Override
	public int getLayoutId() {
		return R.layout.activity_image_bucket;
	}

	@Override
	public void initControl() {
		helper = AlbumHelper.getInstance();
		helper.init(getApplicationContext());

		// Declared final because the click listener below captures it.
		final List<ImageBucket> dataList = helper.getImagesBucketList(true);
		
		final int maxPicNum = getIntent().getIntExtra("image_num", 1);

		findViewById(R.id.activity_image_bucket_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new ImageBucketAdapter(DeviceLayerGalleryListActivity.this, dataList));
		// myText is shown in place of the grid when there are no albums.
		gridView.setEmptyView(findViewById(R.id.myText));
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DeviceLayerGalleryListActivity.this, DeviceLayerGalleryActivity.class);
				// The cast requires the bucket's list to be Serializable at runtime.
				intent.putExtra("imagelist", (Serializable) dataList.get(position).imageList);
				intent.putExtra("image_num", maxPicNum);
				// onActivityResult ignores this request code 1 and checks only the result code.
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
