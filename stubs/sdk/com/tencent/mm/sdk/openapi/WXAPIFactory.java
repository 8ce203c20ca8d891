// Stand-in for the WeChat open SDK, which is not served: a payment stand-in that answers unpaid.
// The handle reports a WeChat that supports payment; sendReq of a pay request answers the way
// WeChat calls an app back: it starts the app's <package>.wxapi.WXPayEntryActivity with the
// answer in the intent, "cancelled by the user" (errCode -2). handleIntent hands that answer to
// the handler's onResp as a payment answer (type 5). Only test code, in this package, may set
// paid so that the answer is a success (0) instead.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    /** Set by tests alone; the app never sets it. */
    static volatile boolean paid = false;

    /** The API level reported: the first one that supports payment. */
    private static final int PAY_SUPPORTED_API = 0x22000001;
    private static final int PAY_TYPE = 5;
    private static final String ERR_CODE = "wxapi_pay_errcode";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return PAY_SUPPORTED_API;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(ERR_CODE, paid ? 0 : -2));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return PAY_TYPE;
                    }
                };
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
