/*
 * Collects a new delivery address and saves it. The recipient name and phone are typed into input
 * dialogs, and each dialog's handler writes the result back into the label that was tapped.
 * Province, city and district are picked on three linked wheels. The street is picked from a wheel
 * filled from a bundled JSON asset keyed by district ID. The wheels share their selection through
 * the mCurrent* fields, and a change cascades from onChanged to updateCities to updateAreas, so
 * each lower level resets to its first entry. The street dialog reads the district ID left by the
 * region dialog, so the region has to be chosen first.
 */
package com.calbetor.client.phone.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.AddressManagement;
import com.calbetor.client.bussiness.dao.AddressManagementDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.dialog.InputTextDialog;
import com.calbetor.client.phone.utils.SelectAddressUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 新建地址界面
 */
@SuppressLint("HandlerLeak")
@ContentView(R.layout.activity_add_address)
public class addAddressActivity extends BaseActivity implements
        OnWheelChangedListener {

    /**
     * Reloaded from the name label on every tap and used as the initial text of the input dialog.
     */
    private String name = "";//收货人str
    @ViewInject(R.id.consignee_phone)
    private TextView consignee_phone;//联系电话
    private String mobile = "";
    @ViewInject(R.id.address_place)
    private TextView address_place;//所在地
    @ViewInject(R.id.details_address)
    private EditText details_address;//详细地址
    @ViewInject(R.id.consignee_name)
    private TextView consignee_name;//收货人
    /**
     * Shared by the region dialog and the street dialog. Each tap replaces it, so each confirm
     * button cancels whichever dialog was opened last.
     */
    private Dialog dialog;// 所在地和街道的选择对话框

    private WheelView mProvince;// 定义省
    private WheelView mCity;// 定义市
    private WheelView mArea;// 定义县和地区
    private Button mYes;// 所在地界面的确定按钮

    private String mCurrentProviceName = "";// 当前选中的省名
    private String mCurrentAreaName = "";// 当前选中的区名
    private String mCurrentCityName;// 当前选中的市名
    private String mCurrentId;// 当前选中的地区ID
    private String[] mProvinceDatas;// 存放省名的数据
    /**
     * onPlaceClick replaces these with the maps from SelectAddressUtil. Cities are keyed by
     * province name, and districts are keyed by city name.
     */
    private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();// 存放市名的数据
    private Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();// 存放县和地区名的数据
    /**
     * Keyed by city name and parallel to mAreaDatasMap, so index i of both arrays describes the
     * same district. onChanged reads both arrays with the same newValue.
     */
    private Map<String, String[]> mAreaIdMap = new HashMap<String, String[]>();// 存放地区ID的数据

    // 以下用于街道
    @ViewInject(R.id.street_address)
    private TextView street_address;//详细街道
    private WheelView mStreet;// 街道滚轮
    private Button mStreetYes;// 街道确定按钮
    private String[] mStreetDatas;// 存放街道的数据
    private String mCurrentStreetName = "";// 当前选中的街道名
    /**
     * Maps a district ID to an array of street names. It is parsed again each time the street
     * dialog opens.
     */
    private JSONObject streeObject;// 存放街道json数据

    @Override
    public void initControl() {
    }

    // 右上角点击保存
    @Override
    public int getOptionMenuId() {
        // onOptionsItemSelected never checks the item, so any item in this menu triggers the save.
        return R.menu.information_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All four labels must be non-empty, and the detailed address must have at least 6
        // characters. For example, a 5-character entry fails and an 8-character entry passes.
        if (TextUtils.isEmpty(consignee_name.getText().toString())
                || TextUtils.isEmpty(consignee_phone.getText().toString())
                || TextUtils.isEmpty(address_place.getText().toString())
                || TextUtils.isEmpty(street_address.getText().toString())
                || !(details_address.getText().length() > 5)) {
            // On failure only a toast is shown, and nothing is saved.
            Toast.makeText(this, "失败", Toast.LENGTH_SHORT).show();
        } else {
            final AddressManagement addressManagement = new AddressManagement();
            addressManagement
                    .setName(consignee_name.getText().toString());
            addressManagement
                    .setMobile(consignee_phone.getText().toString());
            // These values are read from the selection fields, not from the address_place text.
            // The wheels update these fields while they scroll, so the saved values follow the
            // last wheel position even if a dialog was closed without pressing confirm.
            addressManagement.setProvince(mCurrentProviceName);
            addressManagement.setCity(mCurrentCityName);
            addressManagement.setDistrict(mCurrentAreaName);
            addressManagement.setStreet(mCurrentStreetName);
            addressManagement.setDetailed_place(details_address.getText()
                    .toString());

            AddressManagementDao addressManagementDao = new AddressManagementDao(
                    addAddressActivity.this);
            // The activity stays open after saving. The method returns true whether or not
            // validation passed, which marks the menu event as consumed.
            addressManagementDao.saveOrUpdate(addressManagement);
        }

        return true;
    }

    // 所在地
    @Event(type = OnClickListener.class, value = R.id.address_place)
    private void onPlaceClick(View v) {// 实例化一个Dialog
        // A fresh dialog holds fresh wheels starting at item 0, so reopening resets the selection
        // to the first province.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_city);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // 以下代码用于设置Dialog的大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Stretches the dialog to the full screen width. The height is left as the layout gives
        // it.
        lp.width = dm.widthPixels;
        dialog.getWindow().setAttributes(lp);

        // The region data is loaded on every open, and the static results are then copied into
        // this activity's fields.
        SelectAddressUtil.initJsonData(addAddressActivity.this);

        mCitisDatasMap = SelectAddressUtil.mCitisDatasMap;
        mAreaDatasMap = SelectAddressUtil.mAreaDatasMap;
        mAreaIdMap = SelectAddressUtil.mAreaIdMap;
        mProvinceDatas = SelectAddressUtil.mProvinceDatas;

        mProvince = (WheelView) dialog.findViewById(R.id.id_province);
        mCity = (WheelView) dialog.findViewById(R.id.id_city);
        mArea = (WheelView) dialog.findViewById(R.id.id_area);
        mYes = (Button) dialog.findViewById(R.id.yes);

        // Only the province adapter is set here. The city and district adapters are rebuilt by
        // updateCities and updateAreas.
        mProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
                mProvinceDatas));

        // 添加change事件
        mProvince.addChangingListener(this);
        // 添加change事件
        mCity.addChangingListener(this);
        // 添加change事件
        mArea.addChangingListener(this);
        // The street list depends on the district, so confirming a region clears any street chosen
        // before. The label joins the three names with tabs.
        mYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 每次点击完成，额使所在地后，都将街道置空
                street_address.setText("");
                dialog.cancel();
                // 显示 省 市 区
                address_place.setText(mCurrentProviceName + "\t" + mCurrentCityName + "\t" + mCurrentAreaName);
            }
        });
        mProvince.setVisibleItems(5); // 设置显示行数
        mCity.setVisibleItems(5); // 设置显示行数
        mArea.setVisibleItems(5); // 设置显示行数
        // updateCities already ends by calling updateAreas, so the call that follows recomputes
        // the same city and district a second time.
        updateCities();
        updateAreas();
    }

    // 街道
    @Event(type = OnClickListener.class, value = R.id.street_address)
    private void onDetailsClick(View v) {
        // The province name stays empty until the region dialog has run updateCities, so this
        // means no region has been picked yet.
        if (mCurrentProviceName.equals("")) {
            Toast.makeText(addAddressActivity.this, "请先选择所在地!", Toast.LENGTH_SHORT).show();
        } else if (mCurrentProviceName.equals("台湾")
                || mCurrentProviceName.contains("香港特别行")
                || mCurrentProviceName.contains("澳门特别行")) {
            // For these three regions no street dialog opens, and the street stays empty.
            Toast.makeText(addAddressActivity.this, "暂无街道信息!", Toast.LENGTH_SHORT).show();
        } else {
            // 实例化一个Dialog
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_street);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // 以下代码用于设置Dialog的大小
            DisplayMetrics dm2 = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm2);
            WindowManager.LayoutParams lp2 = dialog.getWindow().getAttributes();
            lp2.width = dm2.widthPixels;
            dialog.getWindow().setAttributes(lp2);

            // The asset must be parsed before initStreetDatas looks up mCurrentId in it.
            initStreetJsonData();
            mStreet = (WheelView) dialog.findViewById(R.id.id_street);
            mStreetYes = (Button) dialog.findViewById(R.id.street_yes);
            // This reads mCurrentId, which updateAreas and onChanged for the area wheel assign.
            initStreetDatas();
            mStreet.setViewAdapter(new ArrayWheelAdapter<String>(
                    addAddressActivity.this, mStreetDatas));

            // 添加change事件
            mStreet.addChangingListener(this);
            mStreetYes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // updateStreets at the end of this branch already selects the first street, so
                    // confirming without scrolling picks that street.
                    street_address.setText(mCurrentStreetName);
                    dialog.cancel();
                }
            });

            mStreet.setVisibleItems(5); // 设置显示行数
            updateStreets();
        }
    }

    // 收货人
    @Event(type = OnClickListener.class, value = R.id.consignee_name)
    private void onNameClick(View v) {
        // The dialog is prefilled with the current label text, and its UpdateHandler writes the
        // entered text back into the same label.
        if (TextUtils.isEmpty(consignee_name.getText().toString())) {
            name = "";
        } else {
            name = consignee_name.getText().toString();
        }
        new InputTextDialog(addAddressActivity.this, "收货人姓名", name, 2, 30, new UpdateHandler(
                consignee_name)).show();
    }

    // 联系电话
    @Event(type = OnClickListener.class, value = R.id.consignee_phone)
    private void onPhoneClick(View v) {
        // Follows the same pattern as the name dialog, but is bound to the phone label.
        if (TextUtils.isEmpty(consignee_phone.getText().toString())) {
            mobile = "";
        } else {
            mobile = consignee_phone.getText().toString();
        }
        new InputTextDialog(addAddressActivity.this, "联系电话", mobile, 1, 15,
                new UpdateHandler(consignee_phone)).show();
    }

    /**
     * 根据当前的省，更新市WheelView的信息
     */
    private void updateCities() {
        // This is cleared first and set again by updateAreas for the new city's first district.
        mCurrentAreaName = "";
        // The wheel index selects the province name. For example, index 2 gives mProvinceDatas[2].
        int pCurrent = mProvince.getCurrentItem();
        mCurrentProviceName = mProvinceDatas[pCurrent];
        String[] cities = mCitisDatasMap.get(mCurrentProviceName);
        if (cities == null) {
            cities = new String[] { cities[0] };
        }
        mCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        // The city resets to the first entry, and updateAreas then derives the district from that
        // city.
        mCity.setCurrentItem(0);
        updateAreas();
    }

    /**
     * 根据街道WheelView的当前项，更新选中的街道名
     */
    private void updateStreets() {
        mCurrentStreetName = "";
        int pCurrent = mStreet.getCurrentItem();
        // The name comes straight from the array by the wheel's current index.
        mCurrentStreetName = mStreetDatas[pCurrent];
    }

    /**
     * 根据当前的市，更新区WheelView的信息
     */
    private void updateAreas() {
        int pCurrent = mCity.getCurrentItem();
        // The province name and this wheel's index select the city. For example, province wheel at
        // 2 and city wheel at 0 gives mCitisDatasMap.get(mProvinceDatas[2])[0].
        mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
        String[] areas = mAreaDatasMap.get(mCurrentCityName);
        String[] ids = mAreaIdMap.get(mCurrentCityName);

        // A city with no district list gets one empty entry, so the district name and ID become
        // empty strings.
        if (areas == null) {
            areas = new String[] { "" };
        }
        if (ids == null) {
            ids = new String[] { "" };
        }
        mArea.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));

        // 将区重置为第一项
        if (areas != null) {
            // Moving to 1 and then to 0 fires onChanged for mArea, which fills mCurrentAreaName and
            // mCurrentId. A city with one district has no item 1, so they are set here as well.
            mArea.setCurrentItem(1);
            mArea.setCurrentItem(0);
            // These values are set directly from index 0 of the parallel arrays, matching the item
            // the wheel now shows.
            mCurrentAreaName = areas[0];
            mCurrentId = ids[0];
        } else {
            mArea.setCurrentItem(0);
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // This check is a separate if, so a street change is handled apart from the province, city
        // and district chain below.
        if (wheel == mStreet) {
            updateStreets();
        }
        if (wheel == mProvince) {
            updateCities();
        } else if (wheel == mCity) {
            updateAreas();
        } else if (wheel == mArea) {
            // newValue indexes both parallel arrays, so the district name and its ID stay paired.
            mCurrentAreaName = mAreaDatasMap.get(mCurrentCityName)[newValue];
            mCurrentId = mAreaIdMap.get(mCurrentCityName)[newValue];
        }
    }

    // 以下是街道地址的操作
    private void initStreetJsonData() {// 读取街道的JSON数据
        try {
            StringBuffer sb = new StringBuffer();
            // The whole asset is read in 1024-byte chunks into one buffer before parsing.
            InputStream is = getAssets().open("streetsJson.json");
            int len = -1;
            byte[] buf = new byte[1024];
            while ((len = is.read(buf)) != -1) {
                sb.append(new String(buf, 0, len, "utf-8"));
            }
            is.close();
            // On an IO or parse error the exception is printed, and streeObject keeps its previous
            // value.
            streeObject = new JSONObject(sb.toString());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 根据当前地区ID从JSON中读取街道数据
    private void initStreetDatas() {
        try {
            // If the ID is absent, the exception is logged and the street list is one empty entry.
            JSONArray jsonArray = streeObject.getJSONArray(mCurrentId);
            // The array is sized to the JSON array, and each element is converted with getString.
            mStreetDatas = new String[jsonArray.length()];
            for (int c = 0; c < jsonArray.length(); c++) {
                mStreetDatas[c] = jsonArray.getString(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mStreetDatas = new String[] { "" };
        }
    }

    /**
     * Built on the UI thread, so the no-argument Handler constructor binds it to that thread's
     * looper. It casts msg.obj to String and shows it in the label it was created for.
     */
    private class UpdateHandler extends Handler {
        private TextView text;

        public UpdateHandler(TextView text) {
            this.text = text;
        }

        @Override
        public void handleMessage(Message msg) {
            String content = (String) msg.obj;
            text.setText(content);
        };
    }
}
