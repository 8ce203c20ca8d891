/*
 * Shows bill records, one row each, with type, time, signed amount and balance. addData skips a
 * record whose pay id matches one already held, and cleanData empties the list; the owner must
 * call notifyDataSetChanged after either. getView chooses the sign, the amount field and the
 * colour from the pay type.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.BillList;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BillListAdapter extends BaseAdapter{
	
	private Activity context;
	private LayoutInflater inflater;
	private List<BillList> data = new ArrayList<BillList>();
	public BillListAdapter(Activity context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context); 	
	}
	//清空数据
	public void cleanData(){
		this.data.clear();
	}
	//添加数据
	public void addData(BillList value) { 
        if(!this.alreadyContain(value)) { 
            this.data.add(value); 
        }
     
    }
	/**
	 * A linear scan, so adding n records costs on the order of n squared comparisons in total.
	 */
	private boolean alreadyContain(BillList value) { 
        for(BillList temp : this.data) { 
            if(temp.getPayId() == value.getPayId()) { 
                return true; 
            } 
        } 
        return false;  
    }
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override 
    public View getView(int position, View convertView, ViewGroup parent){   
        ViewHolder holder = null; 
        if (convertView == null) { 
        	// Inflated once per row view. The injected ViewHolder is stored in the tag and reused
        	// on later calls.
        	convertView = inflater.inflate(R.layout.bill_list_item, null);  
        	holder = new ViewHolder();
         
            x.view().inject(holder, convertView);         
            convertView.setTag(holder);   
        }else { 
            holder = (ViewHolder) convertView.getTag(); 
        }  
        final BillList billList = data.get(position);   
        
        holder.bill_type.setText(billList.getBill_type());
        
        holder.bill_time.setText(billList.getBill_time());
      
        // Pay type recharge or replace_recharge counts as money in: plus sign, recharge amount,
        // light green. Any other type shows a minus sign with the bill amount in light red. A null
        // pay type throws NullPointerException here.
        if(billList.getPayType().equals("replace_recharge") || billList.getPayType().equals("recharge")){
        	   holder.bill_money.setText("+"+billList.getBill_recharge());
               holder.bill_money.setTextColor(context.getResources().getColor(R.color.light_green));
           }
           else{
        	   holder.bill_money.setText("-"+billList.getBill_money());            
               holder.bill_money.setTextColor(context.getResources().getColor(R.color.light_red));
           }
        // An empty balance string is shown as 0, so the balance label never stands alone; a null
        // balance would throw.
        if(billList.getBill_total_money().isEmpty()){
        	holder.bill_total_money.setText("余额:  "+"0");  
        }else{
        	holder.bill_total_money.setText("余额:  "+billList.getBill_total_money());  	
        }
      
        return convertView;    
    } 
	public final class ViewHolder {    
        
        @ViewInject(R.id.bill_type)
         private TextView bill_type;
        
        @ViewInject(R.id.bill_time)
        private TextView bill_time;
              
        @ViewInject(R.id.bill_money)
        private TextView bill_money;
     
        @ViewInject(R.id.bill_total_money)
        private TextView bill_total_money;
     
	}
}
