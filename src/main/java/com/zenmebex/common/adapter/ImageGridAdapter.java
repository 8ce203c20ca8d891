/*
 * Feeds a grid with one cell per ImageItem of a bucket and tracks which of them the user has
 * picked. The click listener keeps selection in two places in step. One is each item's isSelected
 * flag, which getView reads to draw the mask and check mark on recycled cells. The other is the
 * public map, whose size is checked against maxPicNum and reported through TextCallback.
 */
package com.zenmebex.common.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenmebex.common.R;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.ImageItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of one bucket's images. Tapping a cell selects or deselects it; map holds the selected
 * images, path to path, in the order they were picked. A pick past maxPicNum is refused and
 * message 0 sent to the handler instead.
 */
public class ImageGridAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<ImageItem> dataList;
    private final Handler handler;
    private final int maxPicNum;
    /**
     * Optional; while it is null, selection changes are not reported.
     */
    private TextCallback textcallback = null;

    /**
     * Keyed by imagePath, so its size is the number of distinct paths picked; the LinkedHashMap
     * yields them in pick order when iterated.
     */
    public Map<String, String> map = new LinkedHashMap<String, String>();

    public ImageGridAdapter(Activity activity, List<ImageItem> dataList, Handler handler, int maxPicNum) {
        this.activity = activity;
        this.dataList = dataList;
        this.handler = handler;
        this.maxPicNum = maxPicNum;
    }

    public void setTextCallback(TextCallback listener) {
        textcallback = listener;
    }

    @Override
    public int getCount() {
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
        final Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_image_grid, parent, false);
            holder = new Holder();
            holder.image = (ImageView) convertView.findViewById(R.id.item_image_grid_image);
            holder.mask = convertView.findViewById(R.id.item_image_grid_mask);
            holder.check = convertView.findViewById(R.id.item_image_grid_check);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final ImageItem item = dataList.get(position);
        // Uses the system thumbnail when one was found and falls back to the full image otherwise.
        BitmapHelper.setAsyncBitmap(holder.image, item.thumbnailPath != null ? item.thumbnailPath : item.imagePath, 0);
        // Redrawn from the item on every bind, because a recycled cell still shows the previous
        // item's selection.
        showSelected(holder, item.isSelected);
        // A fresh listener on each bind, so a recycled cell acts on the item and holder now bound
        // to it rather than the ones it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isSelected) {
                    item.isSelected = false;
                    map.remove(item.imagePath);
                } else if (map.size() < maxPicNum) {
                    item.isSelected = true;
                    map.put(item.imagePath, item.imagePath);
                } else {
                    // A refused pick returns before the redraw and the callback, so the cell and
                    // the reported count stay unchanged.
                    handler.sendEmptyMessage(0);
                    return;
                }
                showSelected(holder, item.isSelected);
                if (textcallback != null) {
                    textcallback.onListen(map.size());
                }
            }
        });
        return convertView;
    }

    private void showSelected(Holder holder, boolean selected) {
        holder.mask.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.check.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private static class Holder {
        ImageView image;
        View mask;
        View check;
    }

    /**
     * Told the number of selected images after every change.
     */
    public interface TextCallback {
        void onListen(int count);
    }
}
