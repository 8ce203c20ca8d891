// Stand-in for the Umeng analytics SDK, which is not served: the app key and channel are taken
// and dropped, as no analytics are recorded.
package com.umeng.analytics;

public class AnalyticsConfig {

    private AnalyticsConfig() {
    }

    public static void setAppkey(String appKey) {
    }

    public static void setChannel(String channel) {
    }
}
