/*
 * Lets the user pick tags from a preset list chosen by the "flag" extra (0 to 3), and optionally
 * type one more, then saves the picked names to the local tag store or to the server. initControl
 * reads flag, earlier picks ("data") and userId from the extras, sets the labels, and builds one
 * Item per preset string. Tapping an Item adds its name to, or removes it from, the shared data
 * list. The save menu turns data into a JSON array: without a userId each name is stored through
 * TagDao; with one, the array is posted under a key picked by flag. Both paths then open
 * ListShowActivity.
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
import com.calbetor.client.bussiness.bean.AllergicDrug;
import com.calbetor.client.bussiness.bean.Tag;
import com.calbetor.client.bussiness.dao.TagDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_add_drug)
public class AddTagActivity extends BaseActivity
{
    /**
     * One Item per preset string, cleared and rebuilt by fillEvaluation.
     */
    private List<Item> items = new ArrayList<Item>();

    @ViewInject(R.id.activity_add_drug_flowlayout)
    private ViewGroup defaultList;
    @ViewInject(R.id.activity_add_drug_edit_text)
    private EditText editText;

    @ViewInject(R.id.type_name)
    private TextView typeName;

    /**
     * Names picked before this screen opened. Their preset tags are drawn as selected but get no
     * click listener, so they can't be toggled and never enter data.
     */
    private ArrayList<String> outDrugs = new ArrayList<String>();
    /**
     * Names picked in this session, in pick order; getDrugNames, both save paths and finish all
     * read this list.
     */
    private List<AllergicDrug> data = new ArrayList<AllergicDrug>();

    /**
     * Callbacks built with this handler run on the main thread, so they may touch views and start
     * activities.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private String userId;

    /**
     * Selects labels, preset list and server key: 0 drug allergy, 1 past history, 2 family
     * history, 3 other allergy. Without the extra it stays 0, so the drug preset list shows under
     * the layout's own labels.
     */
    private int flag;

    @Override
    public void initControl()
    {
        final Bundle mBundle = getIntent().getExtras();
        if (mBundle != null)
        {
            if (mBundle.getSerializable("flag") != null)
            {
                // The extra is read as a Serializable and cast, so it must have been put as an
                // Integer.
                flag = (Integer) mBundle.getSerializable("flag");
                if (flag == 0)
                {
                    setTitle("添加药物");
                    typeName.setText("您的过敏药物");
                    editText.setHint("可补充您的过敏药物");
                }

                if (flag == 1)
                {
                    setTitle("添加病史");
                    typeName.setText("您的既往病史");
                    editText.setHint("可补充您的既往病史");
                }

                if (flag == 2)
                {
                    setTitle("添加家族病史");
                    typeName.setText("您的家族病史");
                    editText.setHint("可补充您的家族病史");
                }

                if (flag == 3)
                {
                    setTitle("添加过敏物品");
                    typeName.setText("您的过敏物品");
                    editText.setHint("可补充您的过敏物品");
                }
            }

            if (mBundle.getSerializable("data") != null)
            {
                outDrugs = mBundle.getStringArrayList("data");
            }

            if (mBundle.getSerializable("userId") != null)
            {
                userId = (String) mBundle.getSerializable("userId");
            }
        }
        // Must run after flag and outDrugs are set: it picks the preset array by flag, and
        // Item.getView checks outDrugs.
        fillEvaluation(defaultList);
    }

    @Override
    public int getOptionMenuId()
    {
        return R.menu.activity_save_tag_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.save_tag_menu:
            add();
            break;
        }
        return true;
    }

    private void add()
    {
        // Offline, nothing is saved, not even to the local store, and the typed text is not added
        // to data.
        if (!ServerLayer.isNetworkAvailable(AddTagActivity.this))
        {
            Toast.makeText(AddTagActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
        } else
        {
            // Typed text is appended to the picked names before the empty check, so typing alone
            // is enough to save. A second save (after a failed one) drops the copy it added before.
            if (!TextUtils.isEmpty(editText.getText().toString()))
            {
                deleteData(new AllergicDrug(editText.getText().toString()));
                addData(new AllergicDrug(editText.getText().toString()));
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("flag", flag);

            // For example, with no tag tapped and a blank text field the array is empty, so only
            // the toast is shown.
            if (getDrugNames().length() == 0)
            {
                Toast.makeText(AddTagActivity.this, "未添加药物，请添加!", Toast.LENGTH_SHORT).show();
            } else
            {
                if (userId == null)
                {
                    final TagDao tagDao = new TagDao(this);
                    final Intent intent = new Intent(AddTagActivity.this, ListShowActivity.class);
                    try
                    {
                        // The names are read back from the array's JSON text. A JSONException is
                        // only printed; the names after it are not stored, but the screen still
                        // moves on.
                        JSONArray getName = new JSONArray(getDrugNames().toString());
                        for (int i = 0; i < getName.length(); i++)
                        {
                            // Each stored Tag pairs one name with the current flag.
                            tagDao.saveOrUpdate(new Tag(getName.getString(i), flag));
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // ListShowActivity receives the names as JSON text, such as ["A","B"], along
                    // with the flag.
                    intent.putExtra("getDrugNames", getDrugNames().toString());
                    intent.putExtra("flag", flag);
                    startActivity(intent);
                    finish();
                } else
                {
                    // For example, flag 2 with picks A and B posts familyHistory=["A","B"]
                    // together with flag=2 and userId.
                    if (flag == 0)
                    {
                        params.put("drugAllergy", getDrugNames());
                    }

                    if (flag == 1)
                    {
                        params.put("pastHistory", getDrugNames());
                    }

                    if (flag == 2)
                    {
                        params.put("familyHistory", getDrugNames());
                    }

                    if (flag == 3)
                    {
                        params.put("otherAllergy", getDrugNames());
                    }

                    if (userId != null)
                    {
                        params.put("userId", userId);
                        NetAccess.postForJSONResult("saveUserInfo.action", params, new Callback<JSONObject>(mainHandler) {
                            @Override
                            public void onSuccess(JSONObject result)
                            {
                                // ListShowActivity is opened in query mode for this user, and this
                                // screen closes.
                                Intent intent = new Intent(AddTagActivity.this, ListShowActivity.class);
                                intent.putExtra("query", "query");
                                intent.putExtra("userId", userId);
                                intent.putExtra("flag", flag);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onFail(JSONObject result, Throwable e, String msg)
                            {

                            }
                        }, true);
                    }
                }

            }
        }
    }

    /**
     * A new array is built on every call, in the order of data, so each caller sees the current
     * picks.
     */
    private JSONArray getDrugNames()
    {
        JSONArray result = new JSONArray();

        for (AllergicDrug drug : data)
        {
            result.put(drug.getName());
        }

        return result;
    }

    private void fillEvaluation(ViewGroup container)
    {
        // Flags 1 and 2 share the same preset array.
        String[] defaultDrugs = null;
        if (flag == 0)
        {
            defaultDrugs = getResources().getStringArray(R.array.add_drug_array);
        }

        if (flag == 1)
        {
            defaultDrugs = getResources().getStringArray(R.array.add_family_array);
        }

        if (flag == 2)
        {
            defaultDrugs = getResources().getStringArray(R.array.add_family_array);
        }

        if (flag == 3)
        {
            defaultDrugs = getResources().getStringArray(R.array.allergy_items);
        }

        items.clear();

        // An empty preset array hides the tag area. Otherwise the old views are removed first, so
        // calling this again does not stack duplicate tags.
        if (defaultDrugs.length == 0)
        {
            container.setVisibility(View.GONE);
        } else
        {
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);
            for (int i = 0; i < defaultDrugs.length; i++)
            {
                Item item = new Item(defaultDrugs[i]);
                items.add(item);

                container.addView(item.getView());
            }
        }
    }

    /**
     * Duplicates are not checked here; only add() removes a prior copy of the typed text before
     * adding it again.
     */
    public void addData(AllergicDrug allergicDrug)
    {
        data.add(allergicDrug);
    }

    /**
     * Only the first entry with a matching name is removed; TextUtils.equals also matches two null
     * names. The break ends the for-each loop right after the removal, so the loop does not go on
     * over a list that has just changed.
     */
    public void deleteData(AllergicDrug allergicDrug)
    {
        for (AllergicDrug p : data)
        {
            if (TextUtils.equals(allergicDrug.getName(), p.getName()))
            {
                data.remove(p);
                break;
            }
        }
    }

    /**
     * One preset tag: its inflated view plus a checked state that onClick toggles.
     */
    public class Item implements View.OnClickListener
    {
        private final String evaluation;

        private boolean isChecked = false;
        private TextView textView = null;

        public Item(String evaluation)
        {
            this.evaluation = evaluation;
        }

        public View getView()
        {
            // The view is inflated on the first call and then reused, so the listener and styling
            // are set only once.
            if (textView == null)
            {
                textView = (TextView) getLayoutInflater().inflate(R.layout.activity_drug_tags, null);
                textView.setText(evaluation);
                if (outDrugs.contains(evaluation))
                {
                    textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
                    textView.setTextColor(getResources().getColor(R.color.white));
                } else
                {
                    textView.setOnClickListener(this);
                }
            }
            return textView;
        }

        @Override
        public void onClick(View v)
        {

            // Checking adds the tag's text to data; unchecking removes one entry with that text,
            // and restores the unselected colours.
            isChecked = !isChecked;
            if (isChecked)
            {
                textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.white));
                addData(new AllergicDrug(textView.getText().toString()));
            } else
            {
                textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_bg));
                textView.setTextColor(getResources().getColor(R.color.light_blue));
                deleteData(new AllergicDrug(textView.getText().toString()));
            }
        }
    }

    @Override
    public void finish()
    {
        // Every finish, including after save, returns RESULT_OK and the picked names as JSON text
        // under "getDrugNames".
        Intent it = new Intent();
        it.putExtra("getDrugNames", getDrugNames().toString());
        setResult(RESULT_OK, it);
        super.finish();
    }
}
