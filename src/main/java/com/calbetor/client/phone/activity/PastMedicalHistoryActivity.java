/*
 * Shows the logged-in patient's past medical history as a pull-to-refresh list, and sends the user
 * to the add screen when there is none. initControl reads userId from preferences, wires the
 * list's refresh listener to refresh() and starts a first refresh. refresh() posts userId and flag
 * to the server and rebuilds the adapter from each "pastHistory" array in the reply. The add
 * screen is opened from the menu and from an empty or unreadable reply, and a RESULT_OK coming
 * back reloads the list.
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
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.PastMedicalHistory;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.PastMedicalHistoryAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class PastMedicalHistoryActivity extends BaseActivity {
  /**
   * Bound to the main looper whichever thread loads the class, and passed to the network Callback.
   */
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  @ViewInject(R.id.activity_allergic_drug_list)
  private ZrcListView listView;
  @ViewInject(R.id.image)
  private ImageView image;
  private PastMedicalHistoryAdapter adapter;
  //患者id
  private String userId;

  @Override
  public int getLayoutId() {
    return R.layout.activity_allergic_drug;
  }

  @Override
  public void initControl() {
    // Read once here. Every refresh sends this value, so a change in preferences is only seen by a
    // new instance.
    userId=PrefUtil.getString(this,"userId");
    // 自定义Header
    SimpleHeader header = new SimpleHeader(this);
    listView.setHeadable(header);
    // 自定义Footer
    SimpleFooter footer = new SimpleFooter(this);
    listView.setFootable(footer);
    // 下拉刷新事件回调（可选）
    listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
      @Override
      public void onStart() {
        refresh();
      }
    });
    // No paging is done; refresh() replaces the whole list each time.
    listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
      @Override
      public void onStart() {

      }
    });
    adapter = new PastMedicalHistoryAdapter(this);
    listView.setAdapter(adapter);
    listView.setEmptyView(image);
    listView.refresh();
  }

  @Override
  public int getOptionMenuId() {
    return R.menu.past_medical_history_menu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.past_medical_history_menu_add:
        Intent intent=new Intent(this, AddMedicalHistoryActivity.class);
        intent.putExtra("redirect", PastMedicalHistoryActivity.class.getName());
        // The current rows are handed over under "data" and this class name under "redirect".
        // finish() follows, so this instance is gone when the add screen closes.
        intent.putStringArrayListExtra("data", adapter.getData());
        startActivityForResult(intent, 1001);
        finish();
        break;
    }
    return true;
  }

  protected void refresh() {
    Map params = new HashMap();
    // flag is sent as the number 1; the raw Map allows mixing it with the String userId.
    params.put("flag", 1);
    params.put("userId",userId);
    NetAccess.postForJSONResult("findUserInfoById.action", params, new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
      @Override
      public void onSuccess(JSONObject result) {
        // A null reply counts as a failed refresh and opens the add screen under request 1001,
        // whose RESULT_OK reload is handled in onActivityResult.
        if (result == null) {
          listView.setRefreshFail();
          listView.stopLoadMore();
          Intent intent = new Intent(PastMedicalHistoryActivity.this, AddMedicalHistoryActivity.class);
          intent.putExtra("", "");
          startActivityForResult(intent, 1001);
        } else {
          // Needs a "List" array. Without one, the list and refresh indicator are left as they
          // were.
          if (result.optJSONArray("List") != null) {
            JSONArray recipeArray = result.optJSONArray("List");
            adapter.clearData();
            // Each List entry adds all its pastHistory strings, so entries with ["a","b"] and
            // ["c"] give three rows in that order.
            for (int i = 0; i < recipeArray.length(); i++) {
              // An entry without a "pastHistory" array throws and opens the add screen, and the
              // loop moves on to the next entry, so rows from the other entries are still kept.
              try {
                JSONArray drugs = recipeArray.getJSONObject(i).getJSONArray("pastHistory");
                for (int j = 0; j < drugs.length(); j++) {
                  //获取到所有的所要的数据
                  adapter.addData(new PastMedicalHistory(drugs.getString(j)));
                }
              } catch (Exception e) {
                //若没有既往病史则跳转到添加病史界面
                Intent intent = new Intent(PastMedicalHistoryActivity.this, AddMedicalHistoryActivity.class);
                intent.putExtra("", "");
                startActivityForResult(intent, 1001);
              }
            }
            adapter.notifyDataSetChanged();
            // Reached even when every entry failed, which leaves an empty adapter.
            listView.setRefreshSuccess();
          }
        }
      }

      @Override
      public void onFail(JSONObject result, Throwable e, String msg) {
        listView.setRefreshFail();
        Toast.makeText(PastMedicalHistoryActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
      }
    }, true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Reloads the list once the add screen saved (RESULT_OK). Backing out of it doesn't reload, as
    // a reload without history would open the add screen again.
    if (resultCode == RESULT_OK) {
      listView.refresh();
    }
  }
}
