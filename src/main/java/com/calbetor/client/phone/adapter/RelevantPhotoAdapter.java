package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenmebex.common.utils.BitmapHelper;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.EnlargeImageActivity;

import java.util.ArrayList;

/**
 * 现场照片: collects photo addresses and lays them out as a row of thumbnails. A tap on a
 * thumbnail opens all the photos full screen at that one.
 */
public class RelevantPhotoAdapter {
	private ArrayList<String> photos = new ArrayList<String>();
	private Context context;

	public RelevantPhotoAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Adds one photo (a web address or a local path) after those already added.
	 */
	public void fillData(String url) {
		photos.add(url);
	}

	/**
	 * Replaces the container's children with one thumbnail per photo added so far.
	 */
	public void fill(LinearLayout container) {
		container.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < photos.size(); i++) {
			final int index = i;
			ImageView image = (ImageView) inflater.inflate(R.layout.item_relevant_photo, container, false);
			BitmapHelper.setAsyncBitmap(image, photos.get(i), 0);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, EnlargeImageActivity.class);
					intent.putExtra("index", index);
					intent.putStringArrayListExtra("photos", photos);
					context.startActivity(intent);
				}
			});
			container.addView(image);
		}
	}
}
