/*
 * Shows the signed-in user's profile (name, age, sex, avatar, health ID and point balance) and
 * sends taps on its rows to other screens. Both initControl and onStart read mobile, password and
 * userId from preferences and, when mobile and password are non-empty, load that user from the
 * local UserDao and call init to fill the views. init then asks the server for the point balance.
 * Tapping family archives calls refresh, which replaces the local family table with the server's
 * list and opens one of two screens by member count. Results with request code 1001 reload the
 * user, and a cropped photo returned with PHOTO_ZOOM_REQUEST_CODE is saved to a private file and
 * uploaded as the new avatar.
 */
package com.calbetor.client.phone.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.devicelayer.DeviceLayerCallback;
import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.AccountDetailsActivity;
import com.calbetor.client.phone.activity.AddMemberActivity;
import com.calbetor.client.phone.activity.DiscountVouchersActivity;
import com.calbetor.client.phone.activity.DoctorCollectionActivity;
import com.calbetor.client.phone.activity.FamilyArchivesActivity;
import com.calbetor.client.phone.activity.FamilyMembersActivity;
import com.calbetor.client.phone.activity.MyAccoutActivity;
import com.calbetor.client.phone.activity.QrCodeInvitationActivity;
import com.calbetor.client.phone.activity.ReceiptAddressActivity;
import com.calbetor.client.phone.activity.SettingActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 个人
 */
public class PersonalFragment extends BaseFragment {
    /**
     * Row loaded from UserDao for the stored userId. init reads every shown field from it, so it
     * must be assigned before init runs.
     */
    private User user;
    @ViewInject(R.id.head)
    private CircularImage head;
    /**
     * Set only from the "head" value of a successful avatar upload, and also written to
     * preferences under "head".
     */
    private String headUrl;
    /**
     * age, sex and fragment_health_id are shown when the user has an identity card number. ageO
     * and sexO take their place when it is empty, and init switches between the two sets.
     */
    @ViewInject(R.id.fragment_age)
    private TextView age;
    @ViewInject(R.id.name)
    private TextView name;
    @ViewInject(R.id.fragment_sex)
    private ImageView sex;
    @ViewInject(R.id.fragment_sex_other)
    private ImageView sexO;
    @ViewInject(R.id.fragment_age_other)
    private TextView ageO;
    @ViewInject(R.id.fragment_health_id)
    private TextView fragment_health_id;
    @ViewInject(R.id.integral_tt)
    private TextView integral_tt;
    /**
     * Request code for the crop activity, matched in onActivityResult to hand the result to
     * modifyPortrait(Intent).
     */
    private static final int PHOTO_ZOOM_REQUEST_CODE = 200;

    /**
     * Static, so every instance of this fragment shares one Handler bound to the main looper. It
     * is passed to each network Callback built here.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int getLayoutId() {
        return R.layout.fragment_personal;
    }

    @Override
    public void initControl() {
        // The stored mobile and password act as the signed-in check. When either is empty, nothing
        // is loaded and the views keep their layout state.
        String tel = PrefUtil.getString(getActivity(), "mobile");
        String pwd = PrefUtil.getString(getActivity(), "password");

        if (!tel.isEmpty() && !pwd.isEmpty()) {
            UserDao userDao=new UserDao(getActivity());
            user=userDao.findByKey("userId",PrefUtil.getString(getActivity(), "userId"));
            init();
        }
    }

    /**
     * Posts with no parameters and writes the response's "replaceAccount" field into integral_tt.
     * optString gives an empty string when the field is missing. A failure is ignored, so the
     * earlier text stays.
     */
    private void loadIntegral() {
        NetAccess.postForJSONResult("queryUserAccountByUserId.action", new HashMap<String, String>(), new Callback<JSONObject>(mainHandler) {

            @Override
            public void onSuccess(JSONObject result) {
                integral_tt.setText(result.optString("replaceAccount"));
            }

            @Override
            public void onFail(JSONObject result, Throwable ex, String msg) {
            }
        }, true);
    }

    @Event(value = R.id.setting, type = View.OnClickListener.class)
    private void onSettingClick(View view) {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
    }

    /**
     * 【家人档案】
     */
    @Event(value = R.id.family_archives, type = View.OnClickListener.class)
    private void onFamilyArchivesClick(View view) {
            refresh();
    }

    /**
     * 【邀请好友】
     */
    @Event(value = R.id.invite_qr, type = View.OnClickListener.class)
    private void onInviteQrClick(View view) {
        Intent intent = new Intent(getActivity(), QrCodeInvitationActivity.class);
        startActivity(intent);
    }

    /**
     * 【我的医生】
     */
    @Event(value = R.id.myDoctor, type = View.OnClickListener.class)
    private void onMyDoctorClick(View view) {
        Intent intent = new Intent(getActivity(), DoctorCollectionActivity.class);
        startActivity(intent);
    }
    /**
     * 【我的账户】
     */
    @Event(value = R.id.myAccount, type = View.OnClickListener.class)
    private void onMyAccountClick(View view) {
        Intent intent = new Intent(getActivity(), MyAccoutActivity.class);
        startActivity(intent);
    }
    /**
     * 【我的优惠券】
     */
    @Event(value = R.id.myCoupon, type = View.OnClickListener.class)
    private void onMyCouponClick(View view) {
        Intent intent=new Intent(getActivity(), DiscountVouchersActivity.class);
        intent.putExtra("disGone","disGone");
        startActivity(intent);
    }

    /**
     * 【账户明细】
     */
    @Event(value = R.id.accountList ,type = View.OnClickListener.class)
    private void onAccountListClick(View view){
        Intent intent = new Intent(getActivity(), AccountDetailsActivity.class);
        startActivity(intent);
    }
    /**
     * 【收货地址】
     */
    @Event(value = R.id.address,type = View.OnClickListener.class)
    private void onAddressClick(View view){
        Intent intent=new Intent(getActivity(), ReceiptAddressActivity.class);
        startActivity(intent);
    }

    /**
     * Chooses which age/sex views to show. Example: identity card "X" shows age, sex and
     * "(健康ID:X)" and hides the O views. An empty card hides those and shows ageO and sexO instead.
     */
    private void init() {
        if(!TextUtils.isEmpty(user.getIdentityCard())){
            ageO.setVisibility(View.GONE);
            sexO.setVisibility(View.GONE);
            fragment_health_id.setVisibility(View.VISIBLE);
            age.setVisibility(View.VISIBLE);
            sex.setVisibility(View.VISIBLE);
           // Sex "1" shows the boy drawable and "2" the girl drawable. Any other value leaves the
           // image unchanged. getSex must not be null, since equals is called on it.
           if(user.getSex().equals("1")){
            sex.setImageDrawable(getResources().getDrawable(R.drawable.boy));
        }else if(user.getSex().equals("2")){
            sex.setImageDrawable(getResources().getDrawable(R.drawable.girl));
        }

            // An empty age is shown as "0岁". Otherwise the stored string is shown as it is.
            age.setText(TextUtils.isEmpty(user.getAge()) ? "0岁" : user.getAge());
            fragment_health_id.setText("(健康ID:" + user.getIdentityCard() + ")");
        }else{
            age.setVisibility(View.GONE);
            sex.setVisibility(View.GONE);
            fragment_health_id.setVisibility(View.GONE);
            ageO.setVisibility(View.VISIBLE);
            sexO.setVisibility(View.VISIBLE);
            if(user.getSex().equals("1")){
                sexO.setImageDrawable(getResources().getDrawable(R.drawable.boy));
            }else if(user.getSex().equals("2")){
                sexO.setImageDrawable(getResources().getDrawable(R.drawable.girl));
            }
            ageO.setText(TextUtils.isEmpty(user.getAge()) ? "0岁" : user.getAge());
        }

        // Falls back to the mobile number when the user has no real name.
        name.setText(TextUtils.isEmpty(user.getRealName()) ? user.getMobile() : user.getRealName());

        // The avatar loads asynchronously, with default_head used until it arrives or when it
        // fails.
        BitmapHelper.setAsyncBitmap(head, user.getHead(), R.drawable.default_head);
        // 设置头像监听
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the member editor for the signed-in userId with change=personal.
                // onActivityResult has no case for 10000, so the reload on return comes from
                // onStart.
                Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                intent.putExtra("userId", PrefUtil.getString(getActivity(), "userId"));
                intent.putExtra("change", "personal");
                startActivityForResult(intent, 10000);
            }
        });

        // Runs on every init, so the point balance is fetched again each time the profile is
        // refilled.
        loadIntegral();
    }

    /**
     * 获取家人列表
     */
    protected void refresh() {
        // Sent empty. The request names no user in its parameters.
        Map<String, String> params = new HashMap<String, String>();

        NetAccess.postForJSONResult("findUserFamilyList.action", params, new Callback<JSONObject>(mainHandler) {

            @Override
            public void onSuccess(JSONObject result) {
                // Checks the serialized response text for "List" before reading the array under
                // that key.
                if (result != null && result.toString().contains("List")) {
                    final JSONArray familyArray = result.optJSONArray("List");
                    //删除原来成员
                    final UserDao userDao=new UserDao(getActivity());
                        // The whole table is dropped before saving, so members missing from the
                        // new response do not remain locally.
                        userDao.dropTable();
                    //存入新数据！
                    for (int i = 0; i < familyArray.length(); i++) {
                        // Each element is parsed and saved on its own. One that throws is skipped,
                        // and the rest are still saved.
                        try {
                            userDao.saveOrUpdate(new User(familyArray.optJSONObject(i)));
                        } catch (Exception e) {
                        }
                    }

                    List<User> list=userDao.findAll();
                    // An empty list leaves no table (findAll gives null) and no member to open.
                    if(list==null){
                        return;
                    }
                    //判断家人个数，若只有用户本人，则跳转档案页面！  有家人，则跳转家人列表
                    if(list.size() ==1){//本人
                        Intent intent = new Intent(getActivity(), FamilyArchivesActivity.class);
                        startActivityForResult(intent, 1001);
                    }else if( list.size() > 1){//家人成员
                        Intent intent = new Intent(getActivity(), FamilyMembersActivity.class);
                        startActivityForResult(intent, 1001);
                    }
                }
            }

            // A failure is ignored. The tap then opens nothing and shows no message.
            @Override
            public void onFail(JSONObject result, Throwable ex, String msg) {
            }
        }, true);
    }

    /**
     * 选择头像来源的对话框
     */
    private void modifyPortrait(final FragmentManager fm) {
        // Two-item chooser, camera or local gallery. Either path ends in startPhotoZoom with a
        // file Uri.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence[] items = new CharSequence[2];
        items[0] = getString(R.string.camera);
        items[1] = getString(R.string.local_picture);
        builder.setSingleChoiceItems(items, 3, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The camera callback gives the saved image's path, which goes to
                        // cropping.
                        DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {

                            @Override
                            public void onSuccess(String result) {
                                final File f = new File(result);
                                startPhotoZoom(Uri.fromFile(f));
                            }
                        });
                        break;
                    case 1:
                        // Asks for one picture. Only the first returned path is used, and an empty
                        // array does nothing.
                        DeviceLayer.getInstance().picture(1, new DeviceLayerCallback<String[]>() {

                            @Override
                            public void onSuccess(String[] result) {
                                if (result.length > 0) {
                                    final File f = new File(result[0]);
                                    startPhotoZoom(Uri.fromFile(f));
                                }
                            }
                        });
                        break;
                }
                // Dismissed right after the device request starts, without waiting for its
                // callback.
                dialog.dismiss();
            }
        }).show();
    }

    private void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square 1:1 crop scaled to 100x100. With return-data true, the
        // bitmap comes back in the result extras under "data", which modifyPortrait(Intent) reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 发送裁剪信号
        intent.putExtra("crop", "true");
        // X方向上的比例
        intent.putExtra("aspectX", 1);
        // Y方向上的比例
        intent.putExtra("aspectY", 1);
        // 裁剪区的宽
        intent.putExtra("outputX", 100);
        // 裁剪区的高
        intent.putExtra("outputY", 100);
        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_ZOOM_REQUEST_CODE);
    }

    /**
     * Takes the cropped bitmap from the crop result, writes it as JPEG at quality 80 to the
     * app-private file camera.jpg, and uploads that file with the userId. Without extras or a
     * "data" bitmap, nothing happens.
     */
    private void modifyPortrait(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if (photo != null) {
                try {
                    // MODE_PRIVATE replaces any camera.jpg left by an earlier upload.
                    FileOutputStream fos = getActivity().openFileOutput("camera.jpg", Context.MODE_PRIVATE);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    // The stream is flushed and closed before the upload, so the file read by path
                    // holds the whole image.
                    bos.flush();
                    bos.close();
                    Map<String, String> params = new HashMap<String, String>();
                    String userId = PrefUtil.getString(getActivity(), "userId");
                    params.put("userId", userId);

                    // The file is passed by its absolute path, taken from getFileStreamPath for
                    // the same name it was written under.
                    NetAccess.uploadImage("uptUserInfo.action", getActivity().getFileStreamPath("camera.jpg").getAbsolutePath(), params,
                            new Callback<Object>(mainHandler) {
                                @Override
                                public void onSuccess(Object result) {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    // The success result is cast to a Map, from which the new
                                    // avatar URL under "head" is taken.
                                    map.putAll((Map<String, Object>) result);
                                    headUrl = (String) map.get("head");
                                    // The URL is kept in preferences as well as shown, so other
                                    // screens can read it under "head".
                                    PrefUtil.putString(getActivity(), "head", headUrl);
                                    BitmapHelper.setAsyncBitmap(head, headUrl, R.drawable.default_head);
                                }

                                @Override
                                public void onFail(Object result, Throwable ex, String msg) {
                                    // On failure only a toast is shown. The avatar and stored
                                    // "head" keep their old values.
                                    Toast.makeText(getActivity(), "图片上传失败!", Toast.LENGTH_SHORT).show();
                                }
                            });
                } catch (FileNotFoundException e) {
                    // If writing the file fails, the exception is printed and no upload is made.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs each time the fragment starts, so edits made in other screens, such as the avatar tap's
     * member editor, appear on return.
     */
    @Override
    public void onStart() {
        super.onStart();

        String tel = PrefUtil.getString(getActivity(), "mobile");
        String pwd = PrefUtil.getString(getActivity(), "password");

        if (!tel.isEmpty() && !pwd.isEmpty()) {
            UserDao userDao=new UserDao(getActivity());
            user=userDao.findByKey("userId",PrefUtil.getString(getActivity(), "userId"));
            init();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Cancelled crops or family screens change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PHOTO_ZOOM_REQUEST_CODE:
                    modifyPortrait(data);
                    break;

                case 1001: {

                    // Returning from a family screen reads the user again, since that screen may
                    // have changed the stored row.
                    UserDao userDao=new UserDao(getActivity());
                    user=userDao.findByKey("userId",PrefUtil.getString(getActivity(), "userId"));
                    init();

                }
                break;
                default:
                    break;
            }
        }
    }
}
