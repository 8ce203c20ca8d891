/*
 * Fills the voucher detail screen from Intent extras. A "color" extra selects fixed rule texts for
 * green, blue or red vouchers, and green and red also hide the usage explanation views and set the
 * working-hours text. If a DiscountVouchers extra is present, the first rule line is rewritten
 * with its actual amount for red or blue, and the second line shows its validity period. The
 * second step reads bgColor from the first, so it relies on the color extra being present.
 */
package com.calbetor.client.phone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.DiscountVouchers;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 优惠劵详情
 */
@ContentView(R.layout.activity_details_description)
public class DetailsDescriptionActivity extends BaseActivity {
	@ViewInject(R.id.actiity_details_usetime)
	private TextView useTime;
	@ViewInject(R.id.activity_details_description_text_one)
	private TextView one;
	@ViewInject(R.id.activity_details_description_text_two)
	private TextView two;
	@ViewInject(R.id.activity_details_description_text_three)
	private TextView three;
	@ViewInject(R.id.activity_details_description_text_four)
	private TextView four;
	@ViewInject(R.id.activity_details_use_explain_text)
	private TextView useExplainText;
	@ViewInject(R.id.activity_details_use_explain)
	private TextView useExplain;
	private String bgColor;
	private DiscountVouchers discountVouchers;

	@Override
	public void initControl() {
		// getExtras() is used without a null check, so the screen must be started with extras.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle.getSerializable("color") != null) {
			bgColor = bundle.getSerializable("color").toString(); 
			// Any color value other than these three leaves the layout's default texts in place.
			// The checks are separate ifs, but the values exclude each other, so at most one
			// applies.
			if (bgColor.equals("green")) {
				one.setText("1、优惠券面额单次全额免单；");
				three.setText("3、限安心问诊App问诊使用；");
				four.setText("4、本券仅限使用一次，且不可叠加使用；");
				useExplainText.setVisibility(View.GONE);
				useExplain.setVisibility(View.GONE);
				useTime.setText("安心问诊平台医生工作时间（每日9:00至21:00）");
			}
			if (bgColor.equals("blue")) {
				one.setText("1、代金券面额5元；");
				three.setText("3、仅限于示例药房各门店消费时使用；");
				four.setText("4、本券仅限使用一次，且不可叠加使用；");
			}
			if (bgColor.equals("red")) {
				one.setText("1、优惠券面额10元；");
				three.setText("3、限安心问诊App问诊使用；");
				four.setText("4、本券仅限使用一次，且不可叠加使用；");
				useTime.setText("安心问诊平台医生工作时间（每日9:00至21:00）");
				useExplainText.setVisibility(View.GONE);
				useExplain.setVisibility(View.GONE);
			}
		}
		
		if (bundle.getSerializable("DiscountVouchers") != null) {
			discountVouchers = (DiscountVouchers) bundle.getSerializable("DiscountVouchers"); 
			// Only red and blue get an amount-based first line; green keeps its fixed text.
			if (bgColor.equals("red")) {
				 one.setText("1、优惠券面额" + discountVouchers.getDiscountAmount() + "元");
			}
			if (bgColor.equals("blue")) {
				one.setText("1、代金券面额" + discountVouchers.getDiscountAmount() + "元");
			}
			// substring(0, 10) keeps the first ten characters of each date string, so both strings
			// must be at least ten characters long or this throws.
			two.setText("2、优惠券使用有效期：" + discountVouchers.getCreateDate().substring(0, 10) + "至"
					+ discountVouchers.getEndDate().substring(0, 10));
		}

	}

}
