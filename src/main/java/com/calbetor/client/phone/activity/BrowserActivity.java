package com.calbetor.client.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ViewInject;

/**
 * 网页
 */
public class BrowserActivity extends BaseActivity {
    @ViewInject(R.id.browser_browser)
    private WebView browser;

    @Override
    public int getLayoutId() {
        return R.layout.activity_browser;
    }

    @Override
    public void initControl() {
        setTitle(getIntent().getStringExtra("title"));
        browser.loadUrl(getIntent().getStringExtra("url"));
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("calbetor://")) {
                    if (url.endsWith("account_recharge")) {
                        startActivity(new Intent(BrowserActivity.this, AccountRechargeActivity.class));
                        finish();
                    }
                } else {
                    // Every other link stays inside this WebView instead of going to an external
                    // browser.
                    view.loadUrl(url);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once a page loads, its own title replaces the "title" extra.
                setTitle(view.getTitle());
            }
        });
    }

    public void browser_go_myself(View view) {
        finish();
    }

    /**
     * title is a string resource id, resolved here into the extra.
     */
    public static Intent getIntent(Context context, int title, String url) {
        Intent intent = new Intent();
        intent.setClass(context, BrowserActivity.class);
        intent.putExtra("title", context.getString(title));
        if (!url.startsWith("http://"))
            url = "http://www.clinic.example/" + url;
        intent.putExtra("url", url);
        return intent;
    }
}
