/*
 * Shows one message taken from the launching Intent's extras: an avatar image source, a name, a
 * time and the content. Each view is filled only when its key is present, and with no extras the
 * layout defaults stay.
 */
package com.calbetor.client.phone.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircularImage;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_doctor_message)
public class DoctorMessageActivity extends BaseActivity {

    @ViewInject(R.id.message_head)
    private CircularImage message_head;
    @ViewInject(R.id.message_name)
    private TextView message_name;
    @ViewInject(R.id.message_time)
    private TextView message_time;
    @ViewInject(R.id.message_content)
    private TextView message_content;

    @Override
    public void initControl() {
       Bundle bundle=this.getIntent().getExtras();
        if (bundle !=null){
            if(bundle.getSerializable("head")!=null){
                // R.drawable.default_head is passed as the default image for the asynchronously
                // loaded avatar.
                BitmapHelper.setAsyncBitmap(message_head, bundle.getString("head"), R.drawable.default_head);
            }
            if(bundle.getSerializable("name")!=null){
                message_name.setText(bundle.getString("name"));
            }

            if(bundle.getSerializable("time")!=null){
                // Keeps only the first 16 characters, for example "yyyy-MM-dd HH:mm:ss" becomes
                // "yyyy-MM-dd HH:mm". A shorter string makes substring throw.
                message_time.setText(bundle.getString("time").substring(0, 16));
            }

            if(bundle.getSerializable("content")!=null){
                message_content.setText(bundle.getString("content"));
            }
        }
    }
}
