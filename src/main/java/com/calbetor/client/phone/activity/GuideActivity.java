/*
 * Shows paged intro screens with a row of indicator dots, one per child of the scroll layout. It
 * then opens TabMainActivity, passing on the optional "whether" extra, and finishes itself. Three
 * paths lead there: the start button, reaching page index 3, and a page-change report for the page
 * that is already current. setcurrentPoint keeps one dot disabled, the one at currentItem, to mark
 * the shown page.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.utils.MyScrollLayout;
import com.calbetor.client.phone.utils.OnViewChangeListener;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class GuideActivity extends BaseActivity implements
        OnViewChangeListener {

    @ViewInject(R.id.ScrollLayout)
    private MyScrollLayout mScrollLayout;
    @ViewInject(R.id.llayout)
    private LinearLayout pointLLayout;
    private String whether;
    private ImageView[] imgs;// 底部小点图片
    private int count;// 默认显示条目个数
    private int currentItem;// 当前图片id

    @Override
    public int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    public void initControl() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The intent must carry extras; "whether" is read only when present and otherwise stays
        // null.
        if (getIntent().getExtras().getSerializable("whether") != null) {
            whether = getIntent().getStringExtra("whether");
        }
        // The dot row needs at least this many ImageView children, because each one is cast and
        // indexed by page.
        count = mScrollLayout.getChildCount();

        imgs = new ImageView[count];
        for (int i = 0; i < count; i++) {
            imgs[i] = (ImageView) pointLLayout.getChildAt(i);
            imgs[i].setEnabled(true);
            // Each dot is enabled and tagged with its page index.
            imgs[i].setTag(i);
        }
        currentItem = 0;
        // A disabled dot marks the current page.
        imgs[currentItem].setEnabled(false);

        mScrollLayout.SetOnViewChangeListener(this);
    }

    // 开始按钮
    @Event(type = View.OnClickListener.class, value = {R.id.start})
    private void onStartClick(View view) {
        // 通过Intent跳转到主页面
        Intent mainIntent = new Intent(GuideActivity.this,
                TabMainActivity.class);

        mainIntent.putExtra("whether", whether);
        startActivity(mainIntent);
        finish();
    }

    public void OnViewChange(int view) {
        // Reaching page index 3 ends the guide immediately.
        if (view == 3) {
            Intent mainIntent = new Intent(GuideActivity.this,
                    TabMainActivity.class);
            mainIntent.putExtra("whether", whether);
            startActivity(mainIntent);
            finish();

        }
        setcurrentPoint(view);
    }

    private void setcurrentPoint(int position) {
        // Positions outside 0..count-1 are ignored, so with count 4 a position of 5 returns
        // unchanged; a report for the page already shown is taken as a request to leave the guide.
        if (position < 0 || position > count - 1 || currentItem == position) {
            if (currentItem == position) {

                Intent mainIntent = new Intent(GuideActivity.this,
                        TabMainActivity.class);
                mainIntent.putExtra("whether", whether);
                startActivity(mainIntent);
                finish();
            }
            return;
        }
        imgs[currentItem].setEnabled(true);// 默认图片为实心
        imgs[position].setEnabled(false);// 选中图片为空心
        currentItem = position;
    }

}
