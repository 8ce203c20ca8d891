/*
 * Shows the user's available balance and links to recharge and withdrawal. Offline it shows the
 * last cached value from preferences. Online it fetches the account from the server, formats it to
 * two decimals, then shows and caches it. Withdrawal opens only when the shown text reads as a
 * nonzero number.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_available_balance)
public class AvailableBalanceActivity extends BaseActivity
{

    // 可用余额

    @ViewInject(R.id.available_balance_money)
    private TextView available_balance_money;

    /**
     * Created in initControl, so it is bound to the UI thread and the callbacks may update views.
     */
    private Handler mainHandler;

    @Override
    public void initControl()
    {
        mainHandler = new Handler();
        // 判断网络是否可用
        if (!ServerLayer.isNetworkAvailable(AvailableBalanceActivity.this))
        {
            // The cached text from the last successful load; it is empty if none was stored.
            available_balance_money.setText(PrefUtil.getString(AvailableBalanceActivity.this, "available_balance"));
            Toast.makeText(AvailableBalanceActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
        } else
        {
            loading();
        }
    }

    // 加载
    private void loading()
    {
        // The request has no parameters.
        NetAccess.postForJSONResult("queryUserAccountByUserId.action", new java.util.HashMap<String, String>(), new Callback<JSONObject>(mainHandler) {

            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    DecimalFormat df = new DecimalFormat("0.00");
                    // For example, "12.5" shows as "12.50" and "3" as "3.00".
                    String account = df.format(Double.valueOf(result.getString("account")));
                    available_balance_money.setText(account);
                    // The formatted text is cached so that an offline visit shows the same value.
                    PrefUtil.putString(AvailableBalanceActivity.this, "available_balance", account);
                } catch (JSONException e)
                {
                    // A reply without "account" leaves the shown text unchanged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg)
            {
                Toast.makeText(AvailableBalanceActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * 充值点击事件
     * @param view
     */
    @Event(type = View.OnClickListener.class, value = R.id.available_balance_recharge)
    private void OnClick(View view)
    {
        Intent intent = new Intent(AvailableBalanceActivity.this, AccountRechargeActivity.class);
        startActivity(intent);
    }

    /**
     * 提现点击事件
     * @param view
     */
    @Event(type = View.OnClickListener.class, value = R.id.available_balance_cash)
    private void OnBlanceClick(View view)
    {
        double balance;
        try
        {
            // The shown text is parsed, so "0.00" gives 0 and leads to the toast.
            balance = Double.valueOf(available_balance_money.getText().toString());
        } catch (NumberFormatException e)
        {
            // no balance shown yet (e.g. offline with nothing cached)
            balance = 0;
        }
        // Any nonzero value, even a negative one, opens the withdrawal screen.
        if (balance == 0)
        {
            Toast.makeText(AvailableBalanceActivity.this, "无可提现余额", Toast.LENGTH_SHORT).show();
        } else
        {
            Intent intent = new Intent(AvailableBalanceActivity.this, BalanceOfCashActivity.class);
            startActivity(intent);
        }

    }
}
