/*
 * Tests the withdraw flow against the test backend, which is reset before and after each test. The
 * first test opens the balance screen and then the withdraw screen. It picks a bank through the
 * bank list and withdraws, then checks that the saved payee can fill in a second withdrawal. The
 * other tests check that withdrawals are refused for missing fields, a bad card number, a zero
 * balance and no network, and that a payee row reused by the list drops a logo it should not show.
 * Results from started screens are handed back by hand through the Robolectric activity shadow.
 */
package com.calbetor.client.phone.activity;

import static com.calbetor.client.phone.activity.Wallet.forResult;
import static com.calbetor.client.phone.activity.Wallet.is;
import static com.calbetor.client.phone.activity.Wallet.row;
import static com.calbetor.client.phone.activity.Wallet.tap;
import static com.calbetor.client.phone.activity.Wallet.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calbetor.client.bussiness.bean.Payee;
import com.calbetor.client.bussiness.dao.BankDao;
import com.calbetor.client.bussiness.dao.PayeeDao;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest;
import com.calbetor.client.phone.fragment.DoctorTabTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.WalletActions;

/** W4 withdraw: the available balance, the amount, the bank, the card and the payee. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {

    private Context app;

    /**
     * Signs in and resets the wallet backend before each test, so every test begins from the
     * balance that cash() waits for.
     */
    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        WalletActions.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Resetting again after the test stops a withdrawal made here, such as the drop to 69.55, from
     * carrying over to whatever runs next.
     */
    @After
    public void tearDown() {
        WalletActions.reset();
    }

    /**
     * Sets the whole string at once, as a paste would, so any filter or watcher attached to the
     * field sees the full value.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Opens the withdraw screen and blocks until the balance has loaded as 90.00. Typed amounts
     * are checked against that balance, so they must not be typed before it arrives.
     */
    private BalanceOfCashActivity cash() throws InterruptedException {
        BalanceOfCashActivity cash = Flow.open(BalanceOfCashActivity.class, new Intent(app, BalanceOfCashActivity.class));
        Flow.until(() -> "90.00".equals(text(cash, R.id.cash_money)));
        return cash;
    }

    @Test
    public void withdrawToAChosenBankKeepsThePayee() throws Exception {
        // The banks come with the theme the start screen downloads.
        ServerLayer.getInstance().downloadTheme(new Handler(Looper.getMainLooper()));
        // The bank list opened below takes row 1, so the five banks from the theme download must
        // be stored first.
        Flow.until(() -> new BankDao(app).findAll() != null && new BankDao(app).findAll().size() == 5);

        AvailableBalanceActivity available = Flow.open(AvailableBalanceActivity.class, new Intent(app, AvailableBalanceActivity.class));
        Flow.until(() -> "90.00".equals(text(available, R.id.available_balance_money)));
        // Tapping the cash button with a nonzero balance must start the withdraw screen; the next
        // test checks the zero-balance case.
        assertTrue(is(tap(available, available.findViewById(R.id.available_balance_cash)), BalanceOfCashActivity.class));

        BalanceOfCashActivity cash = cash();
        // An amount over the balance is cut to the balance, so 100 becomes 90.00. Extra decimals
        // are dropped rather than rounded, so 20.456 becomes 20.45, not 20.46.
        type(cash, R.id.balance_of_cash_money, "100");
        assertEquals("90.00", text(cash, R.id.balance_of_cash_money));
        type(cash, R.id.balance_of_cash_money, "20.456");
        assertEquals("20.45", text(cash, R.id.balance_of_cash_money));
        Flow.click(cash.findViewById(R.id.bank_linearLayout));
        // The click started the bank list for a result. Its intent is used both to open that
        // screen and to deliver the result, because receiveResult matches the request by this
        // intent.
        IntentForResult choose = forResult(cash);
        SelectBankActivity banks = Flow.open(SelectBankActivity.class, choose.intent);
        Flow.click(row((ListView) banks.findViewById(R.id.bank_list), 1).findViewById(R.id.item_select_bank_layout));
        // Robolectric does not carry a result from one activity to another, so the bank list's
        // result is given to the withdraw screen here.
        shadowOf(cash).receiveResult(choose.intent, Activity.RESULT_OK, Wallet.result(banks));
        assertEquals("中国工商银行", text(cash, R.id.bank_name));
        type(cash, R.id.balance_of_cash_number, "6222020200112233445");
        type(cash, R.id.balance_of_cash_payee, "张明");
        Intent hint = tap(cash, cash.findViewById(R.id.withdrawal_button));
        assertEquals("提现成功", hint.getStringExtra("title"));
        // The server balance drops by the amount actually accepted: 90.00 − 20.45 = 69.55.
        assertEquals("69.55", WalletActions.account("10001").getString("account"));

        // The payee is kept: choosing it fills bank, card and name.
        BalanceOfCashActivity next = Flow.open(BalanceOfCashActivity.class, new Intent(app, BalanceOfCashActivity.class));
        Flow.click(next.findViewById(R.id.choose_payee_linearlayout));
        // Choosing a payee works like choosing a bank: a started-for-result screen whose result is
        // delivered by hand.
        IntentForResult pick = forResult(next);
        HistoryOfPayeeActivity payees = Flow.open(HistoryOfPayeeActivity.class, pick.intent);
        ListView list = (ListView) payees.findViewById(R.id.bank_list);
        // A payee row shows the card number, two spaces, then the bank name.
        assertEquals("6222020200112233445  中国工商银行", text(row(list, 0), R.id.card_and_name));
        Flow.click(row(list, 0).findViewById(R.id.all_bank));
        shadowOf(next).receiveResult(pick.intent, Activity.RESULT_OK, Wallet.result(payees));
        assertEquals("张明", text(next, R.id.balance_of_cash_payee));
        assertEquals("中国工商银行", text(next, R.id.bank_name));
    }

    @Test
    public void missingFieldsABadCardAndNoBalanceAreRefused() throws Exception {
        BalanceOfCashActivity cash = cash();
        type(cash, R.id.balance_of_cash_money, "10");
        // With only an amount filled in and no bank, card or payee, the withdrawal is refused at
        // once with a toast.
        Flow.click(cash.findViewById(R.id.withdrawal_button));
        assertEquals("请填入必要信息", ShadowToast.getTextOfLatestToast());

        ((android.widget.TextView) cash.findViewById(R.id.bank_name)).setText("招商银行");
        // The bank label is set directly rather than through the bank list. A four-digit card
        // number is then the only fault left.
        type(cash, R.id.balance_of_cash_number, "1234");
        type(cash, R.id.balance_of_cash_payee, "张明");
        Flow.click(cash.findViewById(R.id.withdrawal_button));
        // The card refusal arrives asynchronously, hence the wait. The balance must stay at 90.00
        // afterwards.
        Flow.until(() -> "银行卡号有误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("90.00", WalletActions.account("10001").getString("account"));

        // The second account has a zero balance, so its cash button only shows a toast and starts
        // nothing.
        ServerLayerTest.Outcome login = new ServerLayerTest.Outcome();
        ServerLayer.getInstance().login("13900000002", "abc12345", login);
        assertTrue(login.await().success);
        AvailableBalanceActivity empty = Flow.open(AvailableBalanceActivity.class, new Intent(app, AvailableBalanceActivity.class));
        Flow.until(() -> "0.00".equals(text(empty, R.id.available_balance_money)));
        Flow.click(empty.findViewById(R.id.available_balance_cash));
        assertEquals("无可提现余额", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineWithNoCachedBalanceRefusesTheWithdrawal() throws Exception {
        // With no active network the balance cannot be fetched. All the fields filled below are
        // valid, so the only cause of the refusal is the missing balance.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BalanceOfCashActivity cash = Flow.open(BalanceOfCashActivity.class, new Intent(app, BalanceOfCashActivity.class));
        ((android.widget.TextView) cash.findViewById(R.id.bank_name)).setText("招商银行");
        type(cash, R.id.balance_of_cash_money, "10");
        type(cash, R.id.balance_of_cash_number, "6222020200112233445");
        type(cash, R.id.balance_of_cash_payee, "张明");
        Flow.click(cash.findViewById(R.id.withdrawal_button));
        assertEquals("该账户暂无可提现余额", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPayeeWhoseBankLogoIsNotCachedShowsNoOtherBanksLogo() throws Exception {
        // A 4x4 PNG is stored under one bank's name only, so exactly one of the two payees has a
        // cached logo.
        File logos = new File(Environment.getExternalStorageDirectory(), "mingyizaixian");
        logos.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(logos, "招商银行.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PayeeDao payees = new PayeeDao(app);
        // Clearing first makes rows 0 and 1 exactly the two payees saved here; clearing again at
        // the end leaves nothing behind for other tests.
        payees.deleteAll();
        for (String bank : new String[] {"招商银行", "兴业银行"}) {
            Payee payee = new Payee();
            payee.setBankName(bank);
            payee.setCardNumber(bank.equals("招商银行") ? "6225880011112222" : "6229090011112222");
            payee.setUserName("张明");
            payees.saveOrUpdate(payee);
        }
        HistoryOfPayeeActivity history = Flow.open(HistoryOfPayeeActivity.class, new Intent(app, HistoryOfPayeeActivity.class));
        ListView list = (ListView) history.findViewById(R.id.bank_list);
        ListAdapter rows = DoctorTabTest.rows(list);
        // Row 0 is built without a recycled view and shows the cached logo.
        View row = rows.getView(0, null, list);
        ImageView logo = (ImageView) row.findViewById(R.id.image);
        assertEquals("6225880011112222  招商银行", text(row, R.id.card_and_name));
        assertNotNull(logo.getDrawable());
        // The same row view, scrolled to the payee whose bank has no cached logo.
        rows.getView(1, row, list);
        // Row 1 was bound into row 0's view. Its logo must be cleared, not left showing the other
        // bank's image.
        assertEquals("6229090011112222  兴业银行", text(row, R.id.card_and_name));
        assertNull(logo.getDrawable());
        payees.deleteAll();
    }
}
