/*
 * Screen for confirming an order, where the user can open a bottom popup to pick a payment option.
 * Clicking the pay-selection view builds a new popup from popuplayout, registers the activity as
 * click listener for its two option rows and their checkboxes, and shows it along the bottom. Any
 * of those four clicks shows a short toast and dismisses the popup held in mPopWindow.
 */
package com.calbetor.client.phone.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_confirm_order)
public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * A new popup is created on each pay-selection click; onClick dismisses the most recently
	 * created one.
	 */
	private PopupWindow mPopWindow;

	@Override
	public void initControl() {

	}

	@Event(value = R.id.tv_selpay, type = View.OnClickListener.class)
	private void onSlectPayClick(View view) {
		showPopupWindow();
	}

	@Event(value = R.id.bt_submitorder, type = View.OnClickListener.class)
	private void onConfirmOrderClick(View view) {
		
	}

	private void showPopupWindow() {
		// 自定义一个布局器
		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.popuplayout, null);
		// 将布局器定义到PopupWindow中
		mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopWindow.setContentView(contentView);
		// 相应的，要根据布局文件中的个控件来写响应的代码
		LinearLayout alipay = (LinearLayout) contentView.findViewById(R.id.alipay);
		CheckBox alipayCheckBox = (CheckBox) contentView.findViewById(R.id.alipay_checkbox);
		LinearLayout weixin = (LinearLayout) contentView.findViewById(R.id.weixin);
		CheckBox weixinCheckBox = (CheckBox) contentView.findViewById(R.id.weixin_checkbox);
		alipay.setOnClickListener(this);
		alipayCheckBox.setOnClickListener(this);
		weixin.setOnClickListener(this);
		weixinCheckBox.setOnClickListener(this);

		// 此控件是Acitivity的根布局
		View rootview = LayoutInflater.from(this).inflate(R.layout.activity_confirm_order, null);
		// Gravity.BOTTOM with zero offsets places the popup along the bottom edge.
		mPopWindow.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Every handled branch dismisses the popup, so picking any of the four views closes it.
		switch (v.getId()) {
		case R.id.alipay:
			Toast.makeText(this, "clicked computer", Toast.LENGTH_SHORT).show();
			mPopWindow.dismiss();
			break;
		case R.id.alipay_checkbox:
			Toast.makeText(this, "clicked financial", Toast.LENGTH_SHORT).show();
			mPopWindow.dismiss();
			break;
		case R.id.weixin:
			Toast.makeText(this, "clicked manage", Toast.LENGTH_SHORT).show();
			mPopWindow.dismiss();
			break;
		case R.id.weixin_checkbox:
			Toast.makeText(this, "clicked manage", Toast.LENGTH_SHORT).show();
			mPopWindow.dismiss();
			break;
		default:
			break;
		}
	}

}
