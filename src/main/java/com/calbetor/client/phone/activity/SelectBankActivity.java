/*
 * Shows the banks stored in the local database as a list of their icon names, loaded once when the
 * screen starts.
 */
package com.calbetor.client.phone.activity;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.Bank;
import com.calbetor.client.bussiness.dao.BankDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.SelectBankAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.ZrcListView;

@ContentView(R.layout.activity_select_bank)
public class SelectBankActivity extends BaseActivity {
	@ViewInject(R.id.bank_list)
	private ZrcListView listView;
	private SelectBankAdapter adapter;

	@Override
	public void initControl() {
		adapter = new SelectBankAdapter(this);
		// The adapter is attached before loading, so loadData adds rows to an adapter the list
		// already uses.
		listView.setAdapter(adapter);

		loadData();
	}

	/**
	 * 添加数据
	 */
	private void loadData() {
		BankDao bankDao = new BankDao(this);
		List<Bank> banks = new ArrayList<Bank>();
		banks = bankDao.findAll();
		// A null or empty result leaves the adapter empty; otherwise each bank's icon name is
		// added in the order the database returns them.
		if (banks != null && banks.size() > 0) {
			int i = 0;
			for (i = 0; i < banks.size(); i++) {
				adapter.addData(banks.get(i).getIconName());
			}
		}
	}
}
