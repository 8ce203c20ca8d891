// Stand-in for the WeChat open SDK, which is not served: the base of requests sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
