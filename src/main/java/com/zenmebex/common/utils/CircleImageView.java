package com.zenmebex.common.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round head image under the name the family archive screen uses; it draws as CircularImage.
 */
public class CircleImageView extends CircularImage {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
