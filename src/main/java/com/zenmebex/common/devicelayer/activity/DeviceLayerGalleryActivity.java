/*
 * Shows one album's images as a grid and lets the user select up to "image_num" of them. Selection
 * is tracked inside ImageGridAdapter's map. The adapter reports the count through TextCallback to
 * switch between the OK and cancel buttons, and sends message 0 through a Handler to show the
 * limit tip. OK returns the map's values as a String array under "device_layout_result" with
 * RESULT_OK. Cancel and back both return RESULT_CANCELED.
 */
package com.zenmebex.common.devicelayer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.zenmebex.common.R;
import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.adapter.ImageGridAdapter;
import com.zenmebex.common.adapter.ImageGridAdapter.TextCallback;
import com.zenmebex.common.utils.AlbumHelper;
import com.zenmebex.common.utils.ImageItem;

import java.util.List;

/**
 * 完成上传图片列表
 * 
 */
public class DeviceLayerGalleryActivity extends BaseActivity {

	// 显示所选相册图片的列表控件
	public GridView gridView;

	// 完成上传
	private Button activity_image_grid_ok;

	// 返回
	private Button back;

	// 取消上传
	private Button activity_image_grid_cancel;

	/**
	 * Comes from the serialized "imagelist" extra through an unchecked cast.
	 */
	public List<ImageItem> dataList;

	public AlbumHelper helper;

	public ImageGridAdapter adapter; // 适配器

	private int maxPicNum;

	@Override
	public int getLayoutId() {
		return R.layout.activity_image_grid;
	}

	@Override
	public void initControl() {
		activity_image_grid_ok = (Button) findViewById(R.id.activity_image_grid_ok);
		activity_image_grid_cancel = (Button) findViewById(R.id.activity_image_grid_cancel);
		back = (Button) findViewById(R.id.activity_image_grid_back);

		// The buttons must be found first because initData attaches their listeners. initView must
		// run after initData because the adapter needs dataList and maxPicNum.
		initData();
		initView();
	}

	private void initData() {
		helper = AlbumHelper.getInstance();
		helper.init(getApplicationContext());

		dataList = (List<ImageItem>) getIntent().getSerializableExtra("imagelist");
		maxPicNum = getIntent().getIntExtra("image_num", 1);

		activity_image_grid_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		activity_image_grid_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The selected paths are the values of adapter.map. OK is hidden while the count
				// is 0, so this normally returns at least one path.
				intent.putExtra("device_layout_result", adapter.map.values().toArray(new String[0]));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(DeviceLayerGalleryActivity.this, dataList, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					String tip = getString(R.string.max_select_image_number);
					// On message 0 the tip is formatted with maxPicNum; every other message is
					// ignored.
					Toast.makeText(DeviceLayerGalleryActivity.this, String.format(tip, maxPicNum), 400).show();
					break;
				default:
					break;
				}
			}
		}, maxPicNum);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new TextCallback() {
			@Override
			public void onListen(int count) {
				// With count 0 only cancel is visible; otherwise only OK is visible. For example,
				// count 3 makes the label the finish string followed by "(3)".
				activity_image_grid_ok.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
				activity_image_grid_cancel.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
				activity_image_grid_ok.setText(getResources().getString(R.string.finish)
						+ "(" + count + ")");
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only redraws the grid; this listener does not change the selection itself.
				adapter.notifyDataSetChanged();
			}
		});

	}

}
