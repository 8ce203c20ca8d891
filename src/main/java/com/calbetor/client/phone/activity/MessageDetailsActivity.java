/*
 * Declares a message-details screen that reuses the message center layout and sets up nothing in
 * initControl.
 */
package com.calbetor.client.phone.activity;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;

/**
 * 消息详情
 */
@ContentView(R.layout.activity_message_center)
public class MessageDetailsActivity extends BaseActivity {
    @Override
    public void initControl() {

    }
}
