/*
 * Runs the account top-up page. The user picks an amount from a grid of offers loaded from the
 * server, or types one. The user also picks Alipay or WeChat Pay, and can switch the target number
 * to another account. The chosen method is kept in the "recharge" preference, and the grid
 * selection and edit box are read only when the pay button is tapped. Results from the account
 * pickers set flag, accout_name and addAccount, which decide whose number is charged and whether
 * that account is saved after payment succeeds.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.Alipay;
import com.zenmebex.common.devicelayer.AlipayResult;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.AccountRecharge;
import com.calbetor.client.bussiness.bean.SelectAccount;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.SelectAccountDao;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.AccountRechargeAdapter;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_account_recharge)
public class AccountRechargeActivity extends BaseActivity {
    /**
     * Built on the main looper and shared by every callback on this page.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private AccountRechargeAdapter adapter;
    @ViewInject(R.id.alipay_checkbox)
    private CheckBox alipayCheckBox;
    private IWXAPI api;
    @ViewInject(R.id.grid_view)
    private GridView gridView;
    private String mobile;
    private String payMoney;
    @ViewInject(R.id.recharge_mobile)
    private TextView recharge_mobile;
    @ViewInject(R.id.recharge_money)
    private TextView recharge_money;
    @ViewInject(R.id.recharge_money_edi)
    private EditText recharge_money_edi;
    private User user;
    @ViewInject(R.id.weixin_checkbox)
    private CheckBox weixinCheckBox;
    /**
     * Stays "0" until an account picker returns another account, which sets it to "2" and makes
     * payment use the number shown in recharge_mobile.
     */
    private String flag = "0";
    private String accout_name = "";
    /**
     * "2" only when the account came from OtherRechargeActivity for a different user; that
     * combination saves the account after a successful payment.
     */
    private String addAccount = "1";

    @Override
	public void initControl() {
		
		String mobile = PrefUtil.getString(this, "mobile");
		String password = PrefUtil.getString(this, "password");
		// With no stored credentials, login is started and finish() is requested, but the setup
		// below still runs in this call.
		if (mobile.isEmpty() || password.isEmpty()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("redirect", TabMainActivity.class.getName());
			startActivityForResult(intent, 1000);
			finish();
		}
		Intent intents = getIntent();
        String scheme = intents.getScheme();
        Uri uri = intents.getData();
        System.out.println("scheme:"+scheme);
        // The deep-link parts are only printed to standard output and are not used further.
        if (uri != null) {
            String host = uri.getHost();
            String dataString = intents.getDataString();
            String id = uri.getQueryParameter("d");
            String path = uri.getPath();
            String path1 = uri.getEncodedPath();
            String queryString = uri.getQuery();
            System.out.println("host:"+host);
            System.out.println("dataString:"+dataString);
            System.out.println("id:"+id);
            System.out.println("path:"+path);
            System.out.println("path1:"+path1);
            System.out.println("queryString:"+queryString);
        }
        
		UserDao userDao = new UserDao(this);
		// The user found here supplies the id stored with any saved account after payment.
		this.user = userDao.findByKey("userId",PrefUtil.getString(this, "userId"));
		
		
		this.adapter = new AccountRechargeAdapter(this);
		this.gridView.setAdapter(adapter);
		loadData();
		// The adapter gets the amount label and the edit box, so selecting a grid offer can act on
		// both.
		adapter.setMoney(recharge_money,recharge_money_edi);
		recharge_mobile.setText(PrefUtil.getString(this, "mobile"));
		
		recharge_money_edi.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the "¥" label in step with the typed amount. Typing "12.5" shows "¥12.50"
				// through the 0.00 format.
				if(recharge_money_edi.getText().toString().equals(""))
				{
					recharge_money.setText("¥0.00");
				}
				else if(recharge_money_edi.getText().toString().equals("."))
				{
					recharge_money.setText("¥0.");
					// Rewriting a lone "." as "0." fires this watcher again, and
					// Double.valueOf("0.") then sets the label to "¥0.00". The cursor is moved to
					// the end so typing continues after the zero.
					recharge_money_edi.setText("0.");
					recharge_money_edi.setSelection(recharge_money_edi.getText().length());
					// -1 is the value onRecharegeClick reads as no grid offer selected, so a typed
					// amount replaces any grid pick.
					adapter.changeBackground(-1);
					
				}
				else { 
					DecimalFormat df = new DecimalFormat("0.00");
					recharge_money.setText("¥"+df.format(Double.valueOf(recharge_money_edi.getText().toString())));
					adapter.changeBackground(-1);
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		PrefUtil.remove(this, "recharge");
		// Alipay is the default method, and the click runs the bound handler so the two check
		// boxes match the preference.
		PrefUtil.putString(this, "recharge", "ali");
		alipayCheckBox.performClick();
	}
    
    private void loadData() {
		Map<String, String> params = new HashMap<String, String>();

		// Sends an empty parameter map and asks the server for the recharge offers.
		NetAccess.postForJSONResult("getMarketByRecharge.action", params, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				JSONArray rechargeArray = result.optJSONArray("List");
				for (int i = 0; i < rechargeArray.length(); i++) {
					// Entries that fail to parse are skipped silently, and the rest are still
					// shown.
					try {
						adapter.addData(new AccountRecharge(rechargeArray.optJSONObject(i)));
					} catch (Exception e) {
						
					}
				}
				adapter.notifyDataSetChanged();
				
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				Toast.makeText(AccountRechargeActivity.this, msg, Toast.LENGTH_LONG).show();

			}
		}, true);
	}
   

    @Override
    public void finish() {
        // Reports RESULT_OK on every close, including after a failed payment or a login redirect.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.activity_account_recharge_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activity_account_recharge_menurecharge) {
            Intent intent = new Intent(this, OtherRechargeActivity.class);
            // The result comes back under request code 1002 in onActivityResult.
            startActivityForResult(intent, 1002);
        }
        return true;
    }

    @Event(type = View.OnClickListener.class, value = R.id.button3)
    private void onRecharegeClick(View view) {
       
        // A grid pick wins over the typed amount. Otherwise the leading "¥" is cut off the label,
        // so "¥12.50" gives "12.50".
        if(adapter.selectedPosition > -1)
        {
        	AccountRecharge accountRecharge = (AccountRecharge) adapter.getItem(adapter.selectedPosition);
        	payMoney = accountRecharge.getConditionAmount();
        }
        else
        {
        	payMoney = recharge_money.getText().toString().substring(1);
        }
        if(PrefUtil.getString(AccountRechargeActivity.this, "recharge").equals("ali"))
        {
        	// Only here is the mobile field assigned; initControl declares a local variable of the
        	// same name.
        	if(flag.equals("2"))
        	{
        		this.mobile=recharge_mobile.getText().toString().trim();
        	}
        	Alipay.postAlipayRequest(AccountRechargeActivity.this, "", "充值", " ",payMoney , this.mobile , new Callback<AlipayResult>(mainHandler) {

        		@Override
        		public void onSuccess(AlipayResult result) {
        			// Saves the other user's account only after the payment has succeeded.
        			if(flag.equals("2") && addAccount.equals("2"))
        			{
        				SelectAccountDao accountDao = new SelectAccountDao(AccountRechargeActivity.this);
        				SelectAccount Accounts = new SelectAccount();
        				Accounts.setRealName(accout_name);
        				Accounts.setAccounts(recharge_mobile.getText().toString());
        				Accounts.setUserId(String.valueOf(user.getUserId()));
        				accountDao.saveOrUpdate(Accounts);
        			}
        			
        			Intent intent = new Intent(AccountRechargeActivity.this,HintActivity.class);
    				intent.putExtra("title", "充值成功");
    				intent.putExtra("icon", R.drawable.success);
    				intent.putExtra("content", "恭喜您,充值已成功!");
    				startActivity(intent);
    				// On success the page closes. On failure it stays open so the user can retry.
    				finish();
        			

        		}

        		@Override
        		public void onFail(AlipayResult result, Throwable e, String msg) {
        			Intent intent = new Intent(AccountRechargeActivity.this,HintActivity.class);
    				intent.putExtra("title", "充值失败");
    				intent.putExtra("icon", R.drawable.failure);
    				intent.putExtra("content", "对不起,无法付款!");
    				intent.putExtra("detail", msg);
    				startActivity(intent);

        		}
        	});
        }
        // This check is independent of the Alipay branch, but the preference holds one value, so
        // at most one branch runs.
        if(PrefUtil.getString(AccountRechargeActivity.this, "recharge").equals("weixin"))
        {
        	api = WXAPIFactory.createWXAPI(this,"YOUR_WEIXIN_APP_ID"); 		
        	// If the installed WeChat is below this API level, nothing happens and no message is
        	// shown.
        	boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345; 		
        	if(isPaySupported){
        		Map<String, String> map = new HashMap<String, String>();
        		
        		map.put("totalFee", payMoney);
        		map.put("flag", flag);
        		if(flag.equals("2"))
            	{
            		// The target number is sent only when paying for another account.
            		map.put("trsMessage", recharge_mobile.getText().toString());
            	}
        		map.put("channel", "A2");
        		map.put("out_trade_no", "");

        		NetAccess.postForJSONResult("paraSignWX.action", map, new Callback<JSONObject>(mainHandler) {

        			@Override
        			public void onSuccess(JSONObject result) {
        				if(flag.equals("2") && addAccount.equals("2"))
            			{
            				SelectAccountDao accountDao = new SelectAccountDao(AccountRechargeActivity.this);
            				SelectAccount Accounts = new SelectAccount();
            				Accounts.setRealName(accout_name);
            				Accounts.setAccounts(recharge_mobile.getText().toString());
            				Accounts.setUserId(String.valueOf(user.getUserId()));
            				accountDao.saveOrUpdate(Accounts);
            			}
        				PayReq req = new PayReq();
        				// Stores the target number under "weixinpaysucces" before the payment
        				// request is sent.
        				PrefUtil.putString(AccountRechargeActivity.this, "weixinpaysucces", recharge_mobile.getText().toString().trim());
        				try {
        					// Every listed field must be in the server's response. A missing field
        					// throws JSONException, so no request is sent and the page stays open.
        					req.appId			= result.getString("appid");
        					req.partnerId		= result.getString("partnerid");
        					req.prepayId		= result.getString("prepayid");
        					req.nonceStr		= result.getString("noncestr");
        					req.timeStamp		= result.getString("timestamp");
        					req.packageValue	= result.getString("package");
        					req.sign			= result.getString("sign");
        					api.sendReq(req);
        					// The page closes two seconds after handing the request to WeChat.
        					new Handler().postDelayed(new Runnable() {
        						@Override
        						public void run() {
        							finish();
        						}
        					}, 2000);
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
        			}

        			@Override
        			public void onFail(JSONObject result, Throwable e, String msg) {
        				Toast.makeText(AccountRechargeActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
        			}
        		}, true);
        	}
        }
    }
    
    @Event(type = View.OnClickListener.class, value = R.id.item_appointment_layout_select_account)
	private void onSelectNumberClick(View view) {
		Intent intent = new Intent(this, SelectAccountActivity.class);
		startActivityForResult(intent, 1001);
	}
    
    @Event(type = View.OnClickListener.class, value = R.id.alipay_checkbox)
	private void onCheckboxClick(View view) {
		// Re-checking after the click toggle keeps Alipay checked even when it was already
		// checked. The other check box and the preference are updated to match, and the three
		// handlers below do the same for their options.
		alipayCheckBox.setChecked(true);
		weixinCheckBox.setChecked(false);
		PrefUtil.putString(this, "recharge", "ali");
	}
    @Event(type = View.OnClickListener.class, value = R.id.item_alipay_text)
	private void onAlipayClick(View view) {
		alipayCheckBox.setChecked(true);
		weixinCheckBox.setChecked(false);
		PrefUtil.putString(this, "recharge", "ali");
	}
    
    @Event(type = View.OnClickListener.class, value = R.id.weixin_checkbox)
	private void onCheckweixinboxClick(View view) {
		alipayCheckBox.setChecked(false);
		weixinCheckBox.setChecked(true);
		PrefUtil.putString(this, "recharge", "weixin");
	}
    @Event(type = View.OnClickListener.class, value = R.id.item_weixin_text)
	private void onWeixinClick(View view) {
		alipayCheckBox.setChecked(false);
		weixinCheckBox.setChecked(true);
		PrefUtil.putString(this, "recharge", "weixin");
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers change nothing.
		if(resultCode != RESULT_CANCELED)
		{
			Bundle bundle = data.getExtras();
			switch (requestCode) {
	        case 1001:
	        {
	        	if(bundle != null){
        			recharge_mobile.setText(bundle.getString("phone_number"));
        			// An account from the picker is charged but not saved again, because
        			// addAccount is reset to "1".
        			this.flag = "2";
        			this.accout_name = bundle.getString("user_name");
        			this.addAccount = "1";
	    		}
	        	break;
	        }
	        case 1002:
	        {
	        	if(bundle != null){
	        		String id = PrefUtil.getString(AccountRechargeActivity.this, "userId");
	    			// Shows the phone number when there is one, or else the health id.
	    			recharge_mobile.setText(!TextUtils.isEmpty(bundle.getString("phone_number")) ? bundle.getString("phone_number") : bundle.getString("health_id"));
	    			// Only a different user switches the target. For example, if the own userId is
	    			// "7" and "9" comes back, flag becomes "2" and addAccount becomes "2". If the
	    			// same user comes back, only the shown number changes.
	    			if(!id.equals(bundle.getString("userID")))
	    			{
	    				this.flag = "2";
	        			this.accout_name = bundle.getString("user_name");
	        			this.addAccount = "2";
	    			}
	    		}
	        	break;
	        }
	        default : 
	        	break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
