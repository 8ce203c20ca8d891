/*
 * Shows the signed-in user's invitation screen: their avatar, name and invite code, a QR code for
 * an invitation link built from the stored userId, and a count of registered invitees fetched from
 * the server. initControl runs the steps in a fixed order: it loads the user, measures the screen,
 * creates the handler, then calls loadData and getNumber. loadData sets shareUrl, which every
 * share button later sends through the Umeng ShareAction. countReg starts as "0", may be replaced
 * by getNumber's reply, and is passed on to InvitationRecordActivity.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.google.zxing.WriterException;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.utils.EncodingHandler;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Android二维码显示界面
 * 
 */
@ContentView(R.layout.activity_qr_code)
public class QrCodeInvitationActivity extends BaseActivity {

	@ViewInject(R.id.iv_qr_image)
	private ImageView iv_qr_image;
	@ViewInject(R.id.invite_code)
	private TextView inviteCode;
	
	@ViewInject(R.id.invite_tt)
	private TextView invite_tt;
	
	@ViewInject(R.id.invite_number)
	private TextView invite_number;
	
	@ViewInject(R.id.invite_tt2)
	private TextView invite_tt2;
	
	/**
	 * Screen width in pixels, set in initControl before loadData uses it to size the QR code.
	 */
	private int width_length;
	/**
	 * Created in initControl and handed to the Callback in getNumber, so it must exist before
	 * getNumber runs.
	 */
	private Handler mainHandler;
	@ViewInject(R.id.my_head)
	private CircularImage my_head;
	@ViewInject(R.id.my_name)
	private TextView my_name;
	
	private User user;
	/**
	 * Invitee count kept as the server's string form; it stays "0" unless getNumber receives a
	 * non-zero value.
	 */
	private String countReg = "0";
	//share page
	@ViewInject(R.id.share_qq)
	private ImageView share_qq;
	
	@ViewInject(R.id.share_wx)
	private ImageView share_wx;
	
	@ViewInject(R.id.share_weibo)
	private ImageView share_weibo;
	
	@ViewInject(R.id.share_wx_zone)
	private ImageView share_wx_zone;
	
	@ViewInject(R.id.share_zone)
	private ImageView share_zone;
	
	/**
	 * Default link, overwritten in loadData with urlPart1 plus the userId before any share can use
	 * it.
	 */
	private String shareUrl="http://www.clinic-share.example/brancom/share-free/index.php";
	private String urlPart1="http://www.clinic-share.example/brancom/share-free/index.php?uid=";
	
	
	
	@Override
	public void initControl() {
		UserDao ud = new UserDao(this);
		// loadData reads fields of user directly, so this lookup needs a stored row whose userId
		// matches the preference.
		user = ud.findByKey("userId", PrefUtil.getString(this, "userId"));
		DisplayMetrics dm = new  DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// With a 1080-pixel-wide screen this is 1080, so loadData draws a 540-pixel QR code.
		width_length = dm.widthPixels;
		mainHandler = new Handler();
		loadData();
		getNumber();
		//share click event
		
		share_qq.setOnClickListener(mOnClickListener);
		share_wx.setOnClickListener(mOnClickListener);
		share_weibo.setOnClickListener(mOnClickListener);
		share_wx_zone.setOnClickListener(mOnClickListener);
		share_zone.setOnClickListener(mOnClickListener);
			
	}

	
	private void loadData() {
		BitmapHelper.setAsyncBitmap(my_head, user.getHead(),
				R.drawable.default_head);
		// An empty real name falls back to the mobile number.
		my_name.setText(TextUtils.isEmpty(user.getRealName()) ? user.getMobile() : user
				.getRealName());
		try {
			// The invite code shown is the stored userId itself.
			inviteCode.setText(PrefUtil.getString(QrCodeInvitationActivity.this, "userId")); 
			// shareUrl is assigned before the QR encoding, so sharing still uses the personalised
			// link if createQRCode throws; only the QR image is then left empty.
			shareUrl=urlPart1+PrefUtil.getString(QrCodeInvitationActivity.this, "userId");
			// EncodingHandler encodes the full link at half the screen width, which gives a square
			// bitmap.
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(shareUrl, width_length/2);
			iv_qr_image.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	private void getNumber () {
		Map<String, Object> params = new HashMap<String, Object>();
		// type 1 selects which extension data the getMyExtension action returns.
		params.put("type", 1);
		NetAccess.postForJSONResult("getMyExtension.action",
				params, new Callback<JSONObject>(mainHandler) {
					
					@Override
					public void onSuccess(JSONObject result) {
						if(result.has("countReg")) {
							try {
								// A count of "0" leaves the layout's default texts alone; for "5"
								// the three views read as one sentence with 5 between the two
								// parts.
								if(!result.get("countReg").toString().equals("0")) {
									countReg = result.get("countReg").toString();
									invite_tt.setText("您已成功邀请");
									invite_number.setText(countReg);
									invite_tt2.setText("位好友，点击查看>");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
					
					@Override
					public void onFail(JSONObject result, Throwable t, String msg) {
					}
				},true);
	}
	
	@Event(value = R.id.button2, type = View.OnClickListener.class)
	private void onInviteRecordClick(View v) {
		Intent intent = new Intent(QrCodeInvitationActivity.this, InvitationRecordActivity.class);
		// The record screen receives the count as a string, which is "0" whenever the server
		// reported none or the request failed.
		intent.putExtra("countReg", countReg);
		startActivity(intent);
	}
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every case shares this image, text and title; only the SHARE_MEDIA platform differs
			// between branches.
			UMImage image = new UMImage(QrCodeInvitationActivity.this, R.drawable.launch_icon_phone);//资源文件
			String ShareContent="新用户注册，免费体验视频问医，就医不再麻烦，快去下载app体验吧！";
			String Title="铭医在线 ，视频问医生";
			switch (v.getId()) {
		        case  R.id.share_wx://微信好友
		        	new ShareAction(QrCodeInvitationActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
		            .setCallback(umShareListener)
		            .withText(ShareContent)  
					 .withTitle(Title)  
					 .withTargetUrl(shareUrl) 
		            .withMedia(image)
		            .share();
		        	break;
		        case  R.id.share_wx_zone://微信朋友圈
		            new ShareAction(QrCodeInvitationActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
		            .setCallback(umShareListener)
		            .withText(ShareContent)  
					 .withTitle(Title)  
					 .withTargetUrl(shareUrl) 
		            .withMedia(image)
		            .share();
		             break;
		        case  R.id.share_weibo://新浪微博
		            new ShareAction(QrCodeInvitationActivity.this).setPlatform(SHARE_MEDIA.SINA)
		            .setCallback(umShareListener)
		            .withText(ShareContent)  
					 .withTitle(Title)  
					 .withTargetUrl(shareUrl) 
		            .withMedia(image)
		            .share();
		             break;
		        case  R.id.share_qq://QQ分享
		        	new ShareAction(QrCodeInvitationActivity.this).setPlatform(SHARE_MEDIA.QQ)
		            .setCallback(umShareListener)
		            .withText(ShareContent)  
					 .withTitle(Title)  
					 .withTargetUrl(shareUrl) 
		            .withMedia(image)
		            .share();
		             break;
		        case  R.id.share_zone://qq空间分享
		        	new ShareAction(QrCodeInvitationActivity.this).setPlatform(SHARE_MEDIA.QZONE)
		            .setCallback(umShareListener)
		            .withText(ShareContent)  
					 .withTitle(Title)  
					 .withTargetUrl(shareUrl) 
		            .withMedia(image)
		            .share();
		             break;
		        // Clicks from any other view id do nothing.
		        default:
		             break;
		    }
			
		}
	};
	
	
	
	/**
	 * Used by every share action; each toast joins the platform constant's string form with a
	 * success, failure or cancel message.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		
	    @Override
	    public void onResult(SHARE_MEDIA platform) {
	        Toast.makeText(QrCodeInvitationActivity.this,platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onError(SHARE_MEDIA platform, Throwable t) {
	        Toast.makeText(QrCodeInvitationActivity.this,platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onCancel(SHARE_MEDIA platform) {
	    	 Toast.makeText(QrCodeInvitationActivity.this,platform + " 分享取消了", Toast.LENGTH_SHORT).show();
	    }
	};
	
	
	
}
