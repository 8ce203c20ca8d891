/*
 * Parses the semicolon-separated string returned by PayTask.pay into status, result and memo, each
 * taken from a key={value} segment. Fields missing from the reply stay null, as do all three for a
 * null or empty reply. getReadableStatus maps the known status codes to user-facing messages,
 * which Alipay uses as failure text.
 */
package com.zenmebex.common.devicelayer;

import android.text.TextUtils;

public class AlipayResult
{
    private static final String RESULT_KEY = "result";
    private static final String STATUS_KEY = "resultStatus";
    private static final String MEMO_KEY = "memo";

    private String status;
    private String memo;
    private String result;

    public AlipayResult(String rawResult)
    {
        if (!TextUtils.isEmpty(rawResult))
        {
            String[] resultParams = rawResult.split(";");
            for (String resultParam : resultParams)
            {
                // STATUS_KEY must be tested before RESULT_KEY because "resultStatus" also starts
                // with "result". In the other order, the status segment would be parsed as a
                // result.
                if (resultParam.startsWith(STATUS_KEY))
                {
                    status = getValue(resultParam, STATUS_KEY);
                }
                else if (resultParam.startsWith(RESULT_KEY))
                {
                    result = getValue(resultParam, RESULT_KEY);
                }
                else if (resultParam.startsWith(MEMO_KEY))
                {
                    memo = getValue(resultParam, MEMO_KEY);
                }
            }
        }
    }

    private String getValue(String content, String key)
    {
        String prefix = key + "={";
        // The value runs from just after key={ to the last closing brace; for example, "memo={ok}"
        // with key memo yields "ok". A segment with no closing brace makes substring throw.
        return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
    }

    public String getStatus()
    {
        return status;
    }

    public String getReadableStatus()
    {
        // Returns null for any status not listed below, including a null status.
        String readableStatus = null;
        // 9000是支付成功
        if (TextUtils.equals(status, "9000"))
        {
            readableStatus = "订单支付成功";
        }
        else if (TextUtils.equals(status, "8000"))
        {
            readableStatus = "正在处理中";
        }
        else if (TextUtils.equals(status, "4000"))
        {
            readableStatus = "订单支付失败";
        }
        else if (TextUtils.equals(status, "6001"))
        {
            readableStatus = "用户中途取消";
        }
        else if (TextUtils.equals(status, "6002"))
        {
            readableStatus = "网络连接出错";
        }
        return readableStatus;
    }

    public String getResult()
    {
        return result;
    }

    public String getMemo()
    {
        return memo;
    }
}
