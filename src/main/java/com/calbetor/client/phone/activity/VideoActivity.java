/*
 * An activity whose initControl does nothing.
 */
package com.calbetor.client.phone.activity;

import com.zenmebex.common.activity.BaseActivity;

public class VideoActivity extends BaseActivity
{
    @Override
    public void initControl()
    {
    }
}
