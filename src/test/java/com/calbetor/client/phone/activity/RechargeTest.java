/*
 * Checks the wallet's recharge screens against the Backend's wallet actions, with the signed-in
 * user's balance starting at 90.00. The tests cover recharging one's own account, recharging
 * another user found by mobile, picking a saved account, and refused input. The test sets the
 * AlipayPaid and WeChatPaid switches to decide whether a payment succeeds. Each flow ends on the
 * HintActivity intent that the pay button starts, and the balances are then read from
 * WalletActions. setUp signs in and resets the wallet data, and tearDown sets both switches back
 * to unpaid and resets again, so no test inherits another's payment or balances.
 */
package com.calbetor.client.phone.activity;

import static com.calbetor.client.phone.activity.Wallet.is;
import static com.calbetor.client.phone.activity.Wallet.tap;
import static com.calbetor.client.phone.activity.Wallet.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.alipay.sdk.app.AlipayPaid;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.tencent.mm.sdk.openapi.WeChatPaid;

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

/** W3 recharge: one's own account, another user's found by mobile, a saved account. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        WalletActions.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AlipayPaid.set(false);
        WeChatPaid.set(false);
        WalletActions.reset();
    }

    /**
     * Waits until the three presets are both in the adapter and laid out as children, because a
     * test clicks a preset's child view.
     */
    private AccountRechargeActivity open() throws InterruptedException {
        AccountRechargeActivity recharge = Flow.open(AccountRechargeActivity.class, new Intent(app, AccountRechargeActivity.class));
        GridView presets = (GridView) recharge.findViewById(R.id.grid_view);
        Flow.until(() -> presets.getCount() == 3 && presets.getChildCount() == 3);
        return recharge;
    }

    @Test
    public void ownRechargeOfATypedAmountEndsOnAlipaysCancel() throws Exception {
        MyAccoutActivity wallet = Flow.open(MyAccoutActivity.class, new Intent(app, MyAccoutActivity.class));
        assertTrue(is(tap(wallet, wallet.findViewById(R.id.details)), AccountRechargeActivity.class));
        // The link of a web page opens the same screen.
        BrowserActivity page = Flow.open(BrowserActivity.class, new Intent(app, BrowserActivity.class).putExtra("url", "http://www.clinic.example/"));
        WebView web = (WebView) page.findViewById(R.id.browser_browser);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "calbetor://wallet/account_recharge");
        assertTrue(is(shadowOf(page).getNextStartedActivity(), AccountRechargeActivity.class));

        AccountRechargeActivity recharge = open();
        // With no other account chosen, the mobile shown is the signed-in user's.
        assertEquals("13800000001", text(recharge, R.id.recharge_mobile));
        ((EditText) recharge.findViewById(R.id.recharge_money_edi)).setText("12.5");
        // The typed amount is shown with two decimals, so 12.5 becomes ¥12.50.
        assertEquals("¥12.50", text(recharge, R.id.recharge_money));
        // AlipayPaid is false here, so the payment ends as cancelled and the balance stays at
        // 90.00.
        Intent hint = tap(recharge, recharge.findViewById(R.id.button3));
        assertTrue(is(hint, HintActivity.class));
        assertEquals("充值失败", hint.getStringExtra("title"));
        assertEquals("用户中途取消", hint.getStringExtra("detail"));
        assertEquals("90.00", WalletActions.account("10001").getString("account"));
    }

    @Test
    public void paidRechargeOfAnotherUserGrowsTheirBalanceAndSavesTheAccount() throws Exception {
        // Set before the pay button, so Alipay reports success.
        AlipayPaid.set(true);
        AccountRechargeActivity recharge = open();
        shadowOf(recharge).clickMenuItem(R.id.activity_account_recharge_menurecharge);
        IntentForResult search = Wallet.forResult(recharge);
        OtherRechargeActivity other = Flow.open(OtherRechargeActivity.class, search.intent);
        ((EditText) other.findViewById(R.id.activity_other_recharge_edittext)).setText("13900000002");
        Flow.click(other.findViewById(R.id.activity_other_recharge_ok_button));
        Flow.until(() -> "李华".equals(text(other, R.id.recharge_user_name)));
        Flow.click(other.findViewById(R.id.activity_other_recharge_button));
        // OtherRechargeActivity's result is handed back by hand, because Robolectric does not
        // deliver it between the two screens.
        shadowOf(recharge).receiveResult(search.intent, Activity.RESULT_OK, Wallet.result(other));
        assertEquals("13900000002", text(recharge, R.id.recharge_mobile));

        // The first preset: 50 with 5 points given.
        Flow.click(((GridView) recharge.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.check));
        Intent hint = tap(recharge, recharge.findViewById(R.id.button3));
        assertEquals("充值成功", hint.getStringExtra("title"));
        // The balance only changes once the payment notice reaches the server. The preset credits
        // 50.00 plus 5 in replaceAccount to the other user and leaves the payer's 90.00 alone.
        WalletActions.alipayNotify();
        assertEquals("50.00", WalletActions.account("10002").getString("account"));
        assertEquals("5", WalletActions.account("10002").getString("replaceAccount"));
        assertEquals("90.00", WalletActions.account("10001").getString("account"));

        // Saved for next time: picking it makes it the account charged.
        AccountRechargeActivity again = open();
        Flow.click(again.findViewById(R.id.item_appointment_layout_select_account));
        IntentForResult pick = Wallet.forResult(again);
        SelectAccountActivity saved = Flow.open(SelectAccountActivity.class, pick.intent);
        assertEquals("李华", text(saved, R.id.item_select_account_name));
        Flow.click(saved.findViewById(R.id.item_select_account_layout));
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, Wallet.result(saved));
        assertEquals("13900000002", text(again, R.id.recharge_mobile));
    }

    @Test
    public void unknownUserAndZeroAmountAreRefusedAndWeChatAnswersThroughItsScreen() throws Exception {
        OtherRechargeActivity other = Flow.open(OtherRechargeActivity.class, new Intent(app, OtherRechargeActivity.class));
        ((EditText) other.findViewById(R.id.activity_other_recharge_edittext)).setText("13700000000");
        Flow.click(other.findViewById(R.id.activity_other_recharge_ok_button));
        // A mobile the Backend does not know ends in a toast and not in a name.
        Flow.until(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));

        AccountRechargeActivity recharge = open();
        ((EditText) recharge.findViewById(R.id.recharge_money_edi)).setText("0");
        // An amount of 0 is refused before any payment starts, with an amount-error detail.
        Intent hint = tap(recharge, recharge.findViewById(R.id.button3));
        assertEquals("充值失败", hint.getStringExtra("title"));
        assertEquals("充值金额有误", hint.getStringExtra("detail"));

        // WeChat answers through the app's result screen: cancelled, then (set by the test) paid.
        assertEquals("取消支付", weChat(recharge).getStringExtra("detail"));
        // The cancelled WeChat payment leaves the balance unchanged.
        assertEquals("90.00", WalletActions.account("10001").getString("account"));
        WeChatPaid.set(true);
        // Opens a fresh recharge screen so the second WeChat payment runs on a new screen with the
        // switch now set to paid.
        assertEquals("付款成功", weChat(open()).getStringExtra("title"));
    }

    @Test
    public void aLookupReplyMissingAFieldShowsNoUser() throws Exception {
        OtherRechargeActivity other = Flow.open(OtherRechargeActivity.class, new Intent(app, OtherRechargeActivity.class));
        ((EditText) other.findViewById(R.id.activity_other_recharge_edittext)).setText("13900000002");
        Flow.click(other.findViewById(R.id.activity_other_recharge_ok_button));
        Flow.until(() -> "李华".equals(text(other, R.id.recharge_user_name)));
        // This reply carries only realName and mobile, and the info panel then has to hide as if
        // no user was found.
        Backend.Action real = Backend.action("findUserInfoByMobile.action",
                r -> new JSONObject().put("realName", "王芳").put("mobile", "13900000003"));
        try {
            ((EditText) other.findViewById(R.id.activity_other_recharge_edittext)).setText("13900000003");
            Flow.click(other.findViewById(R.id.activity_other_recharge_ok_button));
            Flow.until(() -> other.findViewById(R.id.activvity_other_recharge_info).getVisibility() == View.GONE);
        } finally {
            // Puts the real lookup back for later tests.
            Backend.action("findUserInfoByMobile.action", real);
        }
    }

    /** Recharges 10 by WeChat; returns the hint that WeChat's answer leads to. */
    private static Intent weChat(AccountRechargeActivity recharge) throws Exception {
        ((EditText) recharge.findViewById(R.id.recharge_money_edi)).setText("10");
        // Wallet.payByWeChat presses the pay button and returns the hint that WeChat's answer
        // leads to. The 10 typed here is the amount charged.
        return Wallet.payByWeChat(recharge, recharge.findViewById(R.id.button3));
    }
}
