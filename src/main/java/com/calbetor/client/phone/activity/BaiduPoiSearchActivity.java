package com.calbetor.client.phone.activity;

import android.text.TextUtils;
import android.widget.TextView;

import com.calbetor.client.phone.R;
import com.zenmebex.common.activity.BaseActivity;

import org.xutils.view.annotation.ViewInject;

/**
 * Stand-in for the Baidu map screen that locates a hospital: the map SDK can't be had, so this
 * plain screen only shows the address it is given in the extra "adress".
 */
public class BaiduPoiSearchActivity extends BaseActivity {
    @ViewInject(R.id.poi_address)
    private TextView addressView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_baidu_poi_search;
    }

    @Override
    public void initControl() {
        setTitle("医院位置");
        String address = getIntent().getStringExtra("adress");
        addressView.setText(TextUtils.isEmpty(address) ? "暂无地址" : address);
    }
}
