/*
 * Shows one category of a patient's health tags (allergic drugs, past history, family history or
 * allergic items), chosen by an integer flag in the launching intent's extras. initControl reads
 * the extras in a fixed order: the flag comes first, because it sets the title and decides which
 * field ListShow and queryShowListData read. It then fills the list either from locally stored
 * tags or, when a "query" extra is present, from the server. The menu's add item opens
 * AddTagActivity with the current names, and finish hands those names and the flag back to the
 * caller.
 */
package com.calbetor.client.phone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.AllergicDrug;
import com.calbetor.client.bussiness.bean.Tag;
import com.calbetor.client.bussiness.dao.TagDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.AllergicDrugAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.ZrcListView;

/*
 * 用于展示他过敏药物，即往病史
 */

@ContentView(R.layout.activity_allergic_drug) 
public class ListShowActivity extends BaseActivity {
	
	@ViewInject(R.id.activity_allergic_drug_list)
	private ZrcListView listView;
	
	@ViewInject(R.id.image)
	private ImageView image;
	
	/**
	 * Request code for AddTagActivity, checked in onActivityResult.
	 */
	private static final int ADD_DRUG = 1001;
	private AllergicDrugAdapter adapter;
	
	private int result = 0;
	private String getDrugNames ;
	private Handler mainHandler;
	private String userId;
	/**
	 * 0 allergic drugs, 1 past history, 2 family history, 3 allergic items; any other value sets
	 * no title and adds no rows.
	 */
	private int flag;

	public ListShowActivity() {
		super();
		// Bound to the main looper whatever thread constructs the activity; it is handed to the
		// network Callback in queryShowListData.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void initControl() {
		adapter = new AllergicDrugAdapter(this);
		listView.setAdapter(adapter);
		Bundle mBundle = this.getIntent().getExtras();		
		if (mBundle != null) {//接收到的数据不为空
			if (mBundle.getSerializable("flag") != null) {
				flag = (Integer) mBundle.getSerializable("flag");

				if (flag==0) {
					this.setTitle("过敏药物");
				}
				if (flag==1) {
					this.setTitle("既往病史");
				}
				if (flag==2) {
					this.setTitle("家族病史");
				}
				if (flag==3) {
					this.setTitle("过敏物品");
				}	
				
			}
			// Read after the flag, because ListShow picks the Tag getter by flag.
			if (mBundle.getSerializable("getDrugNames") != null) {
				getDrugNames = (String) mBundle.getSerializable("getDrugNames");
				ListShow();
			}
			if (mBundle.getSerializable("userId") != null) {
				userId = (String) mBundle.getSerializable("userId");
				adapter.getUserId(userId);
				adapter.getFlag(flag);
			}
			// Relies on userId from the step above, which queryShowListData sends; if getDrugNames
			// is also present, a successful query clears the locally loaded rows and replaces
			// them.
			if (mBundle.getSerializable("query") != null) {
				queryShowListData();
			}
		}
		
	}
	
	
	private void queryShowListData() {//就诊人个人病史查询
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("flag", flag);
		params.put("userId", userId);
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				this.getString(R.string.loading));
		NetAccess.postForJSONResult("findUserInfoById.action", params,
				new Callback<JSONObject>(mainHandler) {
					@Override
					public void onSuccess(JSONObject result) {
						progressDialog.dismiss();
						// A missing or non-array "List" leaves the current rows untouched.
						if (result != null && result.optJSONArray("List") != null) {
							JSONArray listArray = result.optJSONArray("List");
							adapter.cleanData();
							adapter.notifyDataSetChanged();
							
							for (int i = 0; i < listArray.length(); i++) {
								JSONArray data = null;
								try {
									// Each entry stores its tags as a JSON array encoded in a
									// string field picked by flag, so a value of ["penicillin"]
									// gives one row.
									if (flag==0) {
										data = new JSONArray(listArray.getJSONObject(i).optString("drugAllergy"));
									}
									if (flag==1) {
										data = new JSONArray(listArray.getJSONObject(i).optString("pastHistory"));
									}
									if (flag==2) {
										data = new JSONArray(listArray.getJSONObject(i).optString("familyHistory"));
									}
									if (flag==3) {
										data = new JSONArray(listArray.getJSONObject(i).optString("otherAllergy"));
									}
									
									// An empty array returns from onSuccess, so later entries of
									// List are skipped too; a flag outside 0–3 leaves data null,
									// and the resulting exception ends the loop the same way
									// through the catch.
									if (data.length()==0) {
										return;
									}
									
									for (int j = 0; j < data.length(); j++) {
										adapter.addData(new AllergicDrug(data.getString(j)));
									}
								} catch (Exception e) {
									return;
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
					@Override
					public void onFail(JSONObject result, Throwable e, String msg) {
						progressDialog.dismiss();
					}
				}, true);
	}

	
	
	
	@Override
	public int getOptionMenuId() {
		return R.menu.allergic_drug_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// finish() runs right after the editor starts, so this screen's caller gets the current
		// names at once rather than after AddTagActivity returns.
		if (item.getItemId() == R.id.allergic_drug_menu_add) {// 添加过敏药物
			Intent intent = new Intent(this, AddTagActivity.class);
			intent.putStringArrayListExtra("data", adapter.getData());
			intent.putExtra("userId", userId);
			intent.putExtra("flag", flag);
			// 设置回调码
			startActivityForResult(intent, ADD_DRUG);
			finish();
		}
		return true;
	}
	
	//添加过敏数据
	private void ListShow() {
		try {
			TagDao tagDao = new TagDao(this);
			List<Tag> list = new ArrayList<Tag>();
			list = tagDao.findAll();
			adapter.cleanData();
			adapter.notifyDataSetChanged();
			adapter.getFlag(flag);
			// Exactly one value is put per tag, so json.getString(i) reads the name just added and
			// empty names are skipped; a JSONException, for example when a flag outside 0–3 leaves
			// index i unset, stops the loop, but the list is still refreshed below.
			JSONArray json = new JSONArray();
			if (list!=null&&list.size()>0) {
				for (int i = 0; i < list.size(); i++) {
					if (flag==0) {
						json.put(list.get(i).getDrugAllergyName());
					}
					if (flag==1) {
						json.put(list.get(i).getPastHistoryName());
					}
					if (flag==2) {
						json.put(list.get(i).getFamilyHistoryName());
					}
					if (flag==3) {
						json.put(list.get(i).getAllergyItemsName());
					}	
					if (!json.getString(i).isEmpty()) {
						adapter.addData(new AllergicDrug(json.getString(i)));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

    @Override 
    public void finish(){
    	// Every exit, including Back, hands the current names and flag to the caller as RESULT_OK.
    	result = RESULT_OK;   
        Intent it=new Intent();  
        it.putExtra("getDrugNames",adapter.getDrugNames().toString());
        it.putExtra("flag", flag);
        
        setResult(result, it);  
        
        super.finish();  
        
    } 
    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from the local tag store only when this activity's own launching intent carries
		// getDrugNames; the returned data merely has to have extras.
		if (requestCode == ADD_DRUG) {
			if (data.getExtras() != null) {
				Bundle mBundle = this.getIntent().getExtras();		
				if (mBundle != null) {
					if (mBundle.getSerializable("getDrugNames") != null) {
						getDrugNames = (String) mBundle.getSerializable("getDrugNames");
						ListShow();
					}
				}
			}
		}
	}
	
}
