/*
 * Lets the user apply to withdraw money from their account balance. initControl shows the
 * available balance, either fetched by loading() and cached in preferences, or read from that
 * cache when offline. When loading() runs, it also attaches mTextWatcher, which keeps the typed
 * amount no higher than the shown balance and to at most two decimals. The bank name and payee
 * fields can be typed in, or filled from two picker screens whose results onActivityResult matches
 * by request codes 10001 and 10002. The withdrawal button checks the fields, posts the
 * application, and on success saves the payee locally and opens a hint screen.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.Payee;
import com.calbetor.client.bussiness.dao.PayeeDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_balance_of_cash)
public class BalanceOfCashActivity extends BaseActivity {
    /**
     * Holds the available balance as text. The watcher and the withdrawal handler parse it back
     * with Double.valueOf and compare the typed amount against it.
     */
    @ViewInject(R.id.cash_money) private TextView cash_money;
    @ViewInject(R.id.bank_name) private TextView bankName;
    @ViewInject(R.id.balance_of_cash_money) private EditText balance_of_cash_money;
    @ViewInject(R.id.balance_of_cash_number) private EditText balance_of_cash_number;
    @ViewInject(R.id.balance_of_cash_payee) private EditText payee;
    /**
     * Created in initControl before loading() runs and handed to every Callback built in this
     * class, so it is set before any request is sent.
     */
    private Handler mainHandler;

    @Override
    public void initControl() {
        mainHandler = new Handler();

        // Offline, the screen shows the last balance that loading() cached under
        // "available_balance" (0.00 when none is cached), and no request is sent.
        if (!ServerLayer.isNetworkAvailable(this)) {
            cash_money.setText(PrefUtil.getString(this, "available_balance", "0.00"));
            Toast.makeText(this,
                    getString(R.string.network_no),
                    Toast.LENGTH_SHORT).show();

        } else {
            loading();
        }
    }

    private void loading() {
        // Posts an empty parameter map. On success, "account" is parsed as a double and
        // reformatted with two decimals, so "12.5" shows as "12.50". That same text is cached for
        // the offline path. A missing "account" key throws JSONException, which is caught, so the
        // previous balance text stays.
        NetAccess.postForJSONResult("queryUserAccountByUserId.action", new HashMap<String, String>(), new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    DecimalFormat df = new DecimalFormat("0.00");
                    String account = df.format(Double.valueOf(result.getString("account")));
                    cash_money.setText(account);
                    PrefUtil.putString(BalanceOfCashActivity.this,"available_balance", account);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // A failed request only shows a toast; cash_money keeps whatever text it already
                // had.
                Toast.makeText(BalanceOfCashActivity.this,
                        getString(R.string.network_no),
                        Toast.LENGTH_SHORT).show();
            }
        }, true);


       // The watcher is attached right after the request is sent, not when it completes. Until the
       // response arrives, typed amounts are checked against whatever cash_money shows at that
       // moment.
       balance_of_cash_money.addTextChangedListener(mTextWatcher);
    }

    /**
     * All the work happens in onTextChanged. Empty text is ignored, and a lone "." becomes "0."
     * with the cursor at the end. An amount above the balance is replaced by the balance text and
     * a toast is shown. Otherwise a third decimal digit is removed: for "3.456", posDot is 1 and
     * 5-1-1 = 3 > 2, so delete(4,5) leaves "3.45". Each setText or delete fires the watcher again,
     * and the second pass finds nothing left to change.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!balance_of_cash_money.getText().toString().equals("")) {
                if (balance_of_cash_money.getText().toString().equals(".")) {
                    balance_of_cash_money.setText("0.");
                    balance_of_cash_money.setSelection(balance_of_cash_money.getText().length());
                } else {
                    // Both texts must parse as numbers here; "0." parses as 0.0, so the rewritten
                    // lone dot passes this check.
                    double cashMoney = Double.valueOf(cash_money.getText().toString());
                    double cashMoneyEdi = Double.valueOf(balance_of_cash_money.getText().toString());

                    // For example, with a balance of "100.00", typing "150" replaces the field
                    // with "100.00"; on the next pass 100.0 is not greater than 100.0, so it
                    // stays.
                    if (cashMoneyEdi > cashMoney) {
                        balance_of_cash_money.setText(cash_money.getText().toString());
                        balance_of_cash_money.setSelection(balance_of_cash_money.getText().length());
                        Toast.makeText(BalanceOfCashActivity.this, "已超出可提现余额！", Toast.LENGTH_SHORT).show();
                    } else {
                        Editable editable = balance_of_cash_money.getText();
                        int posDot = editable.toString().indexOf(".");
                        // A dot at index 0 is not trimmed here; only the lone "." case above
                        // handles a leading dot.
                        if (posDot > 0) {
                            if (editable.toString().length() - posDot - 1 > 2) {
                                editable.delete(posDot + 3, posDot + 4);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Opens the bank picker. Its reply arrives in onActivityResult under request code 10001.
     */
    @Event(type = View.OnClickListener.class, value = { R.id.bank_linearLayout })
    private void onClick(View view) {
        Intent intent = new Intent(this, SelectBankActivity.class);
        startActivityForResult(intent, 10001);
    }

    @Event(type = View.OnClickListener.class, value = { R.id.withdrawal_button })
    private void onWithdrawalClick(View view) {

        // All three edit fields must be non-empty, and the bank label must differ from the literal
        // prompt string; otherwise the final else shows a toast.
        if(!balance_of_cash_money.getText().toString().isEmpty()&& !balance_of_cash_number.getText().toString().isEmpty() && !payee.getText().toString().isEmpty() && !bankName.getText().toString().equals("请选择银行")) {
            // A zero balance is rejected before the typed amount is looked at. A typed "0." or
            // "0.00" parses to 0 and is rejected next.
            if(Double.valueOf(cash_money.getText().toString())==0){
                Toast.makeText(this, "该账户暂无可提现余额", Toast.LENGTH_SHORT).show();
            }else if(Double.valueOf(balance_of_cash_money.getText().toString())==0){
                Toast.makeText(this, "请输入具体金额", Toast.LENGTH_SHORT).show();
            }else {
                Map<String, String> params = new HashMap<>();

                params.put("accountBank", bankName.getText().toString());
                params.put("accountNo", balance_of_cash_number.getText().toString());
                params.put("accountName", payee.getText().toString());
                // The amount is sent exactly as typed (for example "0.5"), not reformatted to two
                // decimals like the balance.
                params.put("amount", balance_of_cash_money.getText().toString());

                NetAccess.postForJSONResult("submitUserCashApply.action", params, new Callback<JSONObject>(mainHandler) {

                    @Override
                    public void onSuccess(JSONObject result) {
                        // Only after the server accepts the application is the payee stored
                        // locally, with trimmed values, while the request itself sent the
                        // untrimmed text. This stored record is what the payee history picker can
                        // later offer.
                        PayeeDao payeeDao = new PayeeDao(BalanceOfCashActivity.this);
                        Payee payees = new Payee();
                        payees.setBankName(bankName.getText().toString().trim());
                        payees.setCardNumber(balance_of_cash_number.getText().toString().trim());
                        payees.setUserName(payee.getText().toString().trim());
                        payeeDao.saveOrUpdate(payees);

                        // The hint screen gets its title, icon and content as extras. This
                        // activity is not finished, so it stays underneath.
                        Intent intent = new Intent(BalanceOfCashActivity.this, HintActivity.class);
                        intent.putExtra("title", "提现成功");
                        intent.putExtra("icon", R.drawable.success);
                        intent.putExtra("content", "提现申请将在两个工作日内处理，请耐心等待。");
                        startActivity(intent);

                    }

                    @Override
                    public void onFail(JSONObject result, Throwable e, String msg) {
                        // Shows the message supplied by the failure callback, unlike the fixed
                        // network toast used when loading.
                        Toast.makeText(BalanceOfCashActivity.this,
                                msg,
                                Toast.LENGTH_SHORT).show();
                    }
                }, true);
            }
        }else{
            Toast.makeText(this, "请填入必要信息", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the payee history screen. Its reply arrives in onActivityResult under request code
     * 10002.
     */
    @Event(type = View.OnClickListener.class, value = { R.id.choose_payee_linearlayout })
    private void onChooseClick(View view) {
        Intent intent = new Intent(this, HistoryOfPayeeActivity.class);
        startActivityForResult(intent, 10002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A bank pick only overwrites the label when the returned "name" is non-empty, so an empty
        // reply keeps the previous choice.
        if (requestCode == 10001 && resultCode == RESULT_OK && data != null) {
            Bundle mBundle = data.getExtras();
            if (mBundle != null) {
                String reply = mBundle.getString("name");
                if (!StringUtils.isEmpty(reply)) {
                    bankName.setText(reply);
                }
            }
        }
        // A payee pick fills the name, card number and bank fields together from the "userName",
        // "cardNumber" and "bankName" extras.
        if (requestCode == 10002 && resultCode == RESULT_OK && data != null) {
            Bundle mBundle = data.getExtras();
            if (mBundle != null) {
                mBundle.getString("bankName");
                payee.setText(mBundle.getString("userName"));
                balance_of_cash_number.setText(mBundle.getString("cardNumber"));
                bankName.setText(mBundle.getString("bankName"));

            }
        }
    }
}
