package com.tencent.mm.sdk.openapi;

/** The tests' switch of the WeChat stand-in: a payment answers paid (0) while it is on. */
public final class WeChatPaid {

    private WeChatPaid() {
    }

    public static void set(boolean paid) {
        WXAPIFactory.paid = paid;
    }
}
