/*
 * Feeds a list or grid with one cell per ImageBucket, reusing recycled cells through a Holder kept
 * in the view's tag. getView fills in the bucket's name and count, then loads the first entry of
 * its imageList as the cover, preferring the thumbnail path over the full image. AlbumHelper fills
 * imageList newest first, so that entry is the newest image.
 */
package com.zenmebex.common.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.common.R;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.ImageBucket;
import com.zenmebex.common.utils.ImageItem;

import java.util.List;

/**
 * Grid of image buckets: the newest image as cover, the bucket name and its image count.
 */
public class ImageBucketAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<ImageBucket> dataList;

    public ImageBucketAdapter(Activity activity, List<ImageBucket> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty grid, so the adapter view asks getItem and getView for no
        // position.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Inflated with attachToRoot false because the adapter view adds the cell itself.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_image_bucket, parent, false);
            holder = new Holder();
            holder.cover = (ImageView) convertView.findViewById(R.id.item_image_bucket_cover);
            holder.name = (TextView) convertView.findViewById(R.id.item_image_bucket_name);
            holder.count = (TextView) convertView.findViewById(R.id.item_image_bucket_count);
            convertView.setTag(holder);
        } else {
            // A recycled cell still holds the views found when it was first inflated, so the
            // lookups run once per cell.
            holder = (Holder) convertView.getTag();
        }
        ImageBucket bucket = dataList.get(position);
        holder.name.setText(bucket.bucketName);
        holder.count.setText(String.valueOf(bucket.count));
        if (bucket.imageList != null && !bucket.imageList.isEmpty()) {
            ImageItem item = bucket.imageList.get(0);
            BitmapHelper.setAsyncBitmap(holder.cover, item.thumbnailPath != null ? item.thumbnailPath : item.imagePath, 0);
        } else {
            // Clears the cover, since a recycled cell would otherwise keep the previous bucket's
            // image.
            holder.cover.setImageDrawable(null);
        }
        return convertView;
    }

    private static class Holder {
        ImageView cover;
        TextView name;
        TextView count;
    }
}
