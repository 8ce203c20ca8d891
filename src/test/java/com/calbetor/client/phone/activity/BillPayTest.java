/*
 * Covers paying an unpaid bill with a voucher, points, balance, Alipay or WeChat, and settling a
 * fee against a voucher and balance. Stub flags in the payment SDKs decide whether each online
 * payment succeeds. WalletActions resets the backend's bills and accounts around every test.
 * Screens are opened with the extras their callers pass, and results are handed back by hand. The
 * amounts on screen are checked as arithmetic on the fee, the voucher, the points and the balance.
 */
package com.calbetor.client.phone.activity;

import static com.calbetor.client.phone.activity.Wallet.forResult;
import static com.calbetor.client.phone.activity.Wallet.is;
import static com.calbetor.client.phone.activity.Wallet.payByWeChat;
import static com.calbetor.client.phone.activity.Wallet.row;
import static com.calbetor.client.phone.activity.Wallet.rows;
import static com.calbetor.client.phone.activity.Wallet.tap;
import static com.calbetor.client.phone.activity.Wallet.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.AlipayPaid;
import com.calbetor.client.bussiness.bean.DiscountVouchers;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.bean.Bill;
import com.tencent.mm.sdk.openapi.WeChatPaid;
import com.zenmebex.common.utils.PrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.WalletActions;

/** W5 paying an unpaid bill (voucher, points, balance, Alipay, WeChat) and W9 the fee settlement. */
@RunWith(RobolectricTestRunner.class)
public class BillPayTest {

    private Context app;

    /**
     * Resetting before each test means the balance starts at 90.00 with one unpaid bill for 10001.
     */
    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        WalletActions.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Both payment flags go back to cancelling, so a success set in one test cannot carry into
        // the next.
        AlipayPaid.set(false);
        WeChatPaid.set(false);
        WalletActions.reset();
    }

    /** The bill as the account details and the unpaid-bill dialogs open it. */
    private BillDetailsNoPayActivity bill(String payId, String fee) throws InterruptedException {
        // The extras match what the callers pass. The test waits until the balance shows 90.00, so
        // the account and vouchers have loaded before anything is asserted.
        BillDetailsNoPayActivity bill = Flow.open(BillDetailsNoPayActivity.class, new Intent(app, BillDetailsNoPayActivity.class)
                .putExtra("payId", payId).putExtra("fee", fee).putExtra("seqId", "7001")
                .putExtra("createDate", "2016-06-12 20:40:00").putExtra("payStauts", "1"));
        Flow.until(() -> "90.00".equals(text(bill, R.id.accounts)));
        return bill;
    }

    @Test
    public void billWithTheBestVoucherEndsOnAlipaysCancelThenIsPaid() throws Exception {
        BillDetailsNoPayActivity bill = bill("9001", "30");
        assertEquals("未付款", text(bill, R.id.not_yet_paid));
        // The best voucher, 10, is chosen on opening. The fee of 30 minus 10 leaves 20 to pay, and
        // the 5 available points are not applied.
        assertEquals("10", text(bill, R.id.voucher));
        assertEquals("可用5康源积分", text(bill, R.id.integral));
        assertEquals("¥20.00", text(bill, R.id.pay_money));
        Intent record = tap(bill, bill.findViewById(R.id.layout));
        assertTrue(is(record, RecordDetailsActivity.class));
        assertEquals("7001", record.getStringExtra("seqId"));

        // With the Alipay flag false, payment leads to the failure hint with a cancel detail, and
        // the bill stays unpaid.
        Intent hint = tap(bill, bill.findViewById(R.id.confirm_payment));
        assertEquals("付款失败", hint.getStringExtra("title"));
        assertEquals("用户中途取消", hint.getStringExtra("detail"));
        assertEquals(1, WalletActions.unpaidBills("10001"));

        AlipayPaid.set(true);
        Intent share = tap(bill, bill.findViewById(R.id.confirm_payment));
        assertTrue(is(share, PaySuccessActivity.class));
        // A successful payment opens the share screen with billCount 3. The bill is settled only
        // once the notify call runs, and the balance stays at 90.00 because the payment went
        // online.
        assertEquals("3", share.getStringExtra("billCount"));
        WalletActions.alipayNotify();
        assertEquals(0, WalletActions.unpaidBills("10001"));
        assertEquals("90.00", WalletActions.account("10001").getString("account"));
    }

    @Test
    public void weChatsCancelLeavesTheBillUnpaidAndItsPaidAnswerOpensTheShare() throws Exception {
        Intent hint = weChat();
        assertEquals("付款失败", hint.getStringExtra("title"));
        assertEquals("取消支付", hint.getStringExtra("detail"));
        assertEquals(1, WalletActions.unpaidBills("10001"));

        WeChatPaid.set(true);
        Intent share = weChat();
        assertTrue(is(share, PaySuccessActivity.class));
        // The share URL carries the bill's id.
        assertEquals("http://www.clinic-share.example/bill/9001", share.getStringExtra("shareUrl"));
        assertEquals("3", share.getStringExtra("billCount"));
        // After the share opens, no stored WeChat keys remain in the preferences.
        for (String key : new String[] {"weixinUrl", "weixinBillFee", "weixinBillCount"}) {
            assertNull(PrefUtil.getString(app, key, null));
        }
    }

    @Test
    public void pointsThatCoverWhatTheVoucherLeavesOfferThatRemainder() throws Exception {
        // Pure Bill arithmetic: a fee of 30 minus the voucher of 10 leaves 20. A score of 25
        // covers that, so the offered points are capped at 20.00 rather than 25.
        Bill bill = new Bill();
        bill.fee = "30";
        bill.score = "25";
        bill.vouchers = new DiscountVouchers(new JSONObject().put("discountAmount", "10"));
        bill.useVouchers = true;
        bill.useScore = true;
        assertEquals("可用20.00康源积分", bill.getScore());
    }

    /** Pays the bill by WeChat; returns the screen that WeChat's answer leads to. */
    private Intent weChat() throws Exception {
        BillDetailsNoPayActivity bill = bill("9001", "30");
        return payByWeChat(bill, bill.findViewById(R.id.confirm_payment));
    }

    @Test
    public void anotherVoucherPointsAndBalanceCoverTheBill() throws Exception {
        BillDetailsNoPayActivity bill = bill("9001", "30");
        Flow.click(bill.findViewById(R.id.discount_vouchers));
        // The voucher list is started for a result with a pay extra.
        IntentForResult choose = forResult(bill);
        assertEquals("pay", choose.intent.getStringExtra("pay"));
        DiscountVouchersActivity vouchers = Flow.open(DiscountVouchersActivity.class, choose.intent);
        ListView list = (ListView) vouchers.findViewById(R.id.zrc_listview);
        // Those the fee reaches, the one in use marked.
        Flow.until(() -> rows(list) == 2);
        // The first row's checkbox marks the voucher in use. Clicking the second row picks the
        // other voucher, whose result is then delivered by hand.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checkbox).getVisibility());
        Flow.click(row(list, 1).findViewById(R.id.recipe_item));
        shadowOf(bill).receiveResult(choose.intent, Activity.RESULT_OK, Wallet.result(vouchers));
        assertEquals("5", text(bill, R.id.voucher));

        // With the 5 voucher, 30 - 5 leaves 25. Checking the points takes 5 more, leaving 20.
        Flow.click(bill.findViewById(R.id.check_integral));
        assertEquals("¥20.00", text(bill, R.id.pay_money));
        // The balance of 90 covers the 20, leaving 70.00 with 0.00 to pay online.
        Flow.click(bill.findViewById(R.id.check_account));
        assertEquals("70.00", text(bill, R.id.accounts));
        assertEquals("¥0.00", text(bill, R.id.pay_money));
        // Nothing is left to pay online: the bill is settled at once.
        assertTrue(is(tap(bill, bill.findViewById(R.id.confirm_payment)), PaySuccessActivity.class));
        assertEquals(0, WalletActions.unpaidBills("10001"));
        assertEquals("70.00", WalletActions.account("10001").getString("account"));
        assertEquals("7", WalletActions.account("10001").getString("replaceAccount"));
    }

    @Test
    public void noVoucherLeavesTheFeeAndAPaidBillIsRefused() throws Exception {
        BillDetailsNoPayActivity bill = bill("9001", "30");
        Flow.click(bill.findViewById(R.id.discount_vouchers));
        IntentForResult choose = forResult(bill);
        DiscountVouchersActivity vouchers = Flow.open(DiscountVouchersActivity.class, choose.intent);
        // This button in the voucher list chooses no voucher, so the full 30 stays to pay.
        Flow.click(vouchers.findViewById(R.id.account_details_btn));
        shadowOf(bill).receiveResult(choose.intent, Activity.RESULT_OK, Wallet.result(vouchers));
        assertEquals("不使用优惠券", text(bill, R.id.voucher));
        assertEquals("¥30.00", text(bill, R.id.pay_money));

        // Bill 9002 is refused by the backend: a network-failure toast appears and no screen
        // starts.
        BillDetailsNoPayActivity paid = bill("9002", "25");
        Flow.click(paid.findViewById(R.id.confirm_payment));
        Flow.until(() -> "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(paid).getNextStartedActivity());
    }

    @Test
    public void feeSettlementTakesTheVoucherAndBalancesAndPaysTheRest() throws Exception {
        // For a fee of 200: 200 - 10 voucher - 102 balance = 88 to pay online.
        FeeSettlementActivity fee = Flow.open(FeeSettlementActivity.class, new Intent(app, FeeSettlementActivity.class).putExtra("fee", "200"));
        Flow.until(() -> "102.00".equals(text(fee, R.id.balance)));
        assertEquals("10.00", text(fee, R.id.voucher));
        assertEquals("¥12.00", text(fee, R.id.give));
        assertEquals("88.00", text(fee, R.id.pay_money));
        Flow.click(fee.findViewById(R.id.change));
        DiscountVouchersActivity others = Flow.open(DiscountVouchersActivity.class, forResult(fee).intent);
        ListView list = (ListView) others.findViewById(R.id.zrc_listview);
        // Three vouchers qualify at a fee of 200, against two at a fee of 30.
        Flow.until(() -> rows(list) == 3);
        Intent hint = tap(fee, fee.findViewById(R.id.confirmPayment));
        assertEquals("付款失败", hint.getStringExtra("title"));
        assertEquals("用户中途取消", hint.getStringExtra("detail"));

        // A fee of 30 is covered completely, so pay shows 0.00. Confirming starts no screen within
        // a second.
        FeeSettlementActivity covered = Flow.open(FeeSettlementActivity.class, new Intent(app, FeeSettlementActivity.class).putExtra("fee", "30"));
        Flow.until(() -> "0.00".equals(text(covered, R.id.pay_money)) && !text(covered, R.id.balance).isEmpty());
        Flow.click(covered.findViewById(R.id.confirmPayment));
        Flow.idle(1000);
        assertNull(shadowOf(covered).getNextStartedActivity());
    }

    @Test
    public void anEmptyVoucherListHidesTheVoucherPicker() throws Exception {
        // The voucher list is stubbed empty, so the picker's arrow is hidden and the picker
        // disabled. The finally block restores the real handler.
        Backend.Action real = Backend.action("getUserBillInfo.action", r -> new JSONObject().put("List", new JSONArray()));
        try {
            BillDetailsNoPayActivity bill = bill("9001", "30");
            assertEquals(View.INVISIBLE, bill.findViewById(R.id.no_goto).getVisibility());
            assertFalse(bill.findViewById(R.id.discount_vouchers).isEnabled());
        } finally {
            Backend.action("getUserBillInfo.action", real);
        }
    }

    @Test
    public void feeSettlementWithAVoucherAboveTheFeeNoVoucherOrNoBalance() throws Exception {
        // A voucher of 50 with no condition applies in full to a fee of 30. It shows as 50.00, and
        // nothing is left to pay.
        JSONObject fifty = new JSONObject().put("conditionAmount", "0").put("discountAmount", "50");
        Backend.Action real = Backend.action("getUserBillInfo.action", r -> new JSONObject().put("List", new JSONArray().put(fifty)));
        try {
            FeeSettlementActivity one = settle("30");
            Flow.until(() -> "0.00".equals(text(one, R.id.pay_money)));
            assertEquals("50.00", text(one, R.id.voucher));
            // This second swap does not keep its return value. The finally block restores the
            // first real handler.
            Backend.action("getUserBillInfo.action", r -> new JSONObject().put("List", new JSONArray()));
            // With no voucher: 200 - 102 balance = 98.
            FeeSettlementActivity none = settle("200");
            Flow.until(() -> "98.00".equals(text(none, R.id.pay_money)));
            assertEquals("0.00", text(none, R.id.voucher));
        } finally {
            Backend.action("getUserBillInfo.action", real);
        }

        // If the account query fails, a network toast appears and no balance is applied. That
        // leaves 200 - 10 voucher = 190, and confirming ends in the failure hint.
        real = Backend.action("queryUserAccountByUserId.action", r -> {
            throw new Backend.Failure("9999", "down");
        });
        try {
            FeeSettlementActivity unknown = settle("200");
            Flow.until(() -> app.getString(R.string.network_no).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("190.00", text(unknown, R.id.pay_money));
            assertEquals("付款失败", tap(unknown, unknown.findViewById(R.id.confirmPayment)).getStringExtra("title"));
        } finally {
            Backend.action("queryUserAccountByUserId.action", real);
        }
    }

    /**
     * Opens fee settlement with only the fee extra.
     */
    private FeeSettlementActivity settle(String fee) throws InterruptedException {
        return Flow.open(FeeSettlementActivity.class, new Intent(app, FeeSettlementActivity.class).putExtra("fee", fee));
    }
}
