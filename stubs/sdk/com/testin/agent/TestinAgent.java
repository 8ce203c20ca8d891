// Stand-in for the Testin monitoring SDK, which is not served: nothing is monitored or sent.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {

    private TestinAgent() {
    }

    public static void init(Context context) {
    }

    public static void setUserInfo(String userInfo) {
    }
}
