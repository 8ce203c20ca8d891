/*
 * Shows one hospital's details and the doctors who work there. initControl shows the hospital name
 * passed in the intent extras, then queries by MId when one was passed. The reply, delivered
 * through mainHandler, fills the name, image, address, phone numbers and introduction, and adds
 * each doctor to the adapter. The numbers in numberArray feed the call dialog, and hospitalAddress
 * feeds the location search page, so both stay empty until the query succeeds. The flag field
 * carries the introduction's expand and collapse state from one click to the next.
 */
package com.calbetor.client.phone.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.ListViewForScrollView;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.DoctorListAdapter;
import com.calbetor.client.phone.utils.PullableScrollView;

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

@ContentView(R.layout.activity_hospital_details)
public class HospitalDetailsActivity extends BaseActivity {

    @ViewInject(R.id.details_hospital)
    private TextView details_hospital;
    @ViewInject(R.id.details_address)
    private TextView address;
    @ViewInject(R.id.details_phone)
    private TextView mobile;
    @ViewInject(R.id.details_about_hospital)
    private TextView details_about_hospital;
    @ViewInject(R.id.details_ima)
    private ImageView details_ima;
    @ViewInject(R.id.details_tt)
    private TextView details_tt;
    @ViewInject(R.id.hospital_img)
    private ImageView hospitalImg;
    @ViewInject(R.id.activity_hospital_doctor_listview)
    private ListViewForScrollView listview;
    @ViewInject(R.id.activity_doctor_details_scrollview)
    private PullableScrollView scrollView;
    /**
     * True while the introduction is collapsed, so the next click expands it.
     */
    private Boolean flag = true;
    private String hospitalAddress;
    private DoctorListAdapter adapter;
    /**
     * Hospital id from the extras; it is the only parameter sent to getMedInfoById.action.
     */
    private int MId;
    /**
     * Shared by every instance; each Callback is built with it, so query results are delivered
     * through it.
     */
    private static Handler mainHandler = new Handler();
    private int pageNo = 1;
    /**
     * Used only to build the visible text, which shows the first two numbers.
     */
    private List phoneList;
    /**
     * Holds every number in server order and is the item list of the call dialog.
     */
    private String numberArray[];

    @Override
    public void initControl() {

        adapter = new DoctorListAdapter(this);
        listview.setAdapter(adapter);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getString("hospital") != null) {
                details_hospital.setText(bundle.getString("hospital"));
            }
            // getInt returns 0 for a missing key, so an absent MId and an MId of 0 both skip the
            // query and leave only the passed name shown.
            if (bundle.getInt("MId") != 0) {
                MId = bundle.getInt("MId");
                queryHospitalDetails(); // 查询医院信息
            }
        }
    }

    /**
     * 查询医院详情的方法
     */
    private void queryHospitalDetails() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("MId", MId);
        NetAccess.postForJSONResult("getMedInfoById.action", params, new Callback<JSONObject>(mainHandler) {

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {

            }

            @Override
            public void onSuccess(JSONObject result) {
                JSONObject json;
                try {
                    adapter.getType("hospital");

                    // The institution arrives as a JSON string nested in the reply and is parsed a
                    // second time. Any missing key throws JSONException, which skips the remaining
                    // fields and the doctor list.
                    json = new JSONObject(result.getString("medicalInstitution"));

                    details_hospital.setText(json.getString("MName"));
                    // 加载图片
                    BitmapHelper.setAsyncBitmap(hospitalImg, json.getString("image"), R.drawable.default_hospital);
                    address.setText(json.getString("MAddress"));
                    hospitalAddress = json.getString("MAddress");
                    // The phone field is also a JSON-encoded array held in a string.
                    JSONArray phoneArray = new JSONArray(json.getString("phone"));

                    phoneList = new ArrayList();
                    numberArray = new String[phoneArray.length()];
                    for (int i = 0; i < phoneArray.length(); i++) {

                        phoneList.add(phoneArray.get(i).toString());
                        numberArray[i] = phoneArray.get(i).toString();
                    }
                    // At most two numbers are shown, joined by "; ". For example, ["a","b","c"]
                    // displays "a; b" while the dialog still offers all three. An empty array
                    // leaves the text unchanged.
                    if (phoneArray.length() >= 2) {
                        mobile.setText(phoneList.get(0).toString() + "; " + phoneList.get(1).toString());
                    } else if (phoneArray.length() == 1) {
                        mobile.setText(phoneList.get(0).toString());
                    }
                    details_about_hospital.setText(json.getString("briefIntroduction"));

                    JSONArray datas = result.optJSONArray("List");
                    for (int i = 0; i < datas.length(); i++) {
                        // Each doctor is parsed on its own, so a malformed entry is skipped
                        // without dropping the rest.
                        try {
                            adapter.addData(new Doctor(datas.optJSONObject(i)));
                        } catch (Exception e) {
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the try block even when parsing failed, so the scroll and adapter
                // refresh happen on every success reply.
                scrollView.smoothScrollTo(0, 20);
                // 通知adapter改变
                adapter.notifyDataSetChanged();

            }

        }, true);
    }

    /**
     * 按钮点击事件
     *
     * @param view
     */
    @Event(value = R.id.details_states, type = View.OnClickListener.class)
    private void detailsOnclick(View view) {
        // On expand, clearing the ellipsis and leaving single-line mode shows the full text, and
        // the arrow flips 180 degrees. On collapse, the text is cut to 5 lines ending in an
        // ellipsis.
        if (flag) {
            flag = false;

            details_about_hospital.setEllipsize(null);
            // flag has just been set to false, so this call turns single-line mode off.
            details_about_hospital.setSingleLine(flag);
            details_tt.setText("收起");
            details_ima.setRotation(180);

        } else {
            flag = true;
            details_about_hospital.setEllipsize(TextUtils.TruncateAt.END);
            details_about_hospital.setMaxLines(5);
            details_tt.setText("查看全部");
            details_ima.setRotation(0);

        }
    }

    /**
     * 监听定位按钮的点击事件
     *
     * @param view
     */
    @Event(value = R.id.location_ima, type = View.OnClickListener.class)
    private void OnLocationClick(View view) {
        Intent intent = new Intent(this, BaiduPoiSearchActivity.class);
        // The address is sent under the key "adress". It is null if the details have not loaded
        // yet.
        intent.putExtra("adress", hospitalAddress);
        startActivityForResult(intent, 10001);
    }

    /**
     * 监听拨打电话按钮事件
     *
     * @param view
     */
    @Event(value = R.id.call_phone, type = View.OnClickListener.class)
    private void OnCallClick(View view) {


        // The visible text only acts as a check that a number was loaded; the dialog dials from
        // numberArray, not from this text.
        String mobileNumber = mobile.getText().toString();


        if (!TextUtils.isEmpty(mobileNumber)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("选择一个电话");
            builder.setItems(numberArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 调转页面
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numberArray[which]));
                    startActivity(intent);
                }
            });
            builder.show();
        }

    }

}
