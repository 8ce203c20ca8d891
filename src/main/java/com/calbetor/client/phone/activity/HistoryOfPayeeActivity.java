/*
 * Lists locally stored payees. initControl attaches the adapter and then loads the data once:
 * every record from PayeeDao is copied into a new Payee carrying bank name, card number and user
 * name, and added to the adapter.
 */
package com.calbetor.client.phone.activity;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.Payee;
import com.calbetor.client.bussiness.dao.PayeeDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.HistoryOfPayeeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.ZrcListView;

/**
 * 历史收款人
 */
@ContentView(R.layout.activity_select_bank)
public class HistoryOfPayeeActivity extends BaseActivity {
    @ViewInject(R.id.bank_list)
    private ZrcListView listView;

    private HistoryOfPayeeAdapter adapter;


    @Override
    public void initControl() {
        // The adapter is attached before loading, so the rows added in loadData appear in the
        // list.
        adapter = new HistoryOfPayeeAdapter(this);
        listView.setAdapter(adapter);
        loadData();
    }

    private void loadData() {
        PayeeDao payeeDao = new PayeeDao(HistoryOfPayeeActivity.this);
        List<Payee> list = new ArrayList<>();
        // The empty list is replaced by findAll's result; a null or empty result adds no rows.
        list = payeeDao.findAll();

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Only these three fields are copied, so any other Payee fields keep their
                // defaults.
                Payee payees = new Payee();
                payees.setBankName(list.get(i).getBankName());
                payees.setCardNumber(list.get(i).getCardNumber());
                payees.setUserName(list.get(i).getUserName());
                adapter.addData(payees);
            }
        }


    }

}
