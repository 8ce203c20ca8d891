/*
 * Pages through a list of photos full screen. initControl reads the list and the start index from
 * the intent. PhotoAdapter builds one ImageView per page on demand and removes it when the pager
 * drops that page. showIndex keeps the "n/total" label in step with the selected page.
 */
package com.calbetor.client.phone.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetor.client.phone.R;
import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.utils.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 查看大图: the extra "photos" (paths or URLs) full screen, one a page, opened at the extra "index".
 * A tap on a photo closes the screen.
 */
public class EnlargeImageActivity extends BaseActivity {
    @ViewInject(R.id.enlarge_pager)
    private ViewPager viewPager;
    @ViewInject(R.id.enlarge_index)
    private TextView indexView;

    private List<String> photos;

    @Override
    public int getLayoutId() {
        return R.layout.activity_enlarge_image;
    }

    @Override
    public void initControl() {
        photos = getIntent().getStringArrayListExtra("photos");
        // With no extra the list is empty, so the pager shows no pages and the label stays blank.
        if (photos == null) {
            photos = new ArrayList<String>();
        }
        viewPager.setAdapter(new PhotoAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        int index = getIntent().getIntExtra("index", 0);
        // ViewPager clamps the index to the pages it has, so the label is read back from
        // getCurrentItem: index 7 with three photos opens the last page and shows "3/3".
        viewPager.setCurrentItem(index);
        showIndex(viewPager.getCurrentItem());
    }

    private void showIndex(int position) {
        // Positions count from 0 and the label from 1.
        indexView.setText(photos.isEmpty() ? "" : (position + 1) + "/" + photos.size());
    }

    private class PhotoAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself, so a page's key and its view are the
            // same object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(EnlargeImageActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            BitmapHelper.setAsyncBitmap(image, photos.get(position), R.drawable.photo);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view of a page the pager has let go; the view is built again if that
            // page comes back.
            container.removeView((View) object);
        }
    }
}
