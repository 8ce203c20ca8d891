// Stand-in for the Crasheye crash-report SDK, which is not served: no crash is reported anywhere.
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {

    private Crasheye() {
    }

    public static void initWithNativeHandle(Context context, String appKey) {
    }
}
