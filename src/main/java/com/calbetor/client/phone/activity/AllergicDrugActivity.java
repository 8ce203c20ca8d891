/*
 * Shows the current user's drug allergies in a pull-to-refresh list loaded from the server.
 * initControl reads userId from preferences, wires the header, footer and adapter, and starts a
 * refresh. Each refresh posts findUserInfoById with flag 0 and rebuilds the adapter from every
 * "drugAllergy" array in the reply's "List". The add menu item, a null reply and an unreadable
 * entry each open AddDrugActivity with request code ADD_DRUG; any returned result starts another
 * refresh.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.AllergicDrug;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.AllergicDrugAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class AllergicDrugActivity extends BaseActivity
{
    @ViewInject(R.id.image)
    private ImageView image;

    @ViewInject(R.id.activity_allergic_drug_list)
    private ZrcListView listView;

    private AllergicDrugAdapter adapter;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private String userId;

    /**
     * Request code used for every AddDrugActivity launch from this screen.
     */
    private static final int ADD_DRUG = 1001;

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_allergic_drug;
    }

    @Override
    public int getOptionMenuId()
    {
        return R.menu.allergic_drug_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.allergic_drug_menu_add:
            final Intent intent = new Intent(AllergicDrugActivity.this, AddDrugActivity.class);
            intent.putExtra("redirect", AllergicDrugActivity.class.getName());
            // The add screen gets the names already listed, so it can show them as already picked.
            intent.putStringArrayListExtra("data", adapter.getData());
            startActivityForResult(intent, ADD_DRUG);
            finish();
            break;
        }

        return true;
    }

    @Override
    public void initControl()
    {
        // Read once here; the same id goes to the adapter and into every refresh request.
        userId = PrefUtil.getString(AllergicDrugActivity.this, "userId");

        SimpleHeader header = new SimpleHeader(this);
        listView.setHeadable(header);
        SimpleFooter footer = new SimpleFooter(this);
        listView.setFootable(footer);

        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {

            @Override
            public void onStart()
            {
                refresh();
            }
        });

        adapter = new AllergicDrugAdapter(this);
        adapter.getUserId(userId);
        listView.setAdapter(adapter);
        // The image is shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(image);

        // This fires the refresh-start listener, which calls refresh().
        listView.refresh();
    }

    protected void refresh()
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Flag 0 asks for the drug-allergy data.
        params.put("flag", 0);
        params.put("userId", userId);
        NetAccess.postForJSONResult("findUserInfoById.action", params, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result)
            {
                // A null reply is treated as having no data: the refresh is marked failed and the
                // add screen opens.
                if (result == null)
                {
                    listView.setRefreshFail();
                    final Intent intent = new Intent(AllergicDrugActivity.this, AddDrugActivity.class);
                    intent.putExtra("", "");
                    startActivityForResult(intent, ADD_DRUG);
                    finish();
                } else
                {
                    // Replies without a "List" array change nothing, and the refresh is not marked
                    // as done.
                    if (result.optJSONArray("List") != null)
                    {
                        JSONArray listArray = result.optJSONArray("List");
                        // The old rows are cleared before appending, so repeated refreshes don't
                        // duplicate names.
                        adapter.cleanData();
                        for (int i = 0; i < listArray.length(); i++)
                        {
                            try
                            {
                                // Each entry's names are appended in order; for example, List
                                // [{"drugAllergy":["A","B"]},{"drugAllergy":["C"]}] gives rows A,
                                // B, C.
                                JSONArray drugs = listArray.getJSONObject(i).getJSONArray("drugAllergy");

                                for (int j = 0; j < drugs.length(); j++)
                                {
                                    adapter.addData(new AllergicDrug(drugs.getString(j)));
                                }
                            } catch (Exception e)
                            {
                                // An entry without a readable drugAllergy array opens the add
                                // screen, but the loop still goes on with the later entries.
                                final Intent intent = new Intent(AllergicDrugActivity.this, AddDrugActivity.class);
                                intent.putExtra("", "");
                                startActivityForResult(intent, ADD_DRUG);
                                finish();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        listView.setRefreshSuccess();
                    }
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg)
            {
                listView.setRefreshFail();
                Toast.makeText(AllergicDrugActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The list reloads whatever the request or result code is.
        super.onActivityResult(requestCode, resultCode, data);
        listView.refresh();
    }
}
