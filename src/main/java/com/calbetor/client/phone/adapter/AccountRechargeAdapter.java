/*
 * Shows recharge offers as selectable tiles with one highlighted position. Offers are added
 * through addData, and an offer whose market ID is already present is skipped. The host must call
 * setMoney before the list is first drawn, because binding the selected row writes its amount into
 * the host's money label. Tapping a tile, or calling changeBackground, moves the highlight and
 * redraws the list.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.AccountRecharge;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AccountRechargeAdapter extends BaseAdapter{
    private final LayoutInflater inflater;
    private List<AccountRecharge> data = new ArrayList<AccountRecharge>() ;
    private Activity context;
    /**
     * Index of the highlighted offer. It starts at 0, so the first offer is selected before any
     * tap.
     */
    public int selectedPosition = 0;// 选中的位置

    /**
     * These views belong to the host screen and are supplied through setMoney.
     */
    private TextView money;
    private EditText edi_money;

    public AccountRechargeAdapter(Activity context){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    public void cleanData(){
        this.data.clear();
    }
    public void addData(AccountRecharge accountDetails){
        if(!this.alreadyContain(accountDetails)){
            this.data.add(accountDetails);
        }
    }
    private boolean alreadyContain(AccountRecharge accountDetails){
        boolean alreadyContain = false;
        for(AccountRecharge item : this.data){
            // Offers are compared by market ID with ==, and the first offer with a given ID is
            // kept.
            if(item.getMarketId() == accountDetails.getMarketId()){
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
        return position;
    }
   
   /**
    * Must run before the first getView, which writes to money for the selected row.
    */
   public void setMoney(TextView money, EditText edi_money) {
        this.money = money;
        this.edi_money = edi_money;
    }
    
   /**
    * Selects an offer from code and redraws, so the next bind of that row updates the money label.
    */
   public void changeBackground(int num) {
        selectedPosition = num;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.activity_account_recharge_item, null);

            holder = new ViewHolder();
            x.view().inject(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AccountRecharge accountRecharge = this.data.get(position);

        // Each <br> in the name becomes a line break, so "A<br>B" is shown on two lines.
        String markeName = accountRecharge.getMarketName().replaceAll("<br>","\n");
        holder.conditionAmount.setText(markeName);
       //选中项背景
       if(selectedPosition==position){
          holder.check.setBackground(context.getResources().getDrawable(R.color.red2));
           holder.conditionAmount.setTextColor(context.getResources().getColor(R.color.white));
          money.setText("¥" + accountRecharge.getConditionAmount());
       }else{
           //其他项背景
           holder.check.setBackground(context.getResources().getDrawable(R.drawable.round_red_fill_white));
           holder.conditionAmount.setTextColor(context.getResources().getColor(R.color.red1));
       }
       
        holder.check.setOnClickListener(new OnClickListener() {//点击选中充值项
            @Override
            public void onClick(View v) {
                // A tap selects this offer, redraws the highlight and shows its amount. It also
                // empties the custom amount field and clears its focus, so the preset amount
                // replaces any typed amount.
                selectedPosition=position;
                notifyDataSetChanged();
                money.setText("¥" + accountRecharge.getConditionAmount());
                edi_money.setText("");
                edi_money.clearFocus();
            }
        });
        return convertView;
    }

    /**
     * Holds the row's injected views so getView skips lookups on recycled rows.
     */
    public final class ViewHolder {
        @ViewInject(R.id.condition_amount)
        private TextView conditionAmount;
        public int position;
        @ViewInject(R.id.check)
        private LinearLayout check;

    }
}
