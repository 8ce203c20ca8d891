/*
 * A full-width popup offering five share targets. Each button builds a share action through the
 * Umeng social SDK for the matching platform, with the same fixed text, title and drawable image
 * and the URL set through setUrl, and reports the outcome through a toast. setUrl must be called
 * before a button is tapped, or the share carries a null target URL.
 */
package com.calbetor.client.phone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.calbetor.client.phone.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class UrlShareBoard extends PopupWindow implements View.OnClickListener
{
    /**
     * Used both to build each share action and as the context for the result toasts.
     */
    private Activity mActivity;
    private String url;

    public UrlShareBoard(Activity activity)
    {
        super(activity);
        this.mActivity = activity;
        initView(activity);
    }

    private void initView(Context context)
    {
        View rootView = LayoutInflater.from(context).inflate(R.layout.custom_board, null);
        rootView.findViewById(R.id.wechat).setOnClickListener(this);
        rootView.findViewById(R.id.wechat_circle).setOnClickListener(this);
        rootView.findViewById(R.id.qq).setOnClickListener(this);
        rootView.findViewById(R.id.qzone).setOnClickListener(this);
        rootView.findViewById(R.id.sina).setOnClickListener(this);

        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and having a background drawable lets the popup take the back key and
        // close on a touch outside it.
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    @Override
    public void onClick(View v)
    {
        // Text, title and image are the same for every platform; only the platform constant
        // differs between cases.
        UMImage image = new UMImage(mActivity, R.drawable.share_bg);
        String ShareContent = "【安心问诊】 轻轻一点，视频指点，医生就在您身边！赶快领取优惠券体验吧 ~";
        String Title = "惊喜来袭，健康齐分享";
        // Views other than the five buttons fall to default and share nothing.
        switch (v.getId())
        {
            case R.id.wechat:
                new ShareAction(mActivity).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener)
                        .withText(ShareContent)
                        .withTitle(Title)
                        .withTargetUrl(url)
                        .withMedia(image)
                        .share();
                break;
            case R.id.wechat_circle:
                new ShareAction(mActivity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener)
                        .withText(ShareContent)
                        .withTitle(Title)
                        .withTargetUrl(url)
                        .withMedia(image)
                        .share();
                break;
            case R.id.qq:
                new ShareAction(mActivity).setPlatform(SHARE_MEDIA.QQ).setCallback(umShareListener)
                        .withText(ShareContent)
                        .withTitle(Title)
                        .withTargetUrl(url)
                        .withMedia(image)
                        .share();
                break;
            case R.id.qzone:
                new ShareAction(mActivity).setPlatform(SHARE_MEDIA.QZONE).setCallback(umShareListener)
                        .withText(ShareContent)
                        .withTitle(Title)
                        .withTargetUrl(url)
                        .withMedia(image)
                        .share();
                break;
            case R.id.sina:
                new ShareAction(mActivity).setPlatform(SHARE_MEDIA.SINA).setCallback(umShareListener)
                        .withText(ShareContent)
                        .withTitle(Title)
                        .withTargetUrl(url)
                        .withMedia(image)
                        .share();
                break;
            default:
                break;
        }
    }

    /**
     * Each callback shows the platform name followed by a success, failure or cancel message.
     */
    private UMShareListener umShareListener = new UMShareListener()
    {
        @Override
        public void onResult(SHARE_MEDIA platform)
        {

            Toast.makeText(mActivity, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t)
        {
            Toast.makeText(mActivity, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform)
        {
            Toast.makeText(mActivity, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    private void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 将返回结果交给友盟分享处理
        UMShareAPI.get(mActivity).onActivityResult(requestCode, resultCode, data);
    }
}
