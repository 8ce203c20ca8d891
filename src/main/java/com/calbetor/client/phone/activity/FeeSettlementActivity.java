/*
 * Shows a consultation-fee settlement screen. It takes the fee from the launching intent, picks a
 * voucher discount from the user's bill info, loads the gift and account balances, and shows what
 * is left to pay. Control runs initControl → discountVouchers → sort (when a list arrives) →
 * loading → payMoney, and each network callback is built with mainHandler, which is bound to the
 * main looper. payMoney reads the shared fields fee, replaceAccount and account and the voucher
 * text, so its figure is final only after loading's callback has filled the balances. On confirm
 * the amount is recomputed, and a nonzero amount goes to Alipay, with the outcome shown by
 * HintActivity.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.Alipay;
import com.zenmebex.common.devicelayer.AlipayResult;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.R;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 费用结算
 *
 */

@ContentView(R.layout.fee_settlement)
public class FeeSettlementActivity extends BaseActivity {
    @ViewInject(R.id.consultation)
    private TextView consultation;// 诊金
    @ViewInject(R.id.voucher)
    private TextView voucher;// 优惠金额
    @ViewInject(R.id.balance)
    private TextView balance;// 总余额
    @ViewInject(R.id.give)
    private TextView give;//赠送余额
    @ViewInject(R.id.available_balance)
    private TextView availableBalance;//可用余额
    @ViewInject(R.id.pay_money)
    private TextView payMoney;// 支付

    /**
     * Working result of payMoney, kept only between its computation and display.
     */
    private double money = 0.00;
    String allMoney;
    String consultationMoney;
    String voucherMoney;
    private String giveMoney; //赠送余额
    String balanceMoney;//用户账户余额
    /**
     * Two-decimal pattern, so 12.5 becomes "12.50"; onConfirmPaymentClick compares the shown
     * amount against the literal "0.00", which relies on this exact format.
     */
    DecimalFormat df = new DecimalFormat("0.00");

    String account = "0.00";//账户余额
    String replaceAccount = "0.00";//赠送余额

    /**
     * When the voucher list is non-null this must hold a whole number, because discountVouchers
     * and sort parse it with Integer.parseInt; a value such as "12.5" throws NumberFormatException
     * there.
     */
    private String fee;
    /**
     * Static and tied to the main looper, so callbacks posted through it may update views.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void initControl() {

        // The launching intent must carry extras, because getSerializable is called on the bundle
        // directly; the "fee" entry is converted with toString.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getSerializable("fee") != null) {
            fee = bundle.getSerializable("fee").toString();
            // An empty fee shows 0.00 and is stored as "0", so later Double and Integer parses
            // still succeed.
            if (TextUtils.equals(fee, "")) {
                consultation.setText("0.00");
                fee = "0";
            } else {
                consultation.setText(fee);
            }
        }
        toolbar.setNavigationIcon(null);// 隐藏返回按钮
        //优惠券
        discountVouchers();
    }

    @Event(type = View.OnClickListener.class, value = {
            R.id.change})
    private void onAccountDetailsClick(View view) {
        Intent intent = new Intent(FeeSettlementActivity.this, DiscountVouchersActivity.class);
        // Request code 10001; any reply arrives in onActivityResult.
        startActivityForResult(intent, 10001);
    }

    //诊金支付
    private void payMoney() {
        // replaceAccount and account are 0.00 until loading() sets them.
        consultationMoney = df.format(Double.valueOf(consultation.getText().toString()));
        // These texts are parsed back from what initControl and sort wrote, so they must stay
        // numeric strings; each value is rounded to two decimals before any comparison.
        voucherMoney = df.format(Double.valueOf(voucher.getText().toString()));
        giveMoney = df.format(Double.valueOf(replaceAccount));
        balanceMoney = df.format(Double.valueOf(account));
        // The voucher, gift balance and account balance are taken off the fee in that order. For
        // example, 100.00 - 10.00 - 20.00 - 50.00 gives 20.00 to pay. Any stage that covers the
        // rest leaves 0.00.
        if (Double.valueOf(voucherMoney) > Double.valueOf(consultationMoney)) {
            money = 0.00;
        } else if (Double.valueOf(consultationMoney) > Double.valueOf(voucherMoney)) {
            // When consultation equals voucher, neither branch runs and money keeps its reset
            // value 0.00. The same happens below when a remainder exactly equals the gift or
            // account balance, for example 80 - 10 - 20 = 50 against a 50.00 balance.
            if (Double.valueOf(consultationMoney) - Double.valueOf(voucherMoney) < Double.valueOf(giveMoney)) {
                money = 0.00;
            } else if (Double.valueOf(consultationMoney) - Double.valueOf(voucherMoney) > Double.valueOf(giveMoney)) {
                if (Double.valueOf(consultationMoney) - Double.valueOf(voucherMoney) - Double.valueOf(giveMoney) < Double.valueOf(balanceMoney)) {
                    money = 0.00;
                } else if (Double.valueOf(consultationMoney) - Double.valueOf(voucherMoney) - Double.valueOf(giveMoney) > Double.valueOf(balanceMoney)) {
                    // The double subtraction can leave values such as 19.999999, which df rounds
                    // to 20.00 when it is displayed.
                    money = Double.valueOf(consultationMoney) - Double.valueOf(voucherMoney) - Double.valueOf(giveMoney) - Double.valueOf(balanceMoney);
                }
            }
        }
        payMoney.setText(df.format(money));
        // Reset so that the next call, whose equal-value cases leave money untouched, does not
        // show a stale amount.
        money = 0.00;

    }

    //确认支付
    @Event(type = View.OnClickListener.class, value = {
            R.id.confirmPayment})
    private void onConfirmPaymentClick(View view) {
        // Recomputed on each tap; when the result shows "0.00" the Alipay request is skipped and
        // nothing else happens.
        payMoney();
        if (!TextUtils.equals(payMoney.getText().toString(), "0.00")) {
            // The amount is the two-decimal string on screen. Both outcomes open HintActivity with
            // title, icon and content extras, and a failure also passes its message as "detail".
            Alipay.postAlipayRequest(FeeSettlementActivity.this,  "", getString(R.string.consultation), "诊金支付", payMoney.getText().toString(), "", new Callback<AlipayResult>(mainHandler) {
                @Override
                public void onSuccess(AlipayResult result) {
                    Intent intent = new Intent(FeeSettlementActivity.this, HintActivity.class);
                    intent.putExtra("title", "付款成功");
                    intent.putExtra("icon", R.drawable.success);
                    intent.putExtra("content", "恭喜您,付款已完成!");
                    startActivity(intent);
                }

                @Override
                public void onFail(AlipayResult result, Throwable throwable, String msg) {
                    Intent intent = new Intent(FeeSettlementActivity.this, HintActivity.class);
                    intent.putExtra("title", "付款失败");
                    intent.putExtra("icon", R.drawable.failure);
                    intent.putExtra("content", "对不起,无法付款!");
                    intent.putExtra("detail", msg);
                    startActivity(intent);

                }
            });
        }

    }

    //获取优惠券金额
    protected void discountVouchers() {
        NetAccess.postForJSONResult("getUserBillInfo.action", new java.util.HashMap<String, String>(), new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // A missing or non-array "List" yields null, which takes the no-voucher branch.
                JSONArray voucherArray = result.optJSONArray("List");
                // One extra slot holds the fee itself, so 3 vouchers give 4 slots with the fee at
                // index 3.
                int[] amounts = new int[voucherArray == null ? 0 : voucherArray.length() + 1];
                if (voucherArray != null) {
                    for (int i = 0; i < voucherArray.length(); i++) {
                        try {
                            df.format(Double.valueOf(fee));
                            // A voucher counts only when fee is at least its conditionAmount;
                            // entries that do not qualify leave 0 in their slot, and those zeros
                            // sort to the front.
                            if (Double.valueOf(fee) >= Double.valueOf(voucherArray.getJSONObject(i).getString("conditionAmount"))) {
                                // A missing key throws JSONException, which is caught here and
                                // leaves the slot 0; discountAmount must parse as an int.
                                amounts[i] = Integer.parseInt(voucherArray.getJSONObject(i).getString("discountAmount"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Inserting the fee lets sort find its position among the discounts; sort then
                    // calls loading, just as the else branch and onFail do.
                    amounts[voucherArray.length()] = Integer.parseInt(fee);
                    sort(amounts);
                } else {
                    voucher.setText("0.00");
                    loading();
                }
            }

            @Override
            public void onFail(JSONObject json, Throwable throwable, String msg) {
                // The balances are still fetched after a failure, so payMoney runs anyway.
                loading();
                Toast.makeText(FeeSettlementActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    ///从小到大排序优惠金额
    public void sort(int[] amounts) {
        // In-place ascending bubble sort; for example [20, 0, 5, 100] becomes [0, 5, 20, 100].
        for (int i = 0; i < amounts.length; i++) {
            for (int j = 0; j < amounts.length - i - 1; j++) {
                int temp;
                if (amounts[j] > amounts[j + 1]) {
                    temp = amounts[j];
                    amounts[j] = amounts[j + 1];
                    amounts[j + 1] = temp;
                }
            }
        }
        // The voucher shown is the element before fee's sorted position, or the one after it when
        // fee sorts first. With fee alone in the array there is no voucher.
        if (search(amounts, Integer.parseInt(fee)) == 0 && amounts.length > 1) {
            voucher.setText(df.format(Double.valueOf(String.valueOf(amounts[search(amounts, Integer.parseInt(fee))+1]))).toString());
        }else if(search(amounts, Integer.parseInt(fee)) == 0 && amounts.length == 1){
            voucher.setText("0.00");
        }else{
            // With vouchers of 5 and 20 and a fee of 100, amounts sorts to [5, 20, 100], search
            // returns 2, and 20.00 is shown. When the fee equals a discount, search may return
            // either matching index.
            voucher.setText(df.format(Double.valueOf(String.valueOf(amounts[search(amounts, Integer.parseInt(fee))-1]))).toString());
        }
        loading();
    }

    /**
     * 返回匹配数字在给出的一个数组中的位置，二分查询法。
     *
     * @param obj 要查询的对象。
     * @param key 想要把 obj 数字与 key 数字相匹配
     * @return 匹配数字在给出的数组中的位置，如果不匹配，返回-1
     */
    public static int search(int[] obj, int key) {
        // Binary search over an array sorted ascending; here the fee is always present, because
        // discountVouchers inserted it.
        int start = 0;
        int end = obj.length - 1;
        int middle;

        while (start <= end) {
            // Trace for [5, 20, 100] with key 100: middle 1 holds 20, so start becomes 2; middle 2
            // matches and 2 is returned.
            middle = (start + end) / 2;

            if (key < obj[middle]) {
                end = middle - 1;
                continue;
            }
            if (key > obj[middle]) {
                start = middle + 1;
                continue;
            }
            return middle;
        }
        return -1;
    }

    //赠予余额、账户金额
    private void loading() {
        // On both success and failure this ends in payMoney, so the amount to pay is always
        // refreshed after the balances are requested.
        NetAccess.postForJSONResult("queryUserAccountByUserId.action", new java.util.HashMap<String, String>(), new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    DecimalFormat df = new DecimalFormat("0.00");
                    // getString throws JSONException for a missing key and the rest of the try is
                    // skipped; if "account" is missing, replaceAccount is updated but account
                    // keeps its earlier value.
                    replaceAccount = df.format(Double.valueOf(result.getString("replaceAccount")));
                    give.setText("¥" + replaceAccount);
                    PrefUtil.putString(FeeSettlementActivity.this, "giving_the_balance", replaceAccount);

                    account = df.format(Double.valueOf(result.getString("account")));
                    availableBalance.setText("¥" + account);
                PrefUtil.putString(FeeSettlementActivity.this,"available_balance",account);

                // The total balance is gift plus account, so 20.00 + 50.00 shows 70.00.
                allMoney = df.format(Double.valueOf(replaceAccount) + Double.valueOf(account));
                balance.setText("" + allMoney);
                PrefUtil.putString(FeeSettlementActivity.this,"account_money","" + money);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // Placed after the try/catch, so it runs even when parsing failed.
                payMoney();
            }

            @Override
            public void onFail(JSONObject json, Throwable throwable, String msg) {
                payMoney();
                Toast.makeText(FeeSettlementActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data is examined.
        if (resultCode == RESULT_OK && data != null) {
            Bundle mBundle = data.getExtras();
            if (mBundle != null) {
                String reply = mBundle.getString("discountAmount");
                StringUtils.isEmpty(reply);
            }
        }
    }
}
