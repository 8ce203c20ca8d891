/*
 * Shows a result page built from intent extras: a title, an icon resource that defaults to
 * R.drawable.success, a content text, and an optional detail line that is hidden when empty. The
 * OK button closes it; FeeSettlementActivity opens it after a payment attempt.
 */
package com.calbetor.client.phone.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_hint)
public class HintActivity extends BaseActivity {
    @ViewInject(R.id.icon)
    private ImageView iconView;
    @ViewInject(R.id.content)
    private TextView contentView;
    @ViewInject(R.id.detail)
    private TextView detailView;

    @Override
    public void initControl() {
        // The up arrow is hidden, so the page is closed by OK or the system back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        String title = this.getIntent().getStringExtra("title");
        assert title != null;
        setTitle(title);
        // The icon extra is an int resource id; when it is missing the success drawable is used.
        iconView.setImageResource(this.getIntent().getIntExtra("icon", R.drawable.success));
        String content = this.getIntent().getStringExtra("content");
        assert content != null;
        contentView.setText(content);
        String detail = this.getIntent().getStringExtra("detail");
        // A null or empty detail hides the view with GONE, so it takes no layout space.
        if (!TextUtils.isEmpty(detail)) {
            detailView.setText(detail);
        } else {
            detailView.setVisibility(View.GONE);
        }
    }

    @Event(value = R.id.ok, type = View.OnClickListener.class)
    private void onOKClick(View v) {
        finish();
    }
}
