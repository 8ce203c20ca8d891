// Stand-in for the WeChat open SDK, which is not served: the base of WeChat's answers; errCode 0
// is success, and getType() tells the kind of request answered (5 for a payment).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;

    public abstract int getType();
}
