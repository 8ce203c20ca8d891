package com.calbetor.client.bussiness.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值项: one preset of getMarketByRecharge.action.
 */
public class AccountRecharge {

    private int marketId;
    private String marketName;//显示文字, "<br>" 换行
    private String conditionAmount;//充值金额

    /**
     * marketId is required, the other keys default to "".
     */
    public AccountRecharge(JSONObject jsonObject) throws JSONException {
        marketId = jsonObject.getInt("marketId");
        marketName = jsonObject.optString("marketName");
        conditionAmount = jsonObject.optString("conditionAmount");
    }

    public int getMarketId() {
        return marketId;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getConditionAmount() {
        return conditionAmount;
    }
}
