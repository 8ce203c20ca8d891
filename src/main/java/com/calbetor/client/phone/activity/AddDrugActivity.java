/*
 * Lets the user choose allergy drugs from preset tags or type a name, and saves them to the
 * server. Tags for drugs passed in as "data" are shown already chosen and cannot be tapped. The
 * other tags toggle names in and out of the data list, and the menu action sends that list as a
 * JSON array. Every close returns the list as a JSON string. An optional redirect class name, with
 * its bundle, is opened on back, on the navigation button or after saving.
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
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class AddDrugActivity extends BaseActivity {
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	@ViewInject(R.id.activity_add_drug_flowlayout)
	private ViewGroup defaultList;

	@ViewInject(R.id.activity_add_drug_edit_text)
	private EditText editText;

	private String redirect;
	
	private Bundle redirectBundle;
	
	private String userId;
	private List<Item> items = new ArrayList<>();
	AllergicDrug allergicDrug;
	private List<AllergicDrug> data = new ArrayList<AllergicDrug>();
	/**
	 * Names passed in by the caller. These show as chosen but are never added to data, so they are
	 * not part of what gets sent.
	 */
	private ArrayList<String> outDrugs = new ArrayList<String>();
	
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

	@Override
	public void initControl() {
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// The redirect extra is read only when it is present, so redirectTo has nothing to
			// open otherwise.
			if(bundle.getSerializable("redirect")!=null){
				redirect = getIntent().getStringExtra("redirect");
				redirectBundle = getIntent().getParcelableExtra("redirect_bundle");
			}
			if(bundle.getSerializable("data")!=null){
				outDrugs = bundle.getStringArrayList("data");
			}
		}
		fillEvaluation(defaultList);
		userId=PrefUtil.getString(this, "userId");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				redirectTo();
				finish();
			}
		});
	}

	@Override
	public void finish() {
		Intent it = new Intent();
		// Names A and B give the extra the string ["A","B"], and an empty list gives "[]".
		it.putExtra("getDrugNames", getDrugNames().toString());
		setResult(RESULT_OK,it);
		super.finish();
	}
	
	/**
	 * The typed name is appended once: a repeated tap drops the copy it added before.
	 */
	private void add(){
		// Nothing is saved while offline, and the typed name is not added either.
		if (!ServerLayer.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
		} else {
			if(!TextUtils.isEmpty(editText.getText().toString())){
				deleteData(new AllergicDrug(editText.getText().toString()));
				addData(new AllergicDrug(editText.getText().toString()));
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userId", userId);
			params.put("flag", 0);
			// An empty list shows a message and sends no request.
			if(getDrugNames().length() == 0){
				Toast.makeText(this, "未添加药物，请添加!", Toast.LENGTH_SHORT).show();
			}else{
				params.put("drugAllergy", getDrugNames());
				NetAccess.postForJSONResult("saveUserInfo.action",params, new Callback<JSONObject>(mainHandler) { 
				@Override
				public void onSuccess(JSONObject result) {
					// After a save the target is always AllergicDrugActivity, though any redirect
					// bundle received earlier still goes with it.
					redirect=(AllergicDrugActivity.class.getName());
					redirectTo();
					finish();
				}
	
				@Override
				public void onFail(JSONObject result, Throwable e, String msg) {
					Toast.makeText(AddDrugActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
				}
			}, true);
		}
	}
}

	private void fillEvaluation(ViewGroup container) {
		String[] defaultDrugs = getResources().getStringArray(R.array.add_drug_array);
		// Rebuilds both the tag views and items, so calling it again does not duplicate tags. An
		// empty preset array hides the container.
		items.clear();
		if (defaultDrugs.length == 0) {
			container.setVisibility(View.GONE);
		} else {
			container.removeAllViews();
			container.setVisibility(View.VISIBLE);
			for (int i = 0; i < defaultDrugs.length; i++) {
				Item item = new Item(defaultDrugs[i]);
				items.add(item);
				container.addView(item.getView());
			}
		}
	}

	public class Item implements View.OnClickListener {
		private final String evaluation;

		private boolean isChecked = false;

		private TextView textView = null;

		public Item(String evaluation) {
			this.evaluation = evaluation;
		}

		public View getView() {
			// The view is built once and reused, so its style and listener are set only on the
			// first call.
			if (textView == null) {
				textView = (TextView) getLayoutInflater().inflate(R.layout.activity_drug_tags, null);
				textView.setText(evaluation);
				if(outDrugs.contains(evaluation)){
					textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
					textView.setTextColor(getResources().getColor(R.color.white));
				}else{
					textView.setOnClickListener(this);
				}
			}
			return textView;
		}

		@Override
		public void onClick(View v) {
			// Checking adds the tag's name to data, and unchecking removes the first entry with
			// that name.
			isChecked = !isChecked;
			if (isChecked) {
				textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_blue_bg));
				textView.setTextColor(getResources().getColor(R.color.white));
				addData(new AllergicDrug(textView.getText().toString()));
			}else {
				textView.setBackground(getResources().getDrawable(R.drawable.round_light_blue_bg));
				textView.setTextColor(getResources().getColor(R.color.light_blue));
				deleteData(new AllergicDrug(textView.getText().toString()));
			}
		}
	}
	
	private boolean redirectTo() {
		if (redirect == null)
			return false;
		try {
			// An unknown class name becomes an IllegalArgumentException carrying that name.
			Intent intent = new Intent(this, Class.forName(redirect));
			if (redirectBundle != null)
				intent.putExtras(redirectBundle);
			startActivity(intent);
			return true;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(redirect);
		}
	}
	private JSONArray getDrugNames() {
		JSONArray result = new JSONArray();
		// Names follow the order in which they were chosen.
		for (AllergicDrug drug : data) {
			result.put(drug.getName());
		}
		return result;
	}
	
	public void addData(AllergicDrug allergicDrug) {
		data.add(allergicDrug);
	}
	public void deleteData(AllergicDrug allergicDrug) {
		for (AllergicDrug drug : data) {
			if (TextUtils.equals(allergicDrug.getName(), drug.getName())) {
				data.remove(drug);
				// Stopping after one removal keeps the for-each loop from continuing over a list
				// it has just changed, which would throw ConcurrentModificationException. It also
				// means only one duplicate is removed per call.
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the redirect target opens if one was given.
		redirectTo();
		finish();
	}

}
