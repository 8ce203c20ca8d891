/*
 * Closing screen after a payment: it shows how many coupons were issued and can share a link.
 * initControl reads the optional "shareUrl" and "billCount" extras. The share button passes the
 * stored url to a share board shown at the bottom of the window, and the finish button just closes
 * the screen.
 */
package com.calbetor.client.phone.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pay_success)
public class PaySuccessActivity extends BaseActivity{

    @ViewInject(R.id.discount_information)
    private TextView discount_information;
    @ViewInject(R.id.finish_pay)
    private TextView finish_pay;
    @ViewInject(R.id.share_button)
    private ImageView share_button;
    /**
     * Stays null when the launching intent carries no "shareUrl", and is then handed to the share
     * board as null.
     */
    private String url;

    @Override
    public void initControl() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //分享使用的URL
            if(bundle.getSerializable("shareUrl") !=null) {
                url = bundle.getSerializable("shareUrl").toString();
            }
            //发放优惠券的个数
            if(bundle.getSerializable("billCount") !=null) {
                // Without "billCount" the layout's own text is kept; with 3 the text becomes
                // "获得3张优惠券".
                discount_information.setText("获得" + bundle.getSerializable("billCount").toString() + "张优惠券");
            }
        }

    }
    @Event(type = View.OnClickListener.class,value = R.id.finish_pay)
    private void onFinishClick(View view){
        finish();
    }

    @Event(type = View.OnClickListener.class,value = R.id.share_button)
    private void onShareClick(View view){
        UrlShareBoard shareBoard = new UrlShareBoard(this);
        shareBoard.setUrl(url);
        shareBoard.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
