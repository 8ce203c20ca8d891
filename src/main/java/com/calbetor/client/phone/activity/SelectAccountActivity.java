/*
 * Lists the accounts in the local database that belong to the user id saved in preferences, and
 * shows the no-data image when none match. refresh reads all stored accounts and copies only the
 * id, real name and account fields of the matching ones into new adapter rows.
 */
package com.calbetor.client.phone.activity;

import android.widget.ImageView;
import android.widget.ListView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.SelectAccount;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.SelectAccountDao;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.SelectAccountAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_select_account)
public class SelectAccountActivity extends BaseActivity {
	@ViewInject(R.id.activity_select_account_list)
	private ListView listView;
	@ViewInject(R.id.no_data)
	private ImageView noData;
	private SelectAccountAdapter adapter;
	private User user;

	@Override
	public void initControl() {
		// The list shows noData on its own whenever the adapter reports zero items.
		listView.setEmptyView(noData);
		adapter = new SelectAccountAdapter(this);
		// Runs before setAdapter, so the adapter already holds its rows when it is attached.
		refresh();
		listView.setAdapter(adapter);
	}

	/**
	 * 添加数据
	 */
	public void refresh() {
		UserDao userDao = new UserDao(this);
		user = userDao.findByKey("userId",
				PrefUtil.getString(this, "userId"));
		SelectAccountDao selectAccountDao = new SelectAccountDao(this);
		List<SelectAccount> selectAccounts = new ArrayList<SelectAccount>();
		selectAccounts = selectAccountDao.findAll();
		if (selectAccounts != null && selectAccounts.size() > 0) {
			int i = 0;
			// Each match becomes a new SelectAccount holding only the three copied fields, and
			// non-matching accounts are skipped; three stored accounts with one match give one
			// row.
			for (i = 0; i < selectAccounts.size(); i++) {
				SelectAccount selectAccount = new SelectAccount();
				// Compares each stored account's userId with the value saved under "userId" in
				// preferences.
				if (selectAccounts.get(i).getUserId()
						.equals(PrefUtil.getString(this, "userId"))) {
					selectAccount.setId(selectAccounts.get(i).getId());
					selectAccount.setRealName(selectAccounts.get(i)
							.getRealName());
					selectAccount.setAccounts(selectAccounts.get(i)
							.getAccounts());
					adapter.addData(selectAccount);
				}
			}
		}
	}
}
