/*
 * Gives no-op success and failure hooks that callers override to receive DeviceLayer results,
 * typed by payload.
 */
package com.zenmebex.common.devicelayer;

public class DeviceLayerCallback<T> {
    /**
     * 运行成功，用自己的泛型做参数
     *
     * @param t
     */
    public void onSuccess(T t) {
    }

    /**
     * 运行失败，以何种方式参数，自己定
     */
    public void onFail(T t) {
    }
}
