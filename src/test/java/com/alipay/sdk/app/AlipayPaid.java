package com.alipay.sdk.app;

/** The tests' switch of the Alipay stand-in: PayTask answers paid (9000) while it is on. */
public final class AlipayPaid {

    private AlipayPaid() {
    }

    public static void set(boolean paid) {
        PayTask.paid = paid;
    }
}
