/*
 * Shows the signed-in user's profile screen, with name and portrait read from stored preferences
 * and rows that open the allergy, past-history and family-history screens, records, favourites,
 * account and settings. While the queue service binder reports it is not idle, the consult and
 * favourite buttons are disabled, settings and account are hidden, and a waiting view is shown
 * that closes this screen. Each of the three history rows sets flag to 0, 1 or 2 and calls
 * refresh, which posts flag and userId to the server and, from the reply, opens either an add
 * screen or a list screen. Tapping the portrait offers camera or gallery, and the chosen image
 * goes to the system crop action. The cropped bitmap is saved to a private file and uploaded, and
 * the new URL is stored under "head" and shown. Any exit through finish reports RESULT_OK to the
 * caller.
 */
package com.calbetor.client.phone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.devicelayer.DeviceLayerCallback;
import com.zenmebex.common.devicelayer.SystemQueueBinder;
import com.zenmebex.common.devicelayer.SystemQueueService;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class PersonCenterActivity extends BaseActivity {
	/**
	 * Request code for the basic-information screen; onActivityResult acts only on the crop code,
	 * so results for this code fall to its default branch.
	 */
	private static final int PERSON_BASIC_REQUESTCODE = 1008;

	@ViewInject(R.id.person_center_account)
	private LinearLayout	account;
	@ViewInject(R.id.person_center_setting)
	private LinearLayout	setting;
	@ViewInject(R.id.call_in_waiting)
	private View			waiting;
	@ViewInject(R.id.name)
	private TextView		name;
	@ViewInject(R.id.head)
	private CircularImage	head;
	@ViewInject(R.id.consult)
	private ImageButton consultButton;
	@ViewInject(R.id.favorite)
	private ImageButton	favoriteButton;
	
	/**
	 * Fetched again in every onStart; its isIdle value decides which controls are usable or
	 * visible.
	 */
	private SystemQueueBinder	binder;
	/**
	 * Starts as RESULT_CANCELED and is set to RESULT_OK in finish just before setResult.
	 */
	private int		result = Activity.RESULT_CANCELED;
	/**
	 * Read once in initControl and sent with every refresh request.
	 */
	private String  userId;
	private Handler	mainHandler;
	/**
	 * Chooses the history kind: 0 allergy drugs, 1 past history, 2 family history. The click
	 * handlers set it just before refresh, and the reply callback reads the field when the reply
	 * arrives, so a second row click before the reply changes which branch runs.
	 */
	private int		flag;
	/**
	 * URL of the current portrait, replaced by the "head" value of a successful upload.
	 */
	private String	headUrl;
	
	private static final int PHOTO_ZOOM_REQUEST_CODE	= 200;
	@Override
	public int getLayoutId() {
		return R.layout.activity_person_center;
	}
	@Override
	public void initControl() {
		// Created here on the UI thread, so it is bound to the main looper; every network Callback
		// in this class receives it.
		mainHandler = new Handler();
		toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		toolbar.setNavigationIcon(R.drawable.come_back_white);
		//获取登录用户的id, name
		userId = PrefUtil.getString(this, "userId");
		String realName = PrefUtil.getString(this, "realName");
		// An empty or null realName falls back to the stored mobile; for example, realName ""
		// shows the mobile number instead.
		name.setText(TextUtils.isEmpty(realName)? PrefUtil.getString(this, "mobile"):realName);
		//显示用户头像
		headUrl = PrefUtil.getString(this, "head");
		// default_head is the placeholder while the stored URL loads or if it cannot be shown.
		BitmapHelper.setAsyncBitmap(head, headUrl, R.drawable.default_head);

		head.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				modifyPortrait(fm);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//如果service不是空闲的,显示"等待接受会诊按钮"
		binder = SystemQueueService.getInstance(this, null);
		// Busy queue: show the waiting view, disable consult and favourite, and hide settings and
		// account. Idle queue: the reverse.
		waiting.setVisibility(binder.isIdle()? View.GONE: View.VISIBLE);
		consultButton.setEnabled(binder.isIdle());
		favoriteButton.setEnabled(binder.isIdle());
		setting.setVisibility(binder.isIdle()? View.VISIBLE: View.GONE);
		account.setVisibility(binder.isIdle()? View.VISIBLE: View.GONE);
	}
	
	/**
	 * 过敏药物
	 */
	@Event(value=R.id.allergy_drug_linear, type = View.OnClickListener.class)
	private void onAllergyClick(View view){
		// The allergy row sets flag 0; refresh then chooses between AddDrugActivity and
		// AllergicDrugActivity.
		flag = 0;
		refresh();
	}
	/**
	 * 既往病史
	 */
	@Event(value=R.id.disease_history_linear, type = View.OnClickListener.class)
	private void onHistoryClick(View view){
		flag = 1;
		refresh();
	}
	/**
	 * 家庭病史
	 */
	@Event(value=R.id.family_history_linear, type = View.OnClickListener.class)
	private void onFamilyClick(View view){
		flag = 2;
		refresh();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reads the name again on every resume, so an edit made in the basic-information screen
		// appears on return.
		String realName = PrefUtil.getString(this, "realName");
		name.setText(TextUtils.isEmpty(realName)? PrefUtil.getString(this, "mobile"):realName);
	}
	/**
	 * 查询过敏药物，既往病史和家庭病史
	 */
	protected void refresh() {
		// With no network only a toast is shown, and no request or dialog is started.
		if(!ServerLayer.isNetworkAvailable(this)){
			Toast.makeText(PersonCenterActivity.this,getString(R.string.network_no), Toast.LENGTH_SHORT).show();   	
		}else{
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("flag", flag);
			params.put("userId", userId);
			// Both onSuccess and onFail dismiss this dialog before acting.
			final ProgressDialog progressDialog = ProgressDialog.show(this,null, getString(R.string.loading));
			NetAccess.postForJSONResult("findUserInfoById.action", params, new Callback<JSONObject>(mainHandler){
				@Override
				public void onSuccess(JSONObject result) {
					progressDialog.dismiss();
					// The branches below run only when the reply has a "List" array; otherwise the
					// else branch opens the add screen.
					if(result != null && result.optJSONArray("List") != null){
						JSONArray recipeArray = result.optJSONArray("List");
						//查询过敏药物
						if(flag == 0){
							for (int i = 0; i < recipeArray.length(); i++) {
								JSONArray allergyArray = null;
								try {
									allergyArray = recipeArray.getJSONObject(i).getJSONArray("drugAllergy");
									if(allergyArray.length() == 0){
										Intent intent = new Intent(PersonCenterActivity.this, AddDrugActivity.class);
										intent.putExtra("", "");
										startActivityForResult(intent, 1001);
										return;
									}
									for (int j = 0; j < allergyArray.length(); j++) {
										allergyArray.getString(j);
									}
								} catch (Exception e) {
									Intent intent = new Intent(PersonCenterActivity.this, AddDrugActivity.class);
									intent.putExtra("", "");
									startActivityForResult(intent, 1001);
									return;
								}
							}
							Intent intent = new Intent(PersonCenterActivity.this, AllergicDrugActivity.class);
							startActivityForResult(intent,1001);
							
						//既往病史	
						}else if(flag == 1){
							for (int i = 0; i < recipeArray.length(); i++) {
								JSONArray diseaseArray = null;
								try {
									diseaseArray = recipeArray.getJSONObject(i).getJSONArray("pastHistory");
									if(diseaseArray.length()== 0){
										Intent intent = new Intent(PersonCenterActivity.this, AddMedicalHistoryActivity.class);
										intent.putExtra("", "");
										startActivityForResult(intent, 1001);
										return;
									}
									for (int j = 0; j < diseaseArray.length(); j++) {
										diseaseArray.getString(j);
									}
								} catch (Exception e) {
									Intent intent = new Intent(PersonCenterActivity.this, AddMedicalHistoryActivity.class);
									intent.putExtra("", "");
									startActivityForResult(intent, 1001);
									return;
								}
							}
							Intent intent = new Intent(PersonCenterActivity.this, PastMedicalHistoryActivity.class);
							startActivityForResult(intent,1001);
							
						//家庭病史	
						}else if(flag == 2){
							for (int i = 0; i < recipeArray.length(); i++) {
								JSONArray familyArray = null;
								try {
									familyArray = recipeArray.getJSONObject(i).getJSONArray("familyHistory");
									if(familyArray.length() == 0){
										Intent intent = new Intent(PersonCenterActivity.this, AddFamilyActivity.class);
										intent.putExtra("", "");
										startActivityForResult(intent, 1001);
										return;
									}
									for (int j = 0; j < familyArray.length(); j++) {
										familyArray.getString(j);
									}
								} catch (Exception e) {
									Intent intent = new Intent(PersonCenterActivity.this, AddFamilyActivity.class);
									intent.putExtra("", "");
									startActivityForResult(intent, 1001);
									return;
								}
							}
							Intent intent = new Intent(PersonCenterActivity.this, FamilyHistoryActivity.class);
							startActivityForResult(intent,1001);
							
						} 
						
					}else{
						// With no reply body or no "List" in it, the add screen opens with
						// "redirect" naming the matching list screen. It is started without a
						// request code.
						if(flag == 0){
							Intent intent = new Intent(PersonCenterActivity.this, AddDrugActivity.class);
							intent.putExtra("redirect", AllergicDrugActivity.class.getName());
							startActivity(intent);
						}else if(flag == 1){
							Intent intent = new Intent(PersonCenterActivity.this, AddMedicalHistoryActivity.class);
							intent.putExtra("redirect", PastMedicalHistoryActivity.class.getName());
							startActivity(intent);
						}else if(flag == 2){
							Intent intent = new Intent(PersonCenterActivity.this, AddFamilyActivity.class);
							intent.putExtra("redirect", FamilyHistoryActivity.class.getName());
							startActivity(intent);
						}
					}
				}
				@Override
				public void onFail(JSONObject result, Throwable ex, String message) {
					// Any request failure only shows the network-failed toast; no screen opens.
					progressDialog.dismiss();
					Toast.makeText(PersonCenterActivity.this,getString(R.string.network_failed), Toast.LENGTH_SHORT).show();   					
				}
			}, true);
		}
	}
	
	/**
	 * 会诊
	 */
	@Event(value=R.id.consult, type = View.OnClickListener.class)
	private void onConsultClick(View view){
		Intent intent = new Intent(PersonCenterActivity.this, SearchRecordActivity.class);
		startActivity(intent);
	}
	/**
	 * 修改个人信息
	 */
	@Event(value=R.id.basic_information_linear, type = View.OnClickListener.class)
	private void onBasicInformationClick(View view){
		Intent intent = new Intent(PersonCenterActivity.this, PersonBasicInformationActivity.class);
		startActivityForResult(intent, PERSON_BASIC_REQUESTCODE);
	}
	
	/**
	 * 病例
	 */
	@Event(value=R.id.medical_records_linear, type = View.OnClickListener.class)
	private void onMedicalRecordsClick(View view){
		Intent intent = new Intent(PersonCenterActivity.this, MyMedicalRecordActivity.class);
		startActivityForResult(intent, 10001);
	}
	@Event(value=R.id.favorite, type = View.OnClickListener.class)
	private void collection(View view){
		Intent intent = new Intent(PersonCenterActivity.this, DoctorCollectionActivity.class);
		startActivityForResult(intent, 10001);
	}
	
	/**
	 * 我的账户
	 */
	@Event(value=R.id.my_account, type = View.OnClickListener.class)
	private void onAccount(View view){
		Intent intent = new Intent(PersonCenterActivity.this, MyAccoutActivity.class);
		startActivityForResult(intent, 10001);
	}
	/**
	 * 上传头像
	 */
	private void modifyPortrait(FragmentManager fm) {
		// Item 0 is the camera and item 1 the local picture; both lead to startPhotoZoom with a
		// file URI.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] items = {getString(R.string.camera),getString(R.string.local_picture)};
		builder.setSingleChoiceItems(items, 3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// The camera callback gets one image path and passes it straight
								// to the crop step.
								DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>(){
									@Override
									public void onSuccess(String imagePath) {
										startPhotoZoom(Uri.fromFile(new File(imagePath)));
									}
								});
								break;
							case 1:
								// Only the first returned path is cropped, and an empty array does
								// nothing.
								DeviceLayer.getInstance().picture(1,new DeviceLayerCallback<String[]>(){
									@Override
									public void onSuccess(String[] imagePaths) {
										if(imagePaths.length > 0)
											startPhotoZoom(Uri.fromFile(new File(imagePaths[0])));
									}
								});
								break;
							default:
								break;
						}
						// The dialog closes after any choice, including an index other than 0 or
						// 1.
						dialog.dismiss();
					}
				}).show();
	}
	
	/**
	 * 等待接收会诊,返回会诊页面
	 */
	@Event(value=R.id.call_in_waiting, type = View.OnClickListener.class)
	private void onWaitingClick(View view){
		// Goes back through finish, so the caller receives RESULT_OK.
		finish();
	}
	/**
	 * 设置
	 */
	@Event(value=R.id.person_center_setting, type = View.OnClickListener.class)
	private void onSettingClick(View view){
		Intent	intent	= new Intent(this, SettingActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 裁剪头像
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		// The result is a 1:1 crop of 100 by 100 pixels.
		intent.putExtra("outputFormat", "JPEG");
		// return-data true makes the crop hand back the bitmap in the result extras under "data",
		// which modifyPortrait(Intent) reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_ZOOM_REQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled crop or child screen does nothing.
		if (resultCode == Activity.RESULT_CANCELED ) {
			return;
		}
		switch (requestCode) {
			case PHOTO_ZOOM_REQUEST_CODE:
				// A crop result without extras carries no bitmap, so nothing is saved or uploaded.
				if (data.getExtras() == null) {
					return;
				}
				// 裁剪后的bitmap在extras的"data"中
				modifyPortrait(data);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 修改上传头像
	 */
	private void modifyPortrait(Intent data) {
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			Bitmap bitmap = bundle.getParcelable("data");
			if (bitmap!=null) {
				try {
					// MODE_PRIVATE replaces any earlier camera.jpg, so each upload sends only the
					// newest crop.
					FileOutputStream fos = openFileOutput( "camera.jpg",Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					// The bitmap is written as JPEG at quality 80, and the stream is flushed and
					// closed before the upload reads the same file through getFileStreamPath.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					// 进行修改图片的网络请求,上传头像
					Map<String, String> params =new HashMap<String,String>();
					// The upload takes userId from preferences again rather than from the field.
					String userId = PrefUtil.getString(this, "userId");
					params.put("userId", userId);
					NetAccess.uploadImage("uptUserInfo.action", getFileStreamPath("camera.jpg").getAbsolutePath(),params,new Callback<Object>(mainHandler){
						@Override
						public void onSuccess(Object object) {
							Map<String, Object> msg = new HashMap<String, Object>();
							// The reply is treated as a map; its "head" entry becomes the new
							// portrait URL, and storing it under "head" lets initControl show it
							// on the next start.
							msg.putAll((Map<String, Object>) object);
							headUrl = (String) msg.get("head");
							PrefUtil.putString(PersonCenterActivity.this, "head", headUrl);
							BitmapHelper.setAsyncBitmap(head, headUrl, R.drawable.default_head);
						}
						@Override
						public void onFail(Object result, Throwable ex,String errorMessage) {
							Toast.makeText(PersonCenterActivity.this, "图片上传失败!", Toast.LENGTH_SHORT).show();
						}
					});
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void finish() {
		// Every exit through finish, including the waiting-view click, reports RESULT_OK.
		result = Activity.RESULT_OK;
		setResult(result);
		super.finish();
	}
}
