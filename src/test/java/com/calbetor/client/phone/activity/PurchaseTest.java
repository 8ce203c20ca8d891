/*
 * Opens the three screens for buying prescribed drugs without signing in, and checks what their
 * buttons start. The select screen lists one drug and leads to order confirmation and pharmacy
 * details. The confirmation shows a payment-choice popup, and the purchase details' call popup
 * closes on cancel. The intent that confirm starts is reused to open ConfirmOrderActivity, so that
 * screen gets the extras the select screen put in.
 */
package com.calbetor.client.phone.activity;

import static com.calbetor.client.phone.activity.Wallet.is;
import static com.calbetor.client.phone.activity.Wallet.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** W11 the prescribed drugs' purchase screens. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void purchaseScreensOpenTheirChoices() throws Exception {
        SelectPurchaseActivity purchase = Flow.open(SelectPurchaseActivity.class, new Intent(app, SelectPurchaseActivity.class));
        ListView drugs = (ListView) purchase.findViewById(R.id.activity_select_purchase_list);
        // The drug list is filled from data available at creation, with exactly one row.
        assertEquals(1, drugs.getCount());
        Intent confirm = tap(purchase, purchase.findViewById(R.id.activity_select_purchase_btn));
        assertTrue(is(confirm, ConfirmOrderActivity.class));
        assertTrue(is(tap(purchase, purchase.findViewById(R.id.activity_select_purchase_details)), PharmacyDetailsActivity.class));

        ConfirmOrderActivity order = Flow.open(ConfirmOrderActivity.class, confirm);
        Flow.click(order.findViewById(R.id.tv_selpay));
        // The payment choice is a PopupWindow, not a dialog or a new activity, so it is found
        // through the application shadow.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        PurchaseDetailsActivity details = Flow.open(PurchaseDetailsActivity.class, new Intent(app, PurchaseDetailsActivity.class));
        Flow.click(details.findViewById(R.id.purshase_details_call_seller_img));
        PopupWindow call = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Cancel has to dismiss the call popup it was opened from.
        Flow.click(call.getContentView().findViewById(R.id.popuplayout_purchase_details_calcel));
        assertFalse(call.isShowing());
    }
}
