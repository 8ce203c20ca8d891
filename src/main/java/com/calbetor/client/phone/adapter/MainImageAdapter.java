/*
 * Feeds a ViewPager with banner images described by ClickUrl items. change swaps in the list, and
 * instantiateItem builds one ImageView per page, loading http or https URLs asynchronously and
 * treating anything else as a local file path. Tapping an image opens BrowserActivity on the
 * item's click URL, or on a fixed about page when that URL is empty. change must run before the
 * pager asks for getCount, because the list starts out null.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenmebex.common.utils.BitmapHelper;
import com.calbetor.client.bussiness.bean.ClickUrl;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BrowserActivity;

import java.io.File;
import java.util.List;

public class MainImageAdapter extends PagerAdapter {
	private Context mContext;
	private List<ClickUrl> mPaths;

	public MainImageAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Keeps the caller's list by reference; the pager only picks up a new list after its
	 * notifyDataSetChanged is called.
	 */
	public void change(List<ClickUrl> urllist) {
		mPaths =urllist;

	}

	@Override
	public int getCount() {
		return mPaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView iv = new ImageView(mContext);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// An item with an empty URL gets a blank ImageView that is returned but never added to the
		// container.
		if (!TextUtils.isEmpty(mPaths.get(position).getUrl())) {
			if (mPaths.get(position).getUrl().startsWith("http://") || mPaths.get(position).getUrl().startsWith("https://")) {
				BitmapHelper.setAsyncBitmap(iv, mPaths.get(position).getUrl(), 0);
			} else {
				Uri uri = Uri.fromFile(new File(mPaths.get(position).getUrl()));
				iv.setImageURI(uri);
			}
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!mPaths.get(position).getClickUrl().equals("")) {
						mContext.startActivity(BrowserActivity.getIntent(mContext, R.string.about_apps, mPaths.get(position).getClickUrl()));
					}else {
						mContext.startActivity(BrowserActivity.getIntent(mContext, R.string.about_app, "http://app.example/about_app.html"));
					}
				}
			});
			((ViewPager) container).addView(iv, 0);
		}
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
