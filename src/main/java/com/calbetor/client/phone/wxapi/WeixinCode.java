/*
 * A one-method callback through which a listener receives a string code.
 */
package com.calbetor.client.phone.wxapi;

public interface WeixinCode {
	void getWeixinCode(String str);
}
