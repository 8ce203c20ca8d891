package com.calbetor.client.phone.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

//用于分享回调
public class WXEntryActivity extends WXCallbackActivity {

}
