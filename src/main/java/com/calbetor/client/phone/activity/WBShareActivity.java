/*
 * Empty subclass; all behavior comes from Umeng's WBShareCallBackActivity.
 */
package com.calbetor.client.phone.activity;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity{

}
