/*
 * Backs a list of account statement entries. Callers clear the entries and add new ones, and an
 * entry whose pay ID is already present is skipped. Neither addData nor cleanData notifies the
 * list, so callers must call notifyDataSetChanged afterwards. getView binds recycled rows through
 * xUtils injection, then formats the date, fee and colour. A tap opens one of two detail screens,
 * chosen by the pay status.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.AccountDetails;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BillDetailsActivity;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AccountDetailsAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    /**
     * Kept in insertion order. Adding through addData keeps each pay ID at most once.
     */
    private List<AccountDetails> data = new ArrayList<AccountDetails>() ;
    private Activity context;
    public AccountDetailsAdapter(Activity context){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    public void cleanData(){
        this.data.clear();
    }
    public void addData(AccountDetails accountDetails){
        // When two entries share a pay ID, the first one added is kept.
        if(!this.alreadyContain(accountDetails)){
            this.data.add(accountDetails);
        }
    }
    /**
     * A linear scan comparing pay IDs with ==. Each add costs O(n), so adding n entries costs
     * O(n²).
     */
    private boolean alreadyContain(AccountDetails accountDetails){
        boolean alreadyContain = false;
        for(AccountDetails item : this.data){
            if(item.getPayId() == accountDetails.getPayId()){
                alreadyContain = true;
                break;
            }
        }
        return alreadyContain;
    }
    @Override
    public int getCount() {
        return this.data.size();
    }
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The row ID is just the position, so it changes when entries are cleared and added again.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The view is inflated without a parent. The holder's annotated fields are injected once
        // per new row and stored as the tag, and recycled rows take them back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.account_details_list_item, null);

            holder = new ViewHolder();
            x.view().inject(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AccountDetails accountDetails = this.data.get(position);


        holder.payType.setText(accountDetails.getPayTypeCN());

        // Keeps the first 16 characters, which for a yyyy-MM-dd HH:mm:ss value is up to the
        // minute. A shorter string throws StringIndexOutOfBoundsException.
        holder.date.setText(accountDetails.getCreateDate().substring(0,16));
        // An empty fee is shown as is. With pay status "1" the row shows 未付款 instead of an amount.
        // Otherwise the fee is parsed as a double and shown with two decimals, for example "12.5"
        // becomes ¥12.50.
        if(accountDetails.getFee().equals("")){
            holder.consultingFees.setText(accountDetails.getFee());
        }else {
            if (accountDetails.getPayStatus().equals("1")){
                holder.consultingFees.setText("未付款");
            }else {
                DecimalFormat df=new DecimalFormat("0.00");
                holder.consultingFees.setText("¥"+df.format(Double.valueOf(accountDetails.getFee())));
            }
        }
        //充值明细字体为绿色，其他为红色
        if(accountDetails.getPayType().equals("recharge")){
            // The colour is set on both branches because a recycled row would otherwise keep the
            // previous entry's colour.
            holder.consultingFees.setTextColor(context.getResources().getColor(R.color.light_green));
        }else {holder.consultingFees.setTextColor(context.getResources().getColor(R.color.theme_red));}

        // A new listener is set on every bind so it captures this row's entry, not the entry the
        // recycled view showed before.
        holder.all.setOnClickListener(new OnClickListener() {//点击账户明细进行跳转
            @Override
            public void onClick(View v) {
                if(accountDetails.getPayStatus().equals("1")){
                    // Unpaid entries pass their IDs as strings and start the screen for a result
                    // with request code 10001, so the hosting activity's onActivityResult receives
                    // the outcome.
                    Intent intent = new Intent(context,BillDetailsNoPayActivity.class);
                    intent.putExtra("fee",accountDetails.getFee());
                    intent.putExtra("seqId",String.valueOf(accountDetails.getSeqId()));
                    intent.putExtra("createDate",accountDetails.getCreateDate());
                    intent.putExtra("payId",String.valueOf(accountDetails.getPayId()));
                    intent.putExtra("payStauts",accountDetails.getPayStatus());
                    context.startActivityForResult(intent,10001);
                }else {
                    // Paid entries pass their extras with their own getter types, not converted to
                    // strings, so the receiving screen must read each extra with the matching
                    // getter.
                    Intent intent = new Intent(context, BillDetailsActivity.class);
                    intent.putExtra("fee",accountDetails.getFee());
                    intent.putExtra("createDate",accountDetails.getCreateDate());
                    intent.putExtra("payId",accountDetails.getPayId());
                    intent.putExtra("balance",accountDetails.getBalance());
                    intent.putExtra("trsMessage",accountDetails.getTrsMessage());
                    intent.putExtra("seqId",accountDetails.getSeqId());
                    intent.putExtra("payStauts",accountDetails.getPayStatus());
                    intent.putExtra("billAmount",accountDetails.getBillAmount());
                    intent.putExtra("payFeepayFee",accountDetails.getPayFee());
                    intent.putExtra("payReplaceFee",accountDetails.getPayReplaceFee());
                    intent.putExtra("payOnlineFee",accountDetails.getPayOnlineFee());
                    intent.putExtra("payType",accountDetails.getPayType());
                    intent.putExtra("payChannelCN",accountDetails.getPayChannelCN());
                    context.startActivity(intent);
                }

            }
        });
        return convertView;
    }

    /**
     * Holds the row's injected views so getView skips lookups on recycled rows.
     */
    public final class ViewHolder {
        @ViewInject(R.id.account_payType)
        private TextView payType;
        @ViewInject(R.id.date)
        private TextView date;
        @ViewInject(R.id.consulting_fees)
        private TextView consultingFees;
        public int position;

        @ViewInject(R.id.account_payStatusCN)
        private TextView payStatusCN;
        @ViewInject(R.id.account_all)
        private RelativeLayout all;
    }
}
