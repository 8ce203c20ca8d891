/*
 * Edits the user's profile: real name, birthday, sex and head picture. initControl fills the
 * fields from intent extras and sends head and birthday clicks to one listener. The birthday opens
 * a date picker bounded to the last 120 years, and the head offers camera or gallery, then the
 * system crop action. onActivityResult writes the cropped bitmap to the private file camera.jpg
 * and records its path in fileImage. The save button checks that name, birthday and sex are set;
 * saveInformation then uploads the picture if fileImage is set, and separately posts the text
 * fields. Each successful request rewrites the local User record and preferences, and the text
 * post's success closes the screen with RESULT_OK.
 */
package com.calbetor.client.phone.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.devicelayer.DeviceLayerCallback;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.zenmebex.common.utils.SysUtils;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class BasicInformationActivity extends BaseActivity {
	@ViewInject(R.id.information_name) private EditText information_name;
	@ViewInject(R.id.information_age) private TextView information_age;
    @ViewInject(R.id.information_age_ll) private LinearLayout information_age_ll;
    @ViewInject(R.id.RadioButton_man) private RadioButton RadioButton_man;
    @ViewInject(R.id.RadioButton_woman) private RadioButton RadioButton_woman;
    @ViewInject(R.id.information_name_ll) private LinearLayout information_name_ll;
    @ViewInject(R.id.information_head) private CircularImage information_head;
    /**
     * Stays empty until a cropped picture has been written. saveInformation treats a non-empty
     * value as the signal to upload the head image.
     */
    private String fileImage="";
    /**
     * onActivityResult reacts to this request code only; any other result is passed to super and
     * otherwise ignored.
     */
    private static final int PHOTO_ZOOM_REQUEST_CODE = 200;
    /**
     * Filled from the "head" entry of the upload response and also cached in preferences under
     * "head".
     */
    private String headUrl;
    private Handler mainHandler;
    private String redirect;
    private Bundle redirectBundle;

	@Override
	public int getLayoutId() {
		return R.layout.activity_basic_information;
	}

	@Override
	public void initControl() {
        redirect = getIntent().getStringExtra("redirect");
        redirectBundle = getIntent().getParcelableExtra("redirect_bundle");

        information_name_ll.setOnClickListener(mOnClickListener);
        information_age_ll.setOnClickListener(mOnClickListener);
        information_head.setOnClickListener(mOnClickListener);

        // A "sex" extra of "2" checks woman and "1" checks man. Any other value leaves both
        // unchecked, which blocks saving until the user picks one. The head picture loads
        // asynchronously, with default_head shown in the meantime.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            if(bundle.getSerializable("sex")!=null){
                String sex=bundle.getSerializable("sex").toString();
                if(sex.equals("2")){
                    RadioButton_woman.setChecked(true);
                }else if(sex.equals("1")){
                    RadioButton_man.setChecked(true);
                }
            }
            if(bundle.getSerializable("birthDay")!=null)
                information_age.setText(bundle.getSerializable("birthDay").toString());
            if(bundle.getSerializable("realName")!=null)
                information_name.setText(bundle.getSerializable("realName").toString());
            if(bundle.getSerializable("headUrl")!=null)
                BitmapHelper.setAsyncBitmap(information_head, bundle.getSerializable("headUrl").toString(), R.drawable.default_head);
        }
        // Handed to both network callbacks in saveInformation.
        mainHandler = new Handler();
        Time time = new Time("GMT+8");
        time.setToNow();
        int year = time.year;
        int month = time.month + 1;
        int day = time.monthDay;
    }
		
    @Event(type = View.OnClickListener.class, value = { R.id.information_empty })
    private void onSaveClick(View view) {
        if(!TextUtils.isEmpty(information_name.getText().toString()) && !TextUtils.isEmpty(information_age.getText().toString()) && (RadioButton_man.isChecked()||RadioButton_woman.isChecked())) {
            saveInformation();
        }else{
            Toast.makeText(this, "请完善资料", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * handleMessage casts msg.obj to String and puts it into information_name. The constructor
     * stores its text and paramName arguments, but handleMessage does not read them.
     */
    private class UpdateHandler extends Handler {
        private String paramName;
        private Field field;
        private TextView text;

        public UpdateHandler(TextView text, String paramName, String fieldName) {
            this.paramName = paramName;
            this.text = text;
            
        }

        @Override
        public void handleMessage(Message msg) {
            String content = (String) msg.obj;
            information_name.setText(content);
        }
    }

    /**
     * Shared by the head, birthday and name rows. The name row matches no case, so its click does
     * nothing here.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.information_head:
                    change_head();
                    break;
                case R.id.information_age_ll:
                    change_age();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reuses the current birthday text when it is longer than 9 characters, reading the year from
     * characters 0-3, the month from 5-6 and the day from 8-9. For example, "1990-05-17" gives
     * 1990, 5 and 17. Shorter text falls back to today. Text longer than 9 characters must have
     * digits at those positions, or parseInt throws.
     */
    protected void change_age() {
        String dayStr = information_age.getText().toString();

        final boolean validateDate = dayStr.length() > 9;
        final Calendar calendar = Calendar.getInstance(Locale.CHINA);
        final int year = validateDate ? Integer.parseInt(dayStr.substring(0, 4)) :  calendar.get(Calendar.YEAR);
        // month is kept 1-based like the parsed date string
        final int month = validateDate ? Integer.parseInt(dayStr.substring(5, 7)) : calendar.get(Calendar.MONTH) + 1;
        final int day = validateDate ? Integer.parseInt(dayStr.substring(8, 10)) : calendar.get(Calendar.DAY_OF_MONTH);

        // The same calendar first supplies the minimum date, 120 years before now, and is later
        // reused by the confirm button to hold the picked date.
        calendar.add(Calendar.YEAR,-120);
        // The month is passed as month - 1 because DatePickerDialog counts months from 0.
        // onDateSet is empty; the chosen date is only applied when the positive button is pressed.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {}
        }, year, month - 1, day);

        final DatePicker picker = datePickerDialog.getDatePicker();
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // picker.getMonth() is already 0-based, which matches Calendar.set, so no
                // adjustment is needed here. The time-of-day fields keep their values from when
                // the calendar was created.
                calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                information_age.setText(SysUtils.convertDateToString(calendar.getTime()));
            }
        });
        // Blocks future dates. The 120-year floor is fixed when the dialog is created.
        picker.setMaxDate(System.currentTimeMillis());
        picker.setMinDate(calendar.getTimeInMillis());
        datePickerDialog.show();

    }

    protected void change_name() {
    }

    protected void change_head() {
		FragmentManager fm = getSupportFragmentManager();
        modifyPortrait(fm);
    }

    private void modifyPortrait(FragmentManager fm) {
        new AlertDialog.Builder(this).setSingleChoiceItems(
                new CharSequence[] { getString(R.string.camera),
                        getString(R.string.local_picture), }, 3,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Choice 0 takes a photo and crops the returned path. Choice 1 asks the
                        // gallery for one picture and crops the first path if any came back. The
                        // dialog is dismissed right after the request starts, before any result
                        // arrives.
                        switch (which) {
                            case 0:
                                DeviceLayer.getInstance().camera(
                                        new DeviceLayerCallback<String>() {

                                            @Override
                                            public void onSuccess(
                                                    String path) {
                                                startPhotoZoom(Uri.fromFile(new File(path)));
                                            }
                                        });
                                break;
                            case 1:
                                DeviceLayer.getInstance().picture(1,
                                        new DeviceLayerCallback<String[]>() {

                                            @Override
                                            public void onSuccess(
                                                    String[] path) {
                                                if (path.length > 0) {
                                                    startPhotoZoom(Uri.fromFile(new File(path[0])));
                                                }
                                            }
                                        });
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Asks the crop activity to return the image inline ("return-data"), so the bitmap comes back
     * in the result's "data" extra, where modifyPortrait(Intent) reads it.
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

        // JPEG output matches the camera.jpg file name that modifyPortrait(Intent) writes.
        intent.putExtra("outputFormat", "JPEG");

        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_ZOOM_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked. Only the presence of extras decides whether the cropped
        // bitmap is processed.
        if(requestCode == PHOTO_ZOOM_REQUEST_CODE && data != null && data.getExtras() != null){
            modifyPortrait(data);
         }

    }

    /**
     * Compresses the bitmap as JPEG at quality 80 into the app-private camera.jpg, replacing any
     * earlier file, then decodes it back for display. The stream is flushed and closed before
     * decoding so the file is complete. If writing fails, the exception is printed and fileImage
     * keeps its earlier value.
     */
    private void modifyPortrait(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap image = extras.getParcelable("data");
            if (image != null) {

                try {
                    FileOutputStream fileOutputStream=openFileOutput("camera.jpg", MODE_PRIVATE);
                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                    image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.flush();
                    bos.close();
                    Bitmap bitmap=BitmapFactory.decodeFile(getFileStreamPath("camera.jpg").getAbsolutePath());
                    fileImage=getFileStreamPath("camera.jpg").getAbsolutePath();
                    information_head.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Consuming the back key means back never closes this screen; the only exit in this class is
     * finish() after a successful save.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
                return super.onKeyDown(keyCode, event);
            }

    }

    /**
     * Sends up to two requests to the same action: an image upload carrying only userId, sent when
     * fileImage is non-empty, and a post of the text fields. Both are started without waiting for
     * each other, so their callbacks can arrive in either order.
     */
    private void saveInformation() {
        Map<String, String> params = new HashMap<>();
        final String userId = PrefUtil.getString(this, "userId");

        if (!fileImage.isEmpty()) {
            params.put("userId", userId);
            // Uploads from the fixed camera.jpg path, which is the same file
            // modifyPortrait(Intent) recorded in fileImage.
            NetAccess.uploadImage("uptUserInfo.action",getFileStreamPath("camera.jpg").getAbsolutePath(),params,new Callback(mainHandler) {
                        @Override
                        public void onSuccess(Object result) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            // The upload result is treated as a map. Its "head" value goes to
                            // preferences, and the whole map is wrapped as a JSONObject so the
                            // User row for its userId can be deleted and then saved again.
                            map.putAll((Map<? extends String, ? extends Object>) result);
                            headUrl = map.get("head").toString();

                            PrefUtil.putString(BasicInformationActivity.this, "head", headUrl);

                            JSONObject jsonMap = new JSONObject(map);
                            UserDao userDao = new UserDao(BasicInformationActivity.this);
                            userDao.deleteByKey("userId", jsonMap.optString("userId"));
                            try {
                                userDao.saveOrUpdate(new User(jsonMap));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(Object result, Throwable e, String msg) {

                        }
                    });
        }
        // Saving is only reachable with one button checked, so this resolves to "2" for woman and
        // "1" otherwise.
        String sex="1";
        if(RadioButton_woman.isChecked()){
            sex="2";
        }else if(RadioButton_man.isChecked()){
            sex="1";
        }
        getIntent();

        String realName = information_name.getText().toString();
        String birthday = information_age.getText().toString();
        Map<String, String> map = new HashMap<String, String>();

        map.put("userId", userId);
        map.put("realName", realName);
        map.put("birthday", birthday);
        map.put("sex",sex);
        // On success, the local User row for the returned userId is replaced and birthday, sex and
        // realName are cached. A missing key throws JSONException, which skips the remaining
        // preference writes, but the toast, RESULT_OK and finish() still run.
        NetAccess.postForJSONResult("uptUserInfo.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                try {

                    UserDao userDao = new UserDao(BasicInformationActivity.this);
                    userDao.deleteByKey("userId", result.optString("userId"));
                    userDao.saveOrUpdate(new User(result));

                    PrefUtil.putString(BasicInformationActivity.this, "birthday", result.getString("birthday"));
                    PrefUtil.putString(BasicInformationActivity.this, "sex", result.getString("sex"));
                    PrefUtil.putString(BasicInformationActivity.this, "realName", result.getString("realName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(BasicInformationActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                BasicInformationActivity.this.setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // On failure the screen stays open, so the user can save again.
                Toast.makeText(BasicInformationActivity.this, "失败", Toast.LENGTH_SHORT).show();
            }
        }, true);
    }
}
