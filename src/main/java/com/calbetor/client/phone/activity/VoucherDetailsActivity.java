/*
 * Shows one discount voucher from the extras. "color" picks the look: green means a full free
 * visit with no barcode, blue shows an amount and a barcode, and red shows an amount with no
 * barcode. "Status" is shown when it is not "未消费". "DiscountVouchers" fills in the dates, name and
 * bill id and draws the bill id as a CODE_128 barcode. The explain button passes the color and the
 * voucher to DetailsDescriptionActivity.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.calbetor.client.bussiness.bean.DiscountVouchers;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 
 * 功能描述：电子代金劵详情
 *
 */
@ContentView(R.layout.activity_voucher_details)
public class VoucherDetailsActivity extends BaseActivity{

	@ViewInject(R.id.activity_details_setcode)
	private LinearLayout setCode;
	@ViewInject(R.id.activity_voucher_details_bg)
	private RelativeLayout setColor;
	@ViewInject(R.id.activity_voucher_details_money)
	private TextView money;
	@ViewInject(R.id.activity_voucher_date)
	private TextView date;
	@ViewInject(R.id.activity_voucher_billid)
	private TextView billid;
	@ViewInject(R.id.activity_voucher_details_online_text)
	private TextView onlineText;
	@ViewInject(R.id.activity_voucher_img)
	private ImageView voucherImg;
	@ViewInject(R.id.activity_voucher_status)
	private TextView status;
	private String bgColor;
	@ViewInject(R.id.code_img)
	private ImageView codeImg;
	private DiscountVouchers discountVouchers;
	private String oneCode;
	
	@Override
	public void initControl() {
		Bundle bundle = getIntent().getExtras();
		if (bundle.getSerializable("color") != null) {
			bgColor = bundle.getSerializable("color").toString();
			if(bgColor.equals("green")) {
				setColor.setBackgroundColor(getResources().getColor(R.color.voucher_green_bg));
				money.setText("单次全额免单");
				voucherImg.setImageDrawable(getResources().getDrawable(R.drawable.voucher_green));
				setCode.setVisibility(View.GONE);
				// Status is compared as a Serializable against the String, so only the exact text
				// "未消费" counts as unused and hides the label.
				if (bundle.getSerializable("Status") != null && !bundle.getSerializable("Status").equals("未消费")) {
					status.setVisibility(View.VISIBLE);
					status.setText(bundle.getSerializable("Status").toString());
				}
			}
			if(bgColor.equals("blue")) {
				setColor.setBackgroundColor(getResources().getColor(R.color.voucher_blue_bg));
				voucherImg.setImageDrawable(getResources().getDrawable(R.drawable.voucher_blue));
				// Blue is the only color whose barcode stays visible, and only while the voucher
				// is unused.
				if (bundle.getSerializable("Status") != null && !bundle.getSerializable("Status").equals("未消费")) {
					setCode.setVisibility(View.GONE);
					status.setVisibility(View.VISIBLE);
					status.setText(bundle.getSerializable("Status").toString());
				}
			}
			if(bgColor.equals("red")) {
				setColor.setBackgroundColor(getResources().getColor(R.color.red2));
				setCode.setVisibility(View.GONE);
				if (bundle.getSerializable("Status") != null && !bundle.getSerializable("Status").equals("未消费")) {
					status.setVisibility(View.VISIBLE);
					status.setText(bundle.getSerializable("Status").toString());
				}
			}
		}
		if (bundle.getSerializable("DiscountVouchers") != null) {
			 discountVouchers = (DiscountVouchers) bundle.getSerializable("DiscountVouchers");
			 // Keeps the first ten characters of each date string, such as yyyy-MM-dd from a
			 // longer timestamp; a shorter string would throw.
			 date.setText(discountVouchers.getCreateDate().substring(0,10) + "至" + discountVouchers.getEndDate().substring(0,10));
			 // bgColor is read without a null check, so a DiscountVouchers extra requires a color
			 // extra as well.
			 if(bgColor.equals("red")||bgColor.equals("blue")){
			 money.setText(discountVouchers.getDiscountAmount()+"元");
			 }
			onlineText.setText(discountVouchers.getBillName());
			// The numeric bill id becomes both the shown text and the barcode content.
			oneCode = String.valueOf(discountVouchers.getUbillId());
			billid.setText(oneCode);
			setOne();
		}
	}
	
	private void setOne(){
		// Stops at the first character in 0x4e00 to 0x9eaf (CJK ideographs) and shows a toast
		// without drawing; a digit string such as "12345" passes.
		int size = oneCode.length();
		for(int i=0; i<size; i++){
			final int codeInt = oneCode.charAt(i);
			if (0x4e00 <= codeInt && codeInt < 0x9eaf){
				Toast.makeText(VoucherDetailsActivity.this, "生成条形码的时刻不能是中文", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		Bitmap bmp = null;
		try {
			if(null != oneCode && !"".equals(oneCode)){
				bmp = CreateOneDCode(oneCode);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// When encoding fails, the image view keeps whatever it showed before.
		if( bmp != null){
			codeImg.setImageBitmap(bmp);
		}
	}
	
	/**
	 * 条形码生成
	 */
	public Bitmap CreateOneDCode(String str) throws WriterException {
		// 生成一维条码,编码时指定大小
		BitMatrix matrix = new MultiFormatWriter().encode(str,
				BarcodeFormat.CODE_128, 500, 200);
		// Width and height come from the matrix the writer returns, which may differ from the 500
		// by 200 requested.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Unset entries stay 0, which is fully transparent. Only set modules become opaque black.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if(matrix.get(x, y)){
					// Row-major index: with width 500, the module at x 3, y 2 lands at 2 * 500 + 3
					// = 1003.
					pixels[y * width + x] =Color.BLACK;
				}
			}
		}

		// ARGB_8888 keeps the alpha channel, so the transparent background survives.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
	
	@Event(value = {R.id.activity_voucher_details_back}, type = View.OnClickListener.class)
	private void onFinishClick(View view) {
		finish();
	}
	@Event(value = {R.id.voucher_explain}, type = View.OnClickListener.class)
	private void onExplainClick(View view) {
		Intent intent = new Intent(VoucherDetailsActivity.this, DetailsDescriptionActivity.class);
		intent.putExtra("color", bgColor);
		intent.putExtra("DiscountVouchers", discountVouchers);
		startActivity(intent);
	}
}
