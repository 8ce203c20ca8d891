/*
 * Shows one examination record received as a Parcelable under USER_RECORD_KEY: its date, inputter,
 * text and a horizontal strip of photos parsed from a JSON array string. A missing extra falls
 * back to a new, empty UserRecords. The text section is hidden when the content is empty, and the
 * photo scroller and its section are hidden when no photos are present.
 */
package com.calbetor.client.phone.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.UserRecords;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.RelevantPhotoAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_examination_infoformation)
public class ExaminationInformationActivity extends BaseActivity {
    /**
     * Extra key under which callers put the UserRecords parcel read in initControl.
     */
    public static final String USER_RECORD_KEY = "user_record_key";

    @ViewInject(R.id.activity_exa_date)
    private TextView date;
    @ViewInject(R.id.activity_exa_name)
    private TextView name;
    @ViewInject(R.id.activity_exa_data)
    private TextView data;
    @ViewInject(R.id.activity_examinationt_photo)
    private LinearLayout horListview;
    @ViewInject(R.id.activity_examination_photo_scroll)
    private HorizontalScrollView scr;
    @ViewInject(R.id.activity_examination_data_layout)
    private LinearLayout layout;
    @ViewInject(R.id.activity_examination_photo)
    private LinearLayout activity_examination_photo;



    private UserRecords userRecords;
    private RelevantPhotoAdapter relevantPhotoAdapter;


    @Override
    public void initControl() {
        userRecords = getIntent().getParcelableExtra(USER_RECORD_KEY);
        if (userRecords == null) {
            userRecords = new UserRecords();
        }
        // substring(0, 10) keeps the date part, for example "yyyy-MM-dd HH:mm:ss" gives
        // "yyyy-MM-dd", so any non-empty value needs at least 10 characters.
        if (!userRecords.getCreateDate().isEmpty()) {
            date.setText(userRecords.getCreateDate().substring(0, 10));
        }
        name.setText(userRecords.getInputer());
        // Only the layout is hidden; the text is still set on the next line.
        if (TextUtils.isEmpty(userRecords.getContent())) {
            layout.setVisibility(View.GONE);
        }
        data.setText(userRecords.getContent());
        relevantPhotoAdapter = new RelevantPhotoAdapter(this);
        userRecords.getPhotos();
        // The photos string is parsed as a JSON array; after the constructor photoArray is not
        // null, so the check below comes down to length.
        JSONArray photoArray = new JSONArray(userRecords.getPhotos());
        if (photoArray == null || photoArray.length() < 1) {
            scr.setVisibility(View.GONE);
            activity_examination_photo.setVisibility(View.GONE);
        } else {
            // Each non-null element's string form is queued in the adapter. A JSONException on one
            // element is logged and the loop moves on to the next.
            for (int i = 0; i < photoArray.length(); i++) {
                try {
                    if (photoArray.get(i) != null) {
                        relevantPhotoAdapter.fillData(photoArray.get(i).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs once, after every photo is queued, to add the photo views into the horizontal
            // container.
            relevantPhotoAdapter.fill(horListview);
        }

    }
}
