/*
 * Checks the voucher screens against the wallet data that WalletActions.reset restores before each
 * test. The first test follows the list of three vouchers, opens a partner shop's voucher with its
 * barcode, then its rules, and then reaches the expired list through the menu. The second test
 * replaces the getUserBillInfo.action handler with one that returns the body held in reply. It
 * runs both screens with "{}" and then with an empty List, requires each to end its refresh with
 * 刷新成功, and restores the replaced action in finally.
 */
package com.calbetor.client.phone.activity;

import static com.calbetor.client.phone.activity.Wallet.is;
import static com.calbetor.client.phone.activity.Wallet.row;
import static com.calbetor.client.phone.activity.Wallet.rows;
import static com.calbetor.client.phone.activity.Wallet.tap;
import static com.calbetor.client.phone.activity.Wallet.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.WalletActions;

/** W8 the vouchers: the list, one with its barcode and rules, and the expired ones. */
@RunWith(RobolectricTestRunner.class)
public class VouchersTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        WalletActions.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void vouchersDetailsRulesAndExpired() throws Exception {
        // As the personal tab opens it.
        DiscountVouchersActivity vouchers = Flow.open(DiscountVouchersActivity.class,
                new Intent(app, DiscountVouchersActivity.class).putExtra("disGone", "disGone"));
        ListView list = (ListView) vouchers.findViewById(R.id.zrc_listview);
        // The list fills asynchronously, so the test waits for all three rows before reading them.
        Flow.until(() -> rows(list) == 3);
        assertEquals("新用户专享券", text(row(list, 0), R.id.text1));
        assertEquals("2099-12-31到期", text(row(list, 0), R.id.end_time));
        // Row 2 is the partner shop's voucher, labelled 合作商家.
        assertEquals("合作商家", text(row(list, 2), R.id.text));

        Intent red = tap(vouchers, row(list, 0).findViewById(R.id.activity_discount_voucher_item_all));
        // Each row passes a color extra to the detail screen; this first voucher gets red.
        assertEquals("red", red.getStringExtra("color"));
        // A partner shop's voucher shows its barcode.
        Intent blue = tap(vouchers, row(list, 2).findViewById(R.id.activity_discount_voucher_item_all));
        assertEquals("blue", blue.getStringExtra("color"));
        VoucherDetailsActivity details = Flow.open(VoucherDetailsActivity.class, blue);
        assertEquals("8元", text(details, R.id.activity_voucher_details_money));
        assertEquals("8003", text(details, R.id.activity_voucher_billid));
        // The barcode area is visible, and an image has been set on code_img.
        assertEquals(View.VISIBLE, details.findViewById(R.id.activity_details_setcode).getVisibility());
        assertNotNull(((ImageView) details.findViewById(R.id.code_img)).getDrawable());

        DetailsDescriptionActivity rules = Flow.open(DetailsDescriptionActivity.class,
                tap(details, details.findViewById(R.id.voucher_explain)));
        assertEquals("1、代金券面额8元", text(rules, R.id.activity_details_description_text_one));
        // The second rule line spans the voucher's start and end dates.
        assertEquals("2、优惠券使用有效期：2016-05-01至2099-12-31", text(rules, R.id.activity_details_description_text_two));

        shadowOf(vouchers).clickMenuItem(R.id.expired);
        Intent next = Flow.next(vouchers);
        assertTrue(is(next, ExpiredDiscountVouchersActivity.class));
        // The menu item starts the expired screen, which is opened from the intent the menu
        // produced.
        ExpiredDiscountVouchersActivity expired = Flow.open(ExpiredDiscountVouchersActivity.class, next);
        ListView old = (ListView) expired.findViewById(R.id.zrc_listview);
        Flow.until(() -> rows(old) == 2);
        assertEquals("已过期", text(row(old, 0), R.id.end_time));
        // Row 0 is labelled expired and row 1 consumed, in place of an end date.
        assertEquals("已消费", text(row(old, 1), R.id.end_time));
    }

    @Test
    public void noVouchersOrAnEmptyListEndTheRefresh() throws Exception {
        // A one-slot array, so the handler lambda reads whichever body the loop has set.
        String[] reply = {"{}"};
        // The handler this replaces is kept so the finally block can put it back.
        Backend.Action real = Backend.action("getUserBillInfo.action", r -> new JSONObject(reply[0]));
        try {
            // A reply with no List key and one with an empty List must both end the refresh with
            // 刷新成功.
            for (String body : new String[] {"{}", "{\"List\": []}"}) {
                reply[0] = body;
                DiscountVouchersActivity vouchers = Flow.open(DiscountVouchersActivity.class, new Intent(app, DiscountVouchersActivity.class));
                Flow.until(() -> "刷新成功".equals(Wallet.header((ListView) vouchers.findViewById(R.id.zrc_listview))));
                ExpiredDiscountVouchersActivity expired = Flow.open(ExpiredDiscountVouchersActivity.class, new Intent(app, ExpiredDiscountVouchersActivity.class));
                Flow.until(() -> "刷新成功".equals(Wallet.header((ListView) expired.findViewById(R.id.zrc_listview))));
            }
        } finally {
            Backend.action("getUserBillInfo.action", real);
        }
    }
}
