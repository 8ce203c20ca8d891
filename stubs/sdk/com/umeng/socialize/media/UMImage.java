// Stand-in for the Umeng share SDK, which is not served: an image to share, given as a drawable.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
