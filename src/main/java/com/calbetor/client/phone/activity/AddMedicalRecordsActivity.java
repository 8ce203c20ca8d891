/*
 * Lets the user write a health-record note, attach photos and tag a doctor, then saves it to the
 * server. initControl loads the record from the launching intent (or an empty one) into the text
 * box, doctor label and photo grid. ImageAdapter and Holder draw that record's photo list plus a
 * trailing add tile, and change the list in place. Picking a doctor, either through the
 * consulted-doctor adapter or from DoctorListActivity's result, sets both the label and doctorId
 * that submit later reads. Saving goes through saveUserRecords, which uploads every photo and
 * calls submit only once all uploads have succeeded, or calls submit at once when there are no
 * photos.
 */
package com.calbetor.client.phone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.devicelayer.DeviceLayerCallback;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.GridViewForScrollView;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.bussiness.bean.DoctorDetails;
import com.calbetor.client.bussiness.bean.UserRecords;
import com.calbetor.client.bussiness.dao.DoctorDetailsDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.ConsultedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_add_medical_records)
public class AddMedicalRecordsActivity extends BaseActivity {
    /**
     * A Handler on the main looper, passed to every Callback built in this activity.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The record being edited. Its photo list backs the grid, is changed by the add, delete and
     * upload steps, and is what submit sends.
     */
    private UserRecords userRecords;
    public static final String USER_RECORD_KEY = "user_record_key";

    @ViewInject(R.id.gridView1)
    private GridViewForScrollView gridView1;
    @ViewInject(R.id.editText1)
    private EditText editText1;
    private ImageAdapter adapter;

    @ViewInject(R.id.doctor_name)
    private TextView realName;
    /**
     * Doctor id sent with the record. It starts from the record and is overwritten whenever a
     * doctor is picked, so it always belongs with the name shown in realName.
     */
    private String doctorId;

    /**
     * Shared by the upload phase and submit. Each step checks isShowing before showing or
     * dismissing it, because submit can be reached with or without photos uploaded first.
     */
    private ProgressDialog progressDialog;
    private ConsultedAdapter consultedAdapter;
    private Doctor doctor;

    @Override
    public void initControl() {
        // With no record extra, a blank UserRecords is used, so later code can call its getters
        // without null checks on the record itself.
        userRecords = getIntent().getParcelableExtra(USER_RECORD_KEY);

        if (userRecords == null)
            userRecords = new UserRecords();

        editText1.setText(userRecords.getContent());
        // Puts the cursor after any existing text, so editing continues at the end of the loaded
        // note.
        editText1.setSelection(editText1.getText().length());
        realName.setText(userRecords.getDoctorName());

        doctorId = userRecords.getDoctorId();

        adapter = new ImageAdapter();

        gridView1.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.saving));

        consultedAdapter = new ConsultedAdapter(this);
        // Picking a doctor from the consulted list updates the same two pieces of state as
        // onActivityResult: the visible name and doctorId.
        consultedAdapter.setOnClickItem(new Callback<DoctorDetails>(mainHandler) {
            @Override
            public void onSuccess(DoctorDetails result) {
                realName.setText(result.getRealName());
                doctorId =String.valueOf(result.getDoctorId());
            }

            @Override
            public void onFail(DoctorDetails result, Throwable e, String msg) {

            }
        });
    }

    @Event(value = R.id.doctor_name, type = View.OnClickListener.class)
    private void onDoctorListClick(View v) {
        // onActivityResult does not check this request code, so any RESULT_OK result carrying
        // realName or doctorId extras updates the doctor.
        Intent intent = new Intent(AddMedicalRecordsActivity.this, DoctorListActivity.class);
        startActivityForResult(intent, 1001);
    }

    /**
     * Copies only the id, head image and real name of each stored DoctorDetails into fresh objects
     * for consultedAdapter. A DAO failure is printed and leaves the adapter as it was.
     */
    private void loadingData() {
        DoctorDetailsDao doctorDetailsDao = new DoctorDetailsDao(this);
        List<DoctorDetails> results = new ArrayList<DoctorDetails>();
        try {
            results = doctorDetailsDao.findAll();
            if (results != null && results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    DoctorDetails doctorDetails = new DoctorDetails();
                    doctorDetails.setDoctorId(results.get(i).getDoctorId());
                    doctorDetails.setHeadImage(results.get(i).getHeadImage());
                    doctorDetails.setRealName(results.get(i).getRealName());
                    consultedAdapter.addData(doctorDetails);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getOptionMenuId() {
        return R.menu.information_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.information_menu) {
            saveUserRecords();
        }
        // Returns true for every item, including ones other than the save entry.
        return true;
    }

    /**
     * The user id comes from a Serializable "userId" intent extra when present, otherwise from
     * preferences. submit repeats this same lookup for its request.
     */
    public void saveUserRecords() {
        try {
            Bundle myBundle = this.getIntent().getExtras();
            final String userId;
            if (myBundle != null) {
                if (myBundle.getSerializable("userId") != null) {
                    userId = (String) myBundle.getSerializable("userId");
                } else {
                    userId = PrefUtil.getString(this, "userId");
                }
            } else {
                userId = PrefUtil.getString(this, "userId");
            }

            // Counts successful uploads. submit fires when this size reaches photosNumber, no
            // matter in which order the responses arrive.
            final List<String> alreadyUploadImages = new ArrayList<String>();
            final List<String> photos = userRecords.getPhotos();
            // The photo count is fixed before uploading starts. For example, with 3 photos, the
            // third success to arrive triggers submit.
            final int photosNumber = photos.size();

            if (photosNumber > 0) {
                progressDialog.show();
                // One parameter map, holding the user id and type "2", is shared by every upload
                // in the loop.
                Map<String, String> paramsString = new HashMap<String, String>();
                paramsString.put("userId", userId);
                paramsString.put("type", "2");

                for (int i = 0; i < photosNumber; i++) {
                    final String image = photos.get(i);
                    // The index is passed through the UploadImageCallback constructor because the
                    // loop variable i changes and cannot be captured by the anonymous class. Each
                    // callback uses it to overwrite its own slot in photos.
                    NetAccess.uploadFile("uploadFile.action",
                            image, paramsString, new UploadImageCallback(image, i) {
                                @Override
                                public void onSuccess(Object result) {
                                    String url = null;
                                    // A Map result gives the server URL under "imgURL". A null or
                                    // String result falls back to the original local path for that
                                    // slot.
                                    if (result != null && !(result instanceof String)) {
                                        Map<String, Object> maps = new HashMap<String, Object>();
                                        maps.putAll((Map) result);
                                        url = (String) maps.get("imgURL");
                                    } else {
                                        url = image;
                                    }
                                    // A Map result without "imgURL" leaves url null, so that photo
                                    // is neither replaced nor counted, and the total can then
                                    // never be reached.
                                    if (url != null) {
                                        photos.set(index, url);
                                        alreadyUploadImages.add(url);
                                        // Once all slots hold their upload results, photos
                                        // contains the server URLs that submit sends as the
                                        // "photo" array.
                                        if (alreadyUploadImages.size() == photosNumber) {
                                            submit();
                                        }
                                    }
                                }

                                @Override
                                public void onFail(Object result, Throwable e, String msg) {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    Toast.makeText(AddMedicalRecordsActivity.this, "图片上传失败!", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            } else {
                submit();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void submit() {
        // Refuses to save when the trimmed text is empty and there are no photos, and shows a
        // toast instead of sending a request.
        if (editText1.getText().toString().trim().equals("") && userRecords.getPhotos().size() == 0) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(AddMedicalRecordsActivity.this, "没有保存任何资料，请输入需要文字或上传图片！", Toast.LENGTH_SHORT).show();
        } else {
            // On the no-photo path the dialog has not been shown yet, so it is shown here.
            if (!progressDialog.isShowing())
                progressDialog.show();

            Map<String, Object> data = new HashMap<String, Object>();
            // Same user-id lookup as saveUserRecords: the intent extra first, then preferences.
            Bundle bundle = this.getIntent().getExtras();
            String userId = null;
            if (bundle != null) {
                if (bundle.getSerializable("userId") != null) {
                    userId = (String) bundle.getSerializable("userId");
                } else {
                    userId = PrefUtil.getString(this, "userId");
                }
            } else {
                userId = PrefUtil.getString(this, "userId");
            }
            data.put("userId", userId);
            data.put("content", editText1.getText().toString().trim());
            // By this point any uploaded photos have been replaced in place by their server URLs.
            data.put("photo", new JSONArray(userRecords.getPhotos()));
            JSONObject jsonObject = new JSONObject();
            // focusUser is sent only when a doctor name is shown. It pairs that name with the
            // current doctorId. A JSON error just drops it from the request.
            if (!realName.getText().toString().isEmpty()) {
                try {
                    jsonObject.put("doctorId", doctorId);
                    jsonObject.put("doctorName", realName.getText().toString());
                    data.put("focusUser", jsonObject);
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                }
            }

            // seqDataId is added only when the loaded record has a non-empty seqId, so a blank new
            // record is sent without it.
            if (!TextUtils.isEmpty(userRecords.getSeqId())) {
                data.put("seqDataId", userRecords.getSeqId());
            }

            NetAccess.postForJSONResult("saveUserHealthRecords.action", data, new Callback<JSONObject>(mainHandler) {
                @Override
                public void onSuccess(JSONObject result) {
                    progressDialog.dismiss();
                    Toast.makeText(AddMedicalRecordsActivity.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();

                    // The caller receives RESULT_OK with a "refresh" extra before this activity
                    // finishes.
                    Intent intent = new Intent();
                    intent.putExtra("refresh", "refresh");
                    AddMedicalRecordsActivity.this.setResult(RESULT_OK, intent);
                    finish();

                    finish();
                }

                @Override
                public void onFail(JSONObject result, Throwable e, String msg) {
                    progressDialog.dismiss();
                    Toast.makeText(AddMedicalRecordsActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                }
            }, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both extras are read independently, so a result carrying only one of them updates only
        // that value.
        if (resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                if (extras.getSerializable("realName") != null) {
                    realName.setText(extras.getSerializable("realName").toString());
                }
                if (extras.getSerializable("doctorId") != null) {
                    doctorId = extras.getSerializable("doctorId").toString();
                }
            }
        }
    }

    /**
     * Shows the record's photos followed by one add tile. Rebinding after each
     * notifyDataSetChanged reattaches click handlers with the current positions.
     */
    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra cell for the add tile. For example, 3 photos give a count of 4: positions
            // 0–2 are photos and 3 is the tile.
            return userRecords.getPhotos().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns null, and any other position reads the photo list at that same
            // index.
            if (position == 0)
                return null;
            return userRecords.getPhotos().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.griditem_addpic, parent, false);
                Holder holder = new Holder(convertView);
                convertView.setTag(holder);
            }
            Holder holder = (Holder) convertView.getTag();
            // The layout params are reset on every bind because the add tile shrinks its image to
            // 100×100, and a recycled view would otherwise keep that size when it shows a photo.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            holder.image.setLayoutParams(lp);
            holder.setPosition(position);
            return convertView;
        }
    }

    /**
     * Holds a cell's ImageView and decides, from the position, whether the cell shows a photo or
     * the add tile.
     */
    private class Holder {
        private ImageView image;

        public Holder(View view) {
            image = (ImageView) view.findViewById(R.id.imageView);
        }

        public void setPosition(final int position) {
            // This reduces to position != photo count. With 3 photos, positions 0–2 load their
            // image and get delete and enlarge handlers, while position 3 becomes the add tile.
            if (position + 1 != userRecords.getPhotos().size() + 1) {
                BitmapHelper.setAsyncBitmap(image, userRecords.getPhotos().get(position), R.drawable.photo);

                delImageEvent(position);
            } else {
                // The add tile is a fixed 100×100 image pinned to the top right on a white
                // background.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                image.setLayoutParams(lp);
                image.setImageResource(R.drawable.add);
                image.setBackgroundColor(getResources().getColor(R.color.white));
                // A recycled photo cell keeps its long press to delete; the add tile has none.
                image.setOnLongClickListener(null);

                addImageEvent();
            }
        }

        private void addImageEvent() {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tile shows a toast instead of the picker once the list holds 9
                    // photos.
                    if (userRecords.getPhotos().size() == 9) {
                        Toast.makeText(AddMedicalRecordsActivity.this, "图片已满9张,如需再次添加,长按删除。", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder singleChoiceDialog =
                                new AlertDialog.Builder(AddMedicalRecordsActivity.this);
                        // The checked index 3 lies beyond the two items (camera and local
                        // picture). Either choice dismisses the dialog after starting its request.
                        singleChoiceDialog.setSingleChoiceItems(new CharSequence[]{getString(R.string.camera), getString(R.string.local_picture)}, 3,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        // A camera result appends one path and redraws the
                                                        // grid. This check is separate from the 9-photo
                                                        // check made before the picker opens.
                                                        if (userRecords.getPhotos().size() < 10) {
                                                            userRecords.getPhotos().add(result);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                                break;
                                            case 1:
                                                // The gallery is asked for at most the remaining
                                                // room. For example, with 6 photos it may return up
                                                // to 3 paths, and all of them are appended.
                                                DeviceLayer.getInstance().picture(
                                                        9
                                                                - userRecords.getPhotos().size(), new DeviceLayerCallback<String[]>() {
                                                    @Override
                                                    public void onSuccess(String[] result) {
                                                        for (int i = 0; i < result.length; i++) {
                                                            userRecords.getPhotos().add(result[i]);
                                                        }
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                });

                        singleChoiceDialog.show();
                    }
                }
            });
        }

        /**
         * A long press offers removal and a tap opens the enlarged view. Both use the position
         * captured when the cell was bound.
         */
        private void delImageEvent(final int position) {
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddMedicalRecordsActivity.this);
                    builder.setMessage("确认移除已添加图片吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Removing shifts later photos down one slot. The following
                            // notifyDataSetChanged rebinds the cells so their captured positions
                            // match the list again.
                            userRecords.getPhotos().remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return true;
                }
            });
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddMedicalRecordsActivity.this, EnlargeImageActivity.class);
                    intent.putExtra("index", position);
                    // The cast requires the record's list to be an ArrayList at runtime. The
                    // viewer receives the whole list and the tapped index.
                    intent.putStringArrayListExtra("photos", (ArrayList)userRecords.getPhotos());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Carries the local path and the photo's slot index into each upload callback, so the success
     * handler knows which entry of photos to replace.
     */
    private abstract class UploadImageCallback extends Callback<Object> {
        public String image;
        public int index;

        public UploadImageCallback(String image, int index) {
            super(mainHandler);
            this.image = image;
            this.index = index;
        }
    }
}
