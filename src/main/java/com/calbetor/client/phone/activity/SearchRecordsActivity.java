/*
 * Searches doctors and hospitals by keyword and shows them in two lists. initControl fills the
 * doctor list from the stored search records. search then posts the keyword and, on success,
 * clears both lists and refills them from the reply's "doctors" and "hospitals" arrays. Each
 * doctor in a reply is also saved through keep, which leaves one row per userId. The next opening
 * of the screen therefore shows the doctors from every search so far, with later ones replacing
 * earlier ones. The empty view is shown only after a search that found nothing.
 */
package com.calbetor.client.phone.activity;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetor.client.bussiness.bean.DoctorOpinionTag;
import com.calbetor.client.bussiness.bean.Hospital;
import com.calbetor.client.bussiness.bean.SearchRecords;
import com.calbetor.client.bussiness.dao.SearchRecordsDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.DoctorAdapter;
import com.calbetor.client.phone.adapter.HospitalAdapter;
import com.calbetor.client.phone.net.Dict;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.db.sqlite.ColumnDbType;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 搜索医生和医院. The doctors found are kept in the local SearchRecords table and shown again the
 * next time the screen opens; a new search replaces them on screen.
 */
public class SearchRecordsActivity extends BaseActivity {
    /**
     * Passed to each request's Callback so the reply is handled on the main thread, where the
     * adapters and views may be touched.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hospital rows are read through the bean's column names, which are the server's keys.
     */
    private static final Gson gson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            // Example: a field annotated @Column(name = "x") is filled from the JSON key "x"; a
            // field without the annotation uses its Java name.
            Column column = field.getAnnotation(Column.class);
            return column != null ? column.name() : field.getName();
        }
    }).create();

    static {
        // SearchRecords keeps its DoctorOpinionTag in one column, which xUtils can only store
        // through a registered converter.
        ColumnConverterFactory.registerColumnConverter(DoctorOpinionTag.class, new DoctorOpinionTagConverter());
    }

    @ViewInject(R.id.search_edit)
    private EditText searchEdit;
    @ViewInject(R.id.doctor_list)
    private ListView doctorList;
    @ViewInject(R.id.hospital_list)
    private ListView hospitalList;
    @ViewInject(R.id.search_empty)
    private TextView emptyView;

    private DoctorAdapter doctorAdapter;
    private HospitalAdapter hospitalAdapter;
    /**
     * Created in initControl; keep needs it for every doctor a search returns.
     */
    private SearchRecordsDao searchRecordsDao;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_records;
    }

    @Override
    public void initControl() {
        setTitle("搜索");
        doctorAdapter = new DoctorAdapter(this);
        hospitalAdapter = new HospitalAdapter(this);
        doctorList.setAdapter(doctorAdapter);
        hospitalList.setAdapter(hospitalAdapter);

        // 搜索记录
        searchRecordsDao = new SearchRecordsDao(this);
        // Rows saved by earlier searches; they are shown before any search and stay until the
        // first successful search clears the list.
        List<SearchRecords> records = searchRecordsDao.findAll("id", true);
        if (records != null) {
            for (SearchRecords record : records) {
                doctorAdapter.addData(record);
            }
        }
        // The list is refreshed once, after all stored rows are added.
        doctorAdapter.notifyDataSetChanged();

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false leaves other
                // actions to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    @Event(value = R.id.search_button, type = View.OnClickListener.class)
    private void onSearchClick(View view) {
        search();
    }

    private void search() {
        String keyword = searchEdit.getText().toString().trim();
        // The text is trimmed first, so a keyword made only of spaces is refused like an empty
        // one.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, "请输入医生或医院的名称", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        NetAccess.postForJSONResult(Dict.TRS_CODE.QUERY_DOCTOR_AND_MED_INTION, params, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // Both lists are cleared before filling, so the records shown at start or the
                // previous search's results are replaced, not added to.
                doctorAdapter.cleanData();
                hospitalAdapter.cleanData();
                // A null reply or a missing array counts as no results of that kind.
                JSONArray doctors = result == null ? null : result.optJSONArray("doctors");
                if (doctors != null) {
                    for (int i = 0; i < doctors.length(); i++) {
                        try {
                            // A doctor entry that fails to parse is skipped; the rest are still
                            // shown and kept.
                            SearchRecords record = new SearchRecords(doctors.getJSONObject(i));
                            doctorAdapter.addData(record);
                            // Each doctor shown is also written to the database so it reappears
                            // when the screen opens again.
                            keep(record);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                JSONArray hospitals = result == null ? null : result.optJSONArray("hospitals");
                if (hospitals != null) {
                    for (int i = 0; i < hospitals.length(); i++) {
                        // optJSONObject gives null for entries that are not objects, and those are
                        // skipped.
                        JSONObject item = hospitals.optJSONObject(i);
                        if (item != null) {
                            hospitalAdapter.addData(gson.fromJson(item.toString(), Hospital.class));
                        }
                    }
                }
                doctorAdapter.notifyDataSetChanged();
                hospitalAdapter.notifyDataSetChanged();
                // Example: 0 doctors and 0 hospitals shows the empty view; a single row in either
                // list hides it.
                emptyView.setVisibility(doctorAdapter.getCount() + hospitalAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // A null or empty message falls back to the generic network failure text.
                Toast.makeText(SearchRecordsActivity.this, TextUtils.isEmpty(msg) ? getString(R.string.network_failed) : msg,
                        Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * One row per doctor: an older row of the same doctor is replaced.
     */
    private void keep(SearchRecords record) {
        // The lookup passes the userId as text. Example: if two entries in one reply share a
        // userId, the second deletes the first's row, leaving one.
        List<SearchRecords> old = searchRecordsDao.findAllByKey("userId", String.valueOf(record.getUserId()));
        if (old != null) {
            for (SearchRecords item : old) {
                searchRecordsDao.delete(item);
            }
        }
        // Saved after the deletes, so the new row is never among those removed.
        searchRecordsDao.saveOrUpdate(record);
    }

    /**
     * Stores a DoctorOpinionTag as JSON text under the keys it is read from.
     */
    private static class DoctorOpinionTagConverter implements ColumnConverter<DoctorOpinionTag> {
        @Override
        public DoctorOpinionTag getFieldValue(Cursor cursor, int index) {
            // A NULL cell and text that is not valid JSON both read back as a null tag.
            if (cursor.isNull(index)) {
                return null;
            }
            try {
                return new DoctorOpinionTag(new JSONObject(cursor.getString(index)));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Object fieldValue2DbValue(DoctorOpinionTag tag) {
            if (tag == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            try {
                // A failing put is logged, and the keys put before it are still stored.
                json.put("qqyh", tag.getQqyh());
                json.put("zyrz", tag.getZyrz());
                json.put("jdbxx", tag.getJdbxx());
                json.put("otherTag", tag.getOtherTag());
                json.put("kznx", tag.getKznx());
                json.put("bzbd", tag.getBzbd());
                json.put("hybz", tag.getHybz());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            // The JSON text needs a TEXT column.
            return ColumnDbType.TEXT;
        }
    }
}
