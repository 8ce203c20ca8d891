/*
 * Shows the user-record layout and needs a UserRecords parcel under USER_RECORD_KEY in its intent;
 * without it initControl throws IllegalArgumentException, so callers must always supply it.
 */
package com.calbetor.client.phone.activity;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.UserRecords;
import com.calbetor.client.phone.R;

public class UserRecordActivity extends BaseActivity
{

    public static final String USER_RECORD_KEY = "USER_RECORD";
    private UserRecords records = null;

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_user_record;
    }

    @Override
    public void initControl()
    {
        records = getIntent().getParcelableExtra(USER_RECORD_KEY);
        if (records == null)
        {
            throw new IllegalArgumentException();
        }
    }
}
