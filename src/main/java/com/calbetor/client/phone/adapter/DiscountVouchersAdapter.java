/*
 * Shows discount vouchers and works in one of two modes, chosen through pay. In pay mode a row tap
 * ends the host Activity with the chosen voucher as its result. In the other mode a tap opens
 * VoucherDetailsActivity with a colour matching the voucher kind. checked marks one voucher id
 * with a check image, expired switches rows to status text, and passageway disables the tap in pay
 * mode. getView reads all of these each time a row binds, so set them before the list is drawn.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.DiscountVouchers;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.VoucherDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DiscountVouchersAdapter extends BaseAdapter {
	private Activity context;
	private final LayoutInflater inflater;
	private List<DiscountVouchers> data = new ArrayList<DiscountVouchers>();
	public int selectedPosition = 0;// 选中的位置
	private String  disGone;//判断是不是在用优惠券选择时点击优惠券进行到支付界面（不可点标志）
	/**
	 * Defaults to 0, so until checked is called only a voucher whose id is 0 shows the check mark.
	 */
	private int  ubillId;//选中的优惠券Id
	private String pay = "";
	private String expired = "";//判断是否过期
	public DiscountVouchersAdapter(Activity context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context); 	
	}
	
	//选中的优惠券
	public void checked(String voucher) { 
		   // Integer.valueOf throws NumberFormatException on a non-numeric string, and the
		   // previous id then stays in place.
		   this.ubillId = Integer.valueOf(voucher);	
    }
	//判断是不是在用优惠券选择
	public String passageway(String voucher) { 
		  // Any non-empty value disables the row tap in pay mode. The argument is returned
		  // unchanged.
		  this.disGone = voucher;	
		  return voucher;
		  
    }
	//清空数据
	public void cleanData(){
		this.data.clear();
	}
	//导入参数–值：pay
	public void pay(String pay) { 
         // Only the exact string pay turns on pay mode. Passing null makes getView throw when it
         // compares.
         this.pay = pay;
    }
	//导入参数–值：expired
	public void expired(String expired) { 
        this.expired = expired;
   }
	//添加数据
	public void addData(DiscountVouchers value) { 
        if(!this.alreadyContain(value)) { 
            this.data.add(value); 
        }
     
    }
	private boolean alreadyContain(DiscountVouchers value) { 
        for(DiscountVouchers temp : this.data) { 
            if(temp.getUbillId() == value.getUbillId()) { 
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
    public View getView(final int position, View convertView, ViewGroup parent){ 
		ViewHolder holder = null;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.activity_discount_vouchers_item, null);  
        	holder = new ViewHolder();
         
            x.view().inject(holder, convertView);
            convertView.setTag(holder);   
        }else {
            holder = (ViewHolder) convertView.getTag(); 
        }  
       final DiscountVouchers discountVouchers = data.get(position);
       // Only the first row sets its title header visible.
       if(position==0){
    	   holder.title.setVisibility(View.VISIBLE);
       }
        // This amount string selects the free_single image. Otherwise a non-empty bill mode
        // selects the store coupon image and an empty one the default coupon image. The click
        // handler below uses the same three cases to choose the colour extra.
        if(discountVouchers.getDiscountAmount().equals("999999")){
        	holder.coupon_image.setBackgroundResource(R.drawable.free_single);
        	holder.text1.setText(discountVouchers.getBillName());
        }else{
        	if(!TextUtils.isEmpty(discountVouchers.getBillMode())){
        		holder.coupon_image.setBackgroundResource(R.drawable.coupon_store);
            }
            else{
            	holder.coupon_image.setBackgroundResource(R.drawable.coupon_image);
            }  
        	holder.text1.setText(discountVouchers.getBillName());
        }
        
        // Keeps the first ten characters of the end date and appends the due label. An end date
        // shorter than ten characters throws StringIndexOutOfBoundsException.
        holder.end_time.setText(discountVouchers.getEndDate().substring(0,10)+"到期");
       if(ubillId == discountVouchers.getUbillId()){
    	   holder.check.setVisibility(View.VISIBLE);
       }else{
    	   holder.check.setVisibility(View.INVISIBLE);
       }
       // Runs after the check-mark step, so an expired list hides every check mark and replaces
       // the due text with the voucher's status text.
       if(expired .equals("expired") ){
    	   holder.check.setVisibility(View.INVISIBLE);
    	   holder.end_time.setText(discountVouchers.getStatusCN());
       }
       // The label reads partner merchant when a bill mode is set, and the platform name
       // otherwise.
       if(!TextUtils.isEmpty(discountVouchers.getBillMode())){
    	   holder.text.setText("合作商家");   
       }else{
    	   holder.text.setText("示例平台");  
       }
       if(pay.equals("pay")){
    	   //不可于跳界面使用标志
    	   if(!TextUtils.isEmpty(disGone)){
    		   holder.recipeItem.setEnabled(false);
    	   } 
    	   // The caller reads the chosen voucher from the result Intent under the key
    	   // DiscountVouchers.
    	   holder.recipeItem.setOnClickListener(new View.OnClickListener() { // 返回选中的优惠券
   			@Override
   			public void onClick(View v) {
   					Intent intent = new Intent();
   					// 把返回数据存入Intent
   					intent.putExtra("DiscountVouchers", discountVouchers);
   					// 设置返回数据
   					context.setResult(Activity.RESULT_OK, intent);			
   					// 关闭Activity
   					context.finish();  
   			}
    	   });
       }else{
    	   // The other mode listens on the inner layout, not on recipeItem, and passes the
    	   // voucher, its status text and a colour of green, blue or red.
    	   holder.all.setOnClickListener(new View.OnClickListener() { // 跳转到优惠券详情				
				@Override
				public void onClick(View v) {
					if (discountVouchers.getDiscountAmount().equals("999999")) {
						Intent intent = new Intent(context,VoucherDetailsActivity.class);
						intent.putExtra("color", "green");
						intent.putExtra("DiscountVouchers", discountVouchers);
						intent.putExtra("Status",discountVouchers.getStatusCN());
						context.startActivity(intent);
					} else {
						if (!TextUtils.isEmpty(discountVouchers.getBillMode())) {
							Intent intent = new Intent(context,VoucherDetailsActivity.class);
							intent.putExtra("color", "blue");
							intent.putExtra("DiscountVouchers", discountVouchers);
							intent.putExtra("Status",discountVouchers.getStatusCN());
							context.startActivity(intent);
						} else {
							Intent intent = new Intent(context,VoucherDetailsActivity.class);
							intent.putExtra("color", "red");
							intent.putExtra("DiscountVouchers", discountVouchers);
							intent.putExtra("Status",discountVouchers.getStatusCN());
							context.startActivity(intent);
						}
					}
				} 
			});
       }
      
        return convertView;   
    } 
	
	public final class ViewHolder {    
		public int position;		
        @ViewInject(R.id.checkbox)
        private ImageView check;
        
        @ViewInject(R.id.title)
        private View title;
      
        @ViewInject(R.id.coupon_image)
    	private ImageView coupon_image;
        
        @ViewInject(R.id.end_time)
        private TextView end_time;
   
        @ViewInject(R.id.expired_status)
        private TextView status;
     
        @ViewInject(R.id.text1)
        private TextView text1;
        
        @ViewInject(R.id.text)
        private TextView text;
   
        @ViewInject(R.id.activity_discount_voucher_item_all)
    	private LinearLayout all;
        
        @ViewInject(R.id.recipe_item)
    	private RelativeLayout recipeItem;
    
	}
	
}
