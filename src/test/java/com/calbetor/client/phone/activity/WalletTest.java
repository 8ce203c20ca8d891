/*
 * Tests the balance screen, the bill list's paging and refresh, and the account details' links
 * into the unpaid and paid bills, all on a 320dp-high screen. setUp and tearDown both reset
 * WalletActions, so data one test changes does not reach the next. billListEndsEachRefresh swaps
 * the queryUserPays.action handler for one steered by reply[0]. That handler can fail, return a
 * body, or pass the call on to the real handler, and the finally block restores the real one.
 */
package com.calbetor.client.phone.activity;

import static com.calbetor.client.phone.activity.Wallet.is;
import static com.calbetor.client.phone.activity.Wallet.row;
import static com.calbetor.client.phone.activity.Wallet.rows;
import static com.calbetor.client.phone.activity.Wallet.tap;
import static com.calbetor.client.phone.activity.Wallet.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calbetor.client.bussiness.bean.BillList;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.WalletActions;

/** W1 the balance, W2 the bill list, W6 a paid bill's details and W7 the account details. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        WalletActions.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        WalletActions.reset();
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void balanceHealthIdAndBillListPages() throws Exception {
        MyAccoutActivity wallet = Flow.open(MyAccoutActivity.class, new Intent(app, MyAccoutActivity.class));
        // The balance loads asynchronously; once it shows 90.00, the health ID is read.
        Flow.until(() -> "90.00".equals(text(wallet, R.id.account_money)));
        assertEquals("健康ID: 350102198506150011", text(wallet, R.id.health_id));

        shadowOf(wallet).clickMenuItem(R.id.account_details_menu_bill);
        Intent next = Flow.next(wallet);
        assertTrue(is(next, BillListActivity.class));
        BillListActivity bills = Flow.open(BillListActivity.class, next);
        ListView list = (ListView) bills.findViewById(R.id.bill_list);
        // Paid rows that moved money, five a page: the second page comes at the end.
        Flow.until(() -> rows(list) == 5);
        Wallet.scrollToEnd(list);
        Flow.until(() -> rows(list) == 6);
        // The first item after the header rows must be the bill with payId 9002.
        BillList first = (BillList) list.getItemAtPosition(list.getHeaderViewsCount());
        assertEquals(9002, first.getPayId());
        assertEquals("-10", text(row(list, 0), R.id.bill_money));
        assertEquals("+20", text(row(list, 1), R.id.bill_money));
        // The balance label is followed by two spaces before the amount.
        assertEquals("余额:  100.00", text(row(list, 1), R.id.bill_total_money));

        // Pulling down from the top reloads from the first page.
        list.setSelection(0);
        Wallet.pull(list);
        // After the pull, the list holds only the first page again: 6 rows become 5.
        Flow.until(() -> rows(list) == 5);
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void billListEndsEachRefreshAndAsksAgainForAFailedPage() throws Exception {
        // The reply the bill list gets: "real" the server's, "fail" refused, else this body.
        String[] reply = {"fail"};
        // A holder, so the lambda can call the handler it replaces; real[0] is only set after
        // Backend.action returns, and the lambda reads it only when a request arrives.
        Backend.Action[] real = new Backend.Action[1];
        real[0] = Backend.action("queryUserPays.action", r -> {
            if ("fail".equals(reply[0])) {
                // With reply "fail", the handler refuses with code 9999, so the screen sees a
                // failed request.
                throw new Backend.Failure("9999", "down");
            }
            return "real".equals(reply[0]) ? real[0].run(r) : new JSONObject(reply[0]);
        });
        try {
            BillListActivity bills = Flow.open(BillListActivity.class, new Intent(app, BillListActivity.class));
            ListView list = (ListView) bills.findViewById(R.id.bill_list);
            // The first load fails, and the header must show 刷新失败.
            Flow.until(() -> "刷新失败".equals(Wallet.header(list)));
            // A body without a List key still counts as a finished refresh.
            reply[0] = "{\"note\": \"no List\"}";
            Wallet.pull(list);
            Flow.until(() -> "刷新成功".equals(Wallet.header(list)));

            reply[0] = "real";
            Wallet.pull(list);
            Flow.until(() -> rows(list) == 5);
            reply[0] = "fail";
            Wallet.scrollToEnd(list);
            // A failed second page shows a toast; the test waits until the toast count reaches 2
            // rather than for a row change.
            Flow.until(() -> ShadowToast.shownToastCount() == 2);
            reply[0] = "real";
            Wallet.scrollToEnd(list);
            // Scrolling to the end again asks for the failed page once more, and it arrives as the
            // sixth row.
            Flow.until(() -> rows(list) == 6);
        } finally {
            Backend.action("queryUserPays.action", real[0]);
        }
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void accountDetailsOpenTheUnpaidAndThePaidBill() throws Exception {
        AccountDetailsActivity details = Flow.open(AccountDetailsActivity.class, new Intent(app, AccountDetailsActivity.class));
        ListView list = (ListView) details.findViewById(R.id.account_details_list);
        Flow.until(() -> rows(list) == 5);
        Wallet.scrollToEnd(list);
        // The second page brings the list from 5 to 7 rows.
        Flow.until(() -> rows(list) == 7);
        assertEquals("未付款", text(row(list, 0), R.id.consulting_fees));

        Intent unpaid = tap(details, row(list, 0).findViewById(R.id.account_all));
        assertTrue(is(unpaid, BillDetailsNoPayActivity.class));
        // The unpaid row passes its payId 9001 and its fee 30 as string extras.
        assertEquals("9001", unpaid.getStringExtra("payId"));
        assertEquals("30", unpaid.getStringExtra("fee"));

        Intent paid = tap(details, row(list, 1).findViewById(R.id.account_all));
        assertTrue(is(paid, BillDetailsActivity.class));
        BillDetailsActivity bill = Flow.open(BillDetailsActivity.class, paid);
        assertEquals("9002", text(bill, R.id.order_number));
        assertEquals("\u00A525", text(bill, R.id.money));
        assertEquals("\u00A55", text(bill, R.id.bill_Amount_money));
        assertEquals("\u00A510", text(bill, R.id.bill_Fee_money));
        // This bill has no replacement fee, so that row is hidden.
        assertEquals(View.GONE, bill.findViewById(R.id.bill_ReplaceFee).getVisibility());
        assertEquals("支付宝", text(bill, R.id.pay_no));

        Intent record = tap(bill, bill.findViewById(R.id.bill_information));
        assertTrue(is(record, RecordDetailsActivity.class));
        // The record link passes seqId 7002 to RecordDetailsActivity.
        assertEquals("7002", record.getStringExtra("seqId"));
    }
}
