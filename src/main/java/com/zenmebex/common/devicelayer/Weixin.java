/*
 * Pays through the Alipay SDK using a signed order string fetched from the server. The trade
 * number and fee are posted to "paraSignWX.action", and when the JSON reply has returnCode "0000",
 * the "paraSign" field of its body is passed to PayTask.pay on a background thread. Results go to
 * the caller's Callback with an AlipayResult on success or a message on failure. getOrderParams
 * separately assembles a map of order fields from the application's version code and the order
 * data.
 */
package com.zenmebex.common.devicelayer;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Weixin {
    /**
     * Two threads are used: one parses the sign reply, and another runs PayTask.pay, which blocks
     * while the payment is in progress. A failure of the sign request is passed straight on to
     * cb.Fail with a null result.
     */
    public static void postWeixinRequest(final Activity activity, String tradeNo, String subject, String body, String price, final Callback<AlipayResult> cb) {
        getWeixinSign(tradeNo, subject, body, price, new Callback<String>(cb.getHandler()) {
            @Override
            public void onSuccess(final String result) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject(result);
                            String returnCode = data.optString("returnCode");
                            // Only "0000" counts as success; any other code fails with the
                            // server's returnMsg.
                            if ("0000".equals(returnCode)) {
                                JSONObject info = data.optJSONObject("body");
                                if (null != info) {
                                    // 订单信息
                                    final JSONObject orderInfo = info;
                                    Thread payThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 对支付结果进行封装

                                            final PayTask alipay = new PayTask(activity);

                                            // Wraps the raw string returned by pay so its status
                                            // can be checked.
                                            final AlipayResult result = new AlipayResult(alipay.pay(orderInfo.optString("paraSign")));

                                            // Status "9000" is success; any other status fails
                                            // with the result's readable text.
                                            if (TextUtils.equals(result.getStatus(), "9000")) {

                                                cb.Success(result);

                                            } else

                                                cb.Fail(result, null, result.getReadableStatus());

                                        }

                                    });

                                    payThread.start();

                                }
                            } else {
                                cb.Fail(null, null, data.optString("returnMsg"));
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON fails with a generic server-error
                            // message.
                            cb.Fail(null, e, "服务端异常");
                        }
                    }
                }).start();

            }

            @Override
            public void onFail(String result, Throwable e, String msg) {
                cb.Fail(null, e, msg);
            }
        });


    }

    /**
     * Only the fee and trade number are posted; the raw reply text is handed to cb. Any exception
     * thrown while starting the request is rethrown unchecked.
     */
    private static void getWeixinSign(String tradeNo, String subject, String body, String price, Callback<String> cb) {


        try {
            Map<String,String> map = new HashMap<String,String>();
            map.put("totalFee", price);
            map.put("out_trade_no", tradeNo);
            NetAccess.postForRawResult("paraSignWX.action", map,cb, true);


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The version code goes into app_id. A non-empty tradeNo adds out_trade_no and sets flag to
     * "1"; for example, an empty tradeNo leaves out_trade_no out and sets flag to "0".
     */
    private static Map<String, String> getOrderParams(Application app, String tradeNo, String subject, String body, String price) throws PackageManager.NameNotFoundException {
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;

        HashMap<String, String> orderInfo = new HashMap<>();

        orderInfo.put("service", "mobile.securitypay.pay");

        orderInfo.put("app_id", versionCode + "");

        orderInfo.put("channel", "A2");

        if (!TextUtils.isEmpty(tradeNo))

            orderInfo.put("out_trade_no", tradeNo);

        orderInfo.put("flag", TextUtils.isEmpty(tradeNo) ? "0" : "1");

        orderInfo.put("subject", subject);
        orderInfo.put("body", body);

        orderInfo.put("total_fee", price);

        orderInfo.put("payment_type", "1");

        return orderInfo;

    }
}
