/*
 * Runs an Alipay payment in two stages. First it posts the order fields to the server's
 * paraSign.action endpoint to get a signed order string. Then it hands that string to the Alipay
 * SDK's PayTask. postAlipayRequest chains the stages through a Callback built on the caller's
 * handler. Parsing the server reply and calling PayTask each happen on a freshly started thread.
 * The caller's callback gets Success only for SDK status 9000. Otherwise it gets Fail, carrying
 * the parsed AlipayResult or the server's message.
 */
package com.zenmebex.common.devicelayer;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.zenmebex.common.application.BaseApplication;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Alipay {

    public static void postAlipayRequest(final Activity context, String outTradeNo,
                                         String subject, String body, String price, String trsMessage,
                                         final Callback<AlipayResult> callback) {

        getAlipaySign(outTradeNo, subject, body, price, trsMessage,
                new Callback<String>(callback.getHandler()) {

            @Override
            public void onSuccess(final String sign) {
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject netResult = new JSONObject(sign);
                            String returnCode = netResult.optString("returnCode");
                            // Only returnCode 0000 goes on to payment; any other code fails with
                            // the server's returnMsg. A 0000 reply without a body object starts no
                            // payment and invokes no callback.
                            if ("0000".equals(returnCode)) {
                                final JSONObject body = netResult.optJSONObject("body");
                                if (body != null) {
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(context);
                                            // paraSign from the reply body is the order string
                                            // given to the SDK, and AlipayResult parses the raw
                                            // string the SDK returns.
                                            AlipayResult result = new AlipayResult(alipay.pay(body.optString("paraSign")));
                                            if (TextUtils.equals(result.getStatus(), "9000")) {
                                                callback.Success(result);
                                            } else {
                                                // The failure message comes from getReadableStatus,
                                                // so status codes it does not list yield a null
                                                // message.
                                                callback.Fail(result, null, result.getReadableStatus());
                                            }
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                }
                            } else {
                                callback.Fail(null, null, netResult.optString("returnMsg"));
                            }
                        } catch (JSONException e) {
                            callback.Fail(null, e, "服务端异常");
                        }
                    }
                };

                // 必须异步调用
                Thread payThread = new Thread(runnable);
                payThread.start();
            }

            @Override
            public void onFail(String result, Throwable t, String strMsg) {
                // Failures of the signing request are forwarded with a null result, keeping the
                // original throwable and message.
                callback.Fail(null, t, strMsg);
            }
        }
                );
    }

    private static void getAlipaySign(String outTradeNo, String subject, String body,
                                      String price, String trsMessage,
                                      Callback<String> callback) {

        try {
            // Requires BaseApplication.onCreate to have run, since the package lookup goes through
            // this instance.
            Application app = BaseApplication.getInstance();
            Map<String, String> params = getOrderParams(app,
                    outTradeNo, subject, body, price, trsMessage);
            NetAccess.postForRawResult("paraSign.action", params, callback, true);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package becomes an unchecked exception, thrown to the caller of
            // postAlipayRequest instead of going through the callback.
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> getOrderParams(Application app,
                                                      String outTradeNo, String subject,
                                                      String body, String price, String trsMessage)
            throws PackageManager.NameNotFoundException {

        // app_id carries the installed versionCode as a decimal string; for example, versionCode
        // 12 is sent as "12".
        int appVersion = app.getPackageManager().getPackageInfo(
                app.getPackageName(), 0).versionCode;
        Map<String, String> orderInfo = new HashMap<>();

        orderInfo.put("service", "mobile.securitypay.pay");
        orderInfo.put("app_id", appVersion + "");
        orderInfo.put("appenv", "A2");

        if (!TextUtils.isEmpty(outTradeNo)) {
            orderInfo.put("out_trade_no", outTradeNo);
        }
        // flag is 1 whenever outTradeNo is non-empty, even if trsMessage is also set. It is 2 when
        // only trsMessage is set and 0 when both are empty. For example, an empty outTradeNo with
        // trsMessage "abc" gives flag 2.
        if (!TextUtils.isEmpty(outTradeNo)) {
            orderInfo.put("flag", "1");
        } else if (!TextUtils.isEmpty(trsMessage)) {
            orderInfo.put("flag", "2");
        } else if (TextUtils.isEmpty(trsMessage)) {
            orderInfo.put("flag", "0");
        }

        orderInfo.put("subject", subject);
        orderInfo.put("body", body);
        orderInfo.put("total_fee", price);
        orderInfo.put("payment_type", "1");

        // out_trade_no and trsMessage are left out when empty, while subject, body and total_fee
        // are always put, even if null.
        if (!TextUtils.isEmpty(trsMessage)) {
            orderInfo.put("trsMessage", trsMessage);
        }

        return orderInfo;
    }
}
