package com.calbetor.client.phone.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.xutils.x;

/**
 * An ImageView that loads its picture from a web address, as the pop-up dialogs of the tab
 * screen do.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the image at url in the background and shows it when it arrives; on failure the view
     * keeps what it shows.
     */
    public void SetImageForHttp(String url) {
        x.image().bind(this, url);
    }
}
