/*
 * Shows the user's account balance and health ID. initControl looks up the saved User by the
 * userId stored in preferences. When the network is up it fetches the balance from
 * "queryUserAccountByUserId.action"; when it is down it shows the balance cached in preferences.
 * loading formats the balance, shows it, and caches it together with the replaceAccount value. The
 * menu opens the bill list and the details button opens recharge, and returning from either one
 * fetches the balance again.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的账户
 */
@ContentView(R.layout.activity_my_account)
public class MyAccoutActivity extends BaseActivity {
    @ViewInject(R.id.account_money)
    private TextView account_money;
    @ViewInject(R.id.health_id)
    private TextView health_id;
    @ViewInject(R.id.health_id_line)
    private LinearLayout health_id_line;
    /**
     * Must hold a user by the time the identity-card check at the end of initControl runs, because
     * it is read there without a null check.
     */
    private User user;
    /**
     * Created with no looper, so it is bound to the thread running initControl, and the request
     * callback uses it.
     */
    private Handler mainHandler;
    @Override
    public void initControl() {
        UserDao userDao=new UserDao(this);
        // The userId saved in preferences must match a stored user for the health-ID lookup below
        // to work.
        user=userDao.findByKey("userId",PrefUtil.getString(this,"userId"));
        mainHandler=new Handler();
        if (!ServerLayer.isNetworkAvailable(this)) {
            // When offline, the text comes from the last balance that loading cached.
            account_money.setText(PrefUtil.getString(this, "account_money"));
            Toast.makeText(this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
        } else {
           loading();
        }
        // TextUtils.isEmpty treats null and "" the same way, and in both cases the health-ID row
        // is hidden.
        if(!TextUtils.isEmpty(user.getIdentityCard())){
            health_id.setText("健康ID: "+user.getIdentityCard());
        }else{
            health_id_line.setVisibility(View.GONE);
        }
    }
    private void loading(){
        // Sends an empty parameter map; the request names no user.
        Map<String, String> params = new HashMap<>();
        NetAccess.postForJSONResult("queryUserAccountByUserId.action", params, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Two fixed decimals: an account value of "12.5" is shown as 12.50 and "3" as
                    // 3.00.
                    DecimalFormat df = new DecimalFormat("0.00");
                    // If this key is missing, getString throws JSONException and the catch skips
                    // the balance update as well.
                    String replaceAccount = result.getString("replaceAccount");
                    PrefUtil.putString(MyAccoutActivity.this, "giving_the_balance", replaceAccount);
                    String money = df.format(Double.valueOf(result.getString("account")));
                    MyAccoutActivity.this.account_money.setText(money);
                    // Saved so that initControl and onActivityResult can show this value when
                    // offline.
                    PrefUtil.putString(MyAccoutActivity.this, "account_money", money + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // On failure only a toast appears; the balance on screen and in the cache stays as
                // it was.
                Toast.makeText(MyAccoutActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.activity_account_details_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked, so every menu item opens the bill list with request code
        // 102.
        Intent intent=new Intent(this, BillListActivity.class);
        startActivityForResult(intent, 102);
        return true;
    }

    @Event(R.id.details)
    private void OnDetailsClick(View view) {
        Intent intent=new Intent(this, AccountRechargeActivity.class);
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both started screens (bill list 102, recharge 1001) lead here, and the balance is
        // fetched again on any return, using the same offline fallback as initControl.
        super.onActivityResult(requestCode, resultCode, data);
        if (!ServerLayer.isNetworkAvailable(this)) {
            account_money.setText(PrefUtil.getString(this, "account_money"));
            Toast.makeText(this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
        } else {
            loading();
        }
    }
}
