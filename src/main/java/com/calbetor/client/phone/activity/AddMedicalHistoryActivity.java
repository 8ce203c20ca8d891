/*
 * Lets the user choose past medical history entries as tags, plus one typed entry, and saves them
 * through the same server action with flag 1. Tag taps keep the data list in step, and add()
 * merges the typed text. add() then posts the names or, when no userId is stored, skips the post.
 * Both successful paths set result to RESULT_OK, redirect to PastMedicalHistoryActivity and
 * finish. finish() returns the names under "familyMembers" with whatever result holds. Back and
 * toolbar navigation first start the optional redirect target from the launching intent.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.PastMedicalHistory;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class AddMedicalHistoryActivity extends BaseActivity {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    @ViewInject(R.id.activity_add_drug_flowlayout)
    private ViewGroup defaultList;
    @ViewInject(R.id.activity_add_drug_edit_text)
    private EditText editText;
    private String userId;
    private List<Item> items = new ArrayList<>();
    /**
     * Stays RESULT_CANCELED until a save succeeds or the names are kept locally; finish() reports
     * whatever this holds.
     */
    private int result = RESULT_CANCELED;
    private String redirect;
    private Bundle redirectBundle;
    /**
     * Names passed in under "data"; matching tags are shown as selected and get no click listener,
     * so they are never toggled into data.
     */
    private ArrayList<String> outMedical = new ArrayList<>();
    /**
     * Chosen names in the order they were added; getDrugNames serializes this list for both the
     * post and the returned result.
     */
    private List<PastMedicalHistory> data = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_drug;
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.information_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.information_menu) {
            add();
        }
        return true;
    }

    /**
     * Every exit path ends here. The caller receives the chosen names under "familyMembers", with
     * RESULT_OK once they were saved and RESULT_CANCELED otherwise.
     */
    @Override
    public void finish() {
        Intent it = new Intent();
        it.putExtra("familyMembers", getDrugNames().toString());
        setResult(result, it);
        super.finish();
    }

    @Override
    public void initControl() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The redirect is read only when the extras hold a "redirect" value; redirectTo later
            // resolves it as a class name.
            if (bundle.getSerializable("redirect") != null) {
                this.redirect = getIntent().getStringExtra("redirect");
                this.redirectBundle = getIntent().getParcelableExtra("redirect_bundle");
            }
            if (bundle.getSerializable("data") != null) {
                outMedical = bundle.getStringArrayList("data");
            }
        }
        // The tags are built after outMedical is loaded, since getView reads it to mark
        // preselected names.
        fillEvaluation(defaultList);
        userId = PrefUtil.getString(this, "userId");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectTo();
                finish();
            }
        });
    }

    /**
     * Clears and refills the tag container from the add_family_array resource, one Item per
     * string, so calling it again leaves no duplicate tags. An empty array hides the container.
     */
    private void fillEvaluation(ViewGroup container) {
        items.clear();
        String[] defaultEvaluations = getResources().getStringArray(R.array.add_family_array);
        if (defaultEvaluations.length == 0) {
            container.setVisibility(View.GONE);
        } else {
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);
            for (int i = 0; i < defaultEvaluations.length; i++) {
                Item item = new Item(defaultEvaluations[i]);
                items.add(item);
                container.addView(item.getView());
            }
        }
    }

    /**
     * Menu save handler. When offline or with an empty list it only shows a toast and keeps the
     * screen open; otherwise it posts the names or, without a userId, returns them locally.
     */
    private void add() {
        if (!ServerLayer.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
            return;
        }
        // Typed text is added to the tapped selections, once: a second save drops the copy that
        // the first one added.
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            // With data [A] and typed "A", the delete leaves [] and the add gives [A], so a typed
            // name matching a tapped tag is sent once.
            deleteData(new PastMedicalHistory(editText.getText().toString()));
            addData(new PastMedicalHistory(editText.getText().toString()));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        // flag 1 goes with pastHistory; the family screen sends flag 2 with familyHistory.
        params.put("flag", 1);
        if (getDrugNames().length() == 0) {
            Toast.makeText(this, "未添加病史，请添加!", Toast.LENGTH_SHORT).show();
        } else {
            params.put("pastHistory", getDrugNames());
            // Without a stored userId, the names are only set as the result under "familyMembers"
            // and nothing is posted. Then the screen moves on to PastMedicalHistoryActivity.
            if (userId == null) {
                Intent intent = new Intent();
                intent.putExtra("familyMembers", getDrugNames().toString());
                AddMedicalHistoryActivity.this.setResult(RESULT_OK, intent);
                // The value is also stored in the field because finish() calls setResult again
                // with it; leaving it at RESULT_CANCELED would override the RESULT_OK set just
                // above.
                result = RESULT_OK;
                redirect = PastMedicalHistoryActivity.class.getName();
                redirectTo();
                finish();
                return;
            }
            NetAccess.postForJSONResult("saveUserInfo.action",
                    params,
                    new Callback<JSONObject>(mainHandler) {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // Qualified with the activity because the callback parameter is also
                            // named result.
                            AddMedicalHistoryActivity.this.result = RESULT_OK;
                            redirect = PastMedicalHistoryActivity.class.getName();
                            redirectTo();
                            finish();
                        }

                        @Override
                        public void onFail(JSONObject result, Throwable ex, String msg) {
                            // A failure keeps result at RESULT_CANCELED and leaves the selection
                            // intact, so the user can save again.
                            Toast.makeText(AddMedicalHistoryActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    , true);
        }

    }

    /**
     * Returns false and starts nothing when no redirect is set. An unknown class name becomes an
     * IllegalArgumentException carrying that name, which is thrown before the caller's finish()
     * runs.
     */
    private boolean redirectTo() {
        if (redirect==null) {
            return false;
        }
        try {
            Intent intent = new Intent(this, Class.forName(redirect));
            if (redirectBundle != null) {
                intent.putExtras(redirectBundle);
            }
            startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(redirect);
        }
    }

    /**
     * Builds a fresh array on every call. add() calls it twice, and both calls see the same list,
     * so the length check and the posted value agree.
     */
    private JSONArray getDrugNames() {
        JSONArray result = new JSONArray();
        for (PastMedicalHistory entry : data) {
            result.put(entry.getName());
        }
        return result;
    }

    public void addData(PastMedicalHistory pastMedicalHistory) {
        data.add(pastMedicalHistory);
    }

    public void deleteData(PastMedicalHistory pastMedicalHistory) {
        // Only the first entry with a matching name is removed. The break right after remove keeps
        // the loop from continuing over the changed list, which would throw
        // ConcurrentModificationException.
        for (PastMedicalHistory entry : data) {
            if (TextUtils.equals(pastMedicalHistory.getName(), entry.getName())) {
                data.remove(entry);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        redirectTo();
        finish();
    }

    public class Item implements View.OnClickListener {
        /**
         * Starts unselected for every tag that gets a listener; a tag's first tap always adds its
         * name.
         */
        private boolean isChecked = false;
        private TextView textView = null;
        private final String evaluation;

        public Item(String evaluation) {
            this.evaluation = evaluation;
        }

        public View getView() {
            // Inflated once and cached, so the text, look and listener are set a single time
            // however often getView is called.
            if (textView == null) {
                textView = (TextView) getLayoutInflater().inflate(R.layout.activity_drug_tags, null);
                textView.setText(evaluation);
                if (outMedical.contains(evaluation)) {
                    textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
                    textView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    textView.setOnClickListener(this);
                }
            }
            return textView;
        }

        @Override
        public void onClick(View v) {
            // The toggle decides both the look and the list change: selecting appends the name,
            // and deselecting removes one entry with that name.
            isChecked = !isChecked;
            if (isChecked) {
                textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.white));
                addData(new PastMedicalHistory(textView.getText().toString()));
            } else {
                textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.light_blue));
                deleteData(new PastMedicalHistory(textView.getText().toString()));
            }
        }

    }
}
