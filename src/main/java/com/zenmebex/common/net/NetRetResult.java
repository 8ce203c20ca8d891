package com.zenmebex.common.net;

/**
 * Reply envelope of the backend, filled by Gson: returnCode "0000" means success, returnMsg
 * explains a failure, body carries the payload.
 */
public class NetRetResult<V> {

    private String returnCode;
    private String returnMsg;
    private V body;

    public String getReturnCode() {
        return returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public V getBody() {
        return body;
    }
}
