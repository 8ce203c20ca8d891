/*
 * Lists the possible origins of a request, with NONE for no origin.
 */
package com.calbetor.client.zxing.android;

public enum IntentSource {

  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
}
