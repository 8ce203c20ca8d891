// Stand-in for the Umeng share SDK's WeChat callback screen, which is not served: WeChat is not
// there to call back, so the screen has nothing to deliver and closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
