/*
 * Shows a purchase-details screen whose layout is set by @ContentView. Tapping the call-seller
 * image inflates a popup layout and shows it full width at the bottom of the screen. The activity
 * itself listens for clicks on the popup's cancel text and dismisses the popup held in mPopWindow.
 * Each tap builds a new PopupWindow and replaces the field.
 */
package com.calbetor.client.phone.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_purchase_details)
public class PurchaseDetailsActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Holds the most recently shown popup; onClick dismisses only this one.
	 */
	private PopupWindow mPopWindow;

	@Override
	public void initControl() {
	}
	/**
	 * 联系卖家
	 */
	@Event(value = R.id.purshase_details_call_seller_img, type = View.OnClickListener.class)
	private void onContactSellerClick(View view){
		showPopupWindow();
	}
	
	//创建popupWindow
		private void showPopupWindow() {
			
			View	contentView	= LayoutInflater.from(this).inflate(R.layout.popuplayout__purchase_details, null);
			// The last argument makes the popup focusable, and MATCH_PARENT width spans the
			// screen.
			mPopWindow= new PopupWindow(contentView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
			mPopWindow.setContentView(contentView);

			TextView mPhaTextView = (TextView) contentView.findViewById(R.id.popuplayout_purchase_details_calcel);
			mPhaTextView.setOnClickListener(this);
			
			View rootview = LayoutInflater.from(this).inflate(R.layout.activity_purchase_details, null);
			// Gravity.BOTTOM with zero offsets places the popup against the bottom edge.
			mPopWindow.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
		}
		
 
		@Override
		public void onClick(View v) {
			// Only the cancel text is handled; any other view id does nothing.
			switch (v.getId()) {
			case R.id.popuplayout_purchase_details_calcel:
				mPopWindow.dismiss();
				break;
			default:
				break;
			}
		}
}
