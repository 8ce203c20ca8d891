/*
 * Lets the user pick family medical history entries from tags loaded from a string-array resource,
 * plus one typed entry, and saves them to the server. Tapping a tag calls addData or deleteData on
 * the shared data list. add() merges the typed text, posts the names as a JSON array, and on
 * success redirects and finishes. Every exit goes through finish(), which hands the current names
 * back to the caller. The back and toolbar paths first start the optional redirect target taken
 * from the launching intent.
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
import com.calbetor.client.bussiness.bean.AllergicDrug;
import com.calbetor.client.bussiness.bean.FamilyHistory;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class AddFamilyActivity extends BaseActivity {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    @ViewInject(R.id.activity_add_family_flowlayout)
    private ViewGroup defaultList;
    @ViewInject(R.id.activity_add_family_edit_text)
    private EditText editText;
    private String userId;
    private List<Item> items = new ArrayList<>();
    private int result=0;
    private String redirect;
    private Bundle redirectBundle;
    /**
     * Names chosen so far, in the order they were added; getDrugNames turns this list into the
     * JSON array that is sent and returned. Tags preselected from outFamily never enter it.
     */
    private List<FamilyHistory> data=new ArrayList<>();
    /**
     * Names passed in under "data"; a tag matching one of them is drawn as selected and gets no
     * click listener, so it cannot be toggled.
     */
    private ArrayList<String> outFamily = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_family;
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.information_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.information_menu) {
            add();
        }
        return true;
    }

    @Override
    public void initControl() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The redirect target is read only when the extras hold a "redirect" value; it is a
            // class name that redirectTo resolves later.
            if (bundle.getSerializable("redirect") != null) {
                this.redirect = getIntent().getStringExtra("redirect");
                this.redirectBundle = getIntent().getParcelableExtra("redirect_bundle");
            }
            if (bundle.getSerializable("data") != null) {
                outFamily = bundle.getStringArrayList("data");
            }
        }
        // Tags are built after outFamily is loaded, because getView reads it to decide which tags
        // show as preselected.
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
     * Save handler for the menu item. Nothing is sent when offline or when the list is empty. Only
     * a successful post moves on; a failure leaves the screen open with the selection kept.
     */
    private void add() {
        if (!ServerLayer.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
            return;
        }
        // Typed text joins the same list as the tapped tags, once: a second save drops the copy
        // that the first one added.
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            // If the typed text equals a tapped tag, say "X" with data [X], the delete removes the
            // tapped copy and the add puts one back, so the post carries X once.
            deleteData(new FamilyHistory(editText.getText().toString()));
            addData(new FamilyHistory(editText.getText().toString()));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        // flag 2 goes with the familyHistory field here; the past-history screen sends flag 1 with
        // pastHistory.
        params.put("flag", 2);
        if(getDrugNames().length()==0){
            Toast.makeText(this, "未添加家族病史，请添加!", Toast.LENGTH_SHORT).show();
        }else {
            params.put("familyHistory", getDrugNames());
            NetAccess.postForJSONResult("saveUserInfo.action",
                    params,
                    new Callback<JSONObject>(mainHandler) {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // This overwrites any redirect from the intent, so a successful save
                            // always continues to FamilyHistoryActivity, still carrying the
                            // launcher's redirect_bundle if one was given.
                            redirect = FamilyHistoryActivity.class.getName();
                            redirectTo();
                            finish();
                        }

                        @Override
                        public void onFail(JSONObject result, Throwable ex, String msg) {
                            Toast.makeText(AddFamilyActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    , true);
        }
    }

    /**
     * Builds a fresh array on each call, in list order. An empty list yields [] with length 0,
     * which add() treats as nothing to save.
     */
    private JSONArray getDrugNames(){
        JSONArray result = new JSONArray();
        for(FamilyHistory entry:data){
            result.put(entry.getName());
        }
        return result;
    }
    /**
     * Returns false and starts nothing when no redirect was set. An unknown class name becomes an
     * IllegalArgumentException carrying that name, which is thrown before the caller reaches
     * finish().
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
     * Rebuilds the tag views from the add_family_array resource. The container is cleared first so
     * a second call does not duplicate tags, and an empty array hides the container instead.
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

    AllergicDrug allergicDrug;
    public class Item implements View.OnClickListener {
        /**
         * Local toggle state; it starts unselected even if the same name is already in data.
         */
        private boolean isChecked = false;
        private TextView textView = null;
        private final String evaluation;

        public Item(String evaluation) {
            this.evaluation = evaluation;
        }

        public View getView() {
            // The view is inflated once and reused, so repeated getView calls return the same view
            // and register the listener only once.
            if (textView == null) {
                textView = (TextView) getLayoutInflater().inflate(R.layout.activity_drug_tags, null);
                textView.setText(evaluation);
                if(outFamily.contains(evaluation)){
                    textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
                    textView.setTextColor(getResources().getColor(R.color.white));
                }else {
                    textView.setOnClickListener(this);
                }
            }
            return textView;
        }

        @Override
        public void onClick(View v) {
            // Each tap flips the state and the list follows it: selecting adds the name, and
            // deselecting removes the first entry with that name.
            isChecked = !isChecked;
            if(isChecked){
                textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.white));
                addData(new FamilyHistory(textView.getText().toString()));
            }else {
                textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.light_blue));
                deleteData(new FamilyHistory(textView.getText().toString()));
            }
        }

    }

    public void addData(FamilyHistory familyHistory) {
        data.add(familyHistory);
    }

    public void deleteData(FamilyHistory familyHistory){

        // Only the first match is removed. Breaking right after remove stops the loop from
        // advancing over the modified list, which would throw ConcurrentModificationException.
        for(FamilyHistory entry:data){
            if(TextUtils.equals(familyHistory.getName(),entry.getName())){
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

    @Override
    public void finish() {
        Intent it = new Intent();
        // Sent with RESULT_OK on every exit, saved or not, under the key "getDrugNames" as the
        // JSON text of the array, for example ["A","B"].
        it.putExtra("getDrugNames", getDrugNames().toString());
        setResult(RESULT_OK, it);
        super.finish();
    }
}
