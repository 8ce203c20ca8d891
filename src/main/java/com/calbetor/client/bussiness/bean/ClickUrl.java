package com.calbetor.client.bussiness.bean;

/**
 * 轮播图: the image to show (a local path or an http URL) and the page opened on a tap ("" opens
 * nothing of its own).
 */
public class ClickUrl {

    private String url;//图片地址
    private String clickUrl;//点击跳转地址

    public ClickUrl() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
