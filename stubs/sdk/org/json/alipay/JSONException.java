// Stand-in for the JSON exception bundled with the Alipay SDK, which is not served.
package org.json.alipay;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
