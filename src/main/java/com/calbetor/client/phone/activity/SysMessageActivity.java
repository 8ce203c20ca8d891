/*
 * Shows a system message's time and content, read from the "time" and "content" extras of the
 * launching intent.
 */
package com.calbetor.client.phone.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_system_message)
public class SysMessageActivity extends BaseActivity {

	@ViewInject(R.id.message_server_time)
	private TextView message_server_time;
	@ViewInject(R.id.message_server_content)
	private TextView message_server_content;

	@Override
	public void initControl() {
		Bundle bundle = getIntent().getExtras();
		// Each text is set only when its extra is present, so the layout's own text stays
		// otherwise. The content gets five leading spaces as an indent.
		if(bundle.getString("time")!=null){
			message_server_time.setText(bundle.getString("time"));
		}
		if(bundle.getString("content")!=null){
			message_server_content.setText("     "+bundle.getString("content"));
		}	
	}

}
