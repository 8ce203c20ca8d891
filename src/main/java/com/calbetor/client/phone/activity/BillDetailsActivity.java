/*
 * Shows the details of one bill from the values passed in the starting intent. initControl saves
 * the recharge sequence number and then calls loading, which fills the shared amount, number and
 * time rows. It then picks one of three layouts by the payType extra, reusing the same three
 * labelled rows with different captions. Tapping the information row opens RecordDetailsActivity,
 * passing along the saved sequence number, the only state the two steps share.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * xUtils annotations set the layout, bind the view fields by id and wire the click handler, so
 * there is no findViewById or setOnClickListener code here.
 */
@ContentView(R.layout.activity_bill_details)
public class BillDetailsActivity extends BaseActivity {


   
      @ViewInject(R.id.order_number)   private  TextView order_number;
      @ViewInject(R.id.money)          private  TextView money;
      @ViewInject(R.id.time)           private  TextView time;
      @ViewInject(R.id.pay_no)         private  TextView pay_no;
      @ViewInject(R.id.bill_money)     private  TextView bill_money ;
      @ViewInject(R.id.pay_tv)         private  TextView pay_tv;
      @ViewInject(R.id.bill_payType)   private  TextView bill_payType;
      /**
       * Click target for onClick; tapping it opens the record details screen.
       */
      @ViewInject(R.id.bill_information)private LinearLayout information;
      @ViewInject(R.id.bill_text1)      private  TextView bill_text1;
      @ViewInject(R.id.bill_text2)      private  TextView bill_text2;
      @ViewInject(R.id.bill_text3)      private  TextView bill_text3;
      @ViewInject(R.id.seq_id)          private  LinearLayout  seq_id;
      @ViewInject(R.id.bill_OnlineFee)  private  LinearLayout  bill_OnlineFee; 
      @ViewInject(R.id.bill_Amount)     private  LinearLayout  bill_Amount;
      @ViewInject(R.id.bill_Amount_money)private TextView   bill_Amount_money;
      @ViewInject(R.id.bill_Fee)        private  LinearLayout  bill_Fee; 
      @ViewInject(R.id.bill_ReplaceFee) private  LinearLayout  bill_ReplaceFee; 
      @ViewInject(R.id.bill_Fee_money)  private  TextView  bill_Fee_money; 
      @ViewInject(R.id.bill_ReplaceFee_money)  private  TextView bill_ReplaceFee_money;
      
      /**
       * Only this field is assigned; onClick forwards it to the next screen.
       */
      private String seqId ;// 充值序列号 
      private String fee ;//支付金额  
      private String payId ;// 支付编号/帐号   
      private String createDate;//支付/账单时间
      private String status ;//消费状态
   
      
      @Override
      public void initControl() {
          Bundle bundle = getIntent().getExtras();  
          // A missing seqId extra leaves the field null, and onClick then passes null on.
          if(bundle.getSerializable("seqId")!=null){
              seqId  = bundle.getSerializable("seqId").toString();//充值序列号 
          }
          loading();
      }

      /**
       * Expects every extra read here to be present, since each is converted with toString. A
       * payType other than the three checked leaves the layout's default row texts and visibility.
       */
      private void loading() {
           Bundle bundle = getIntent().getExtras();  
           
           //支付编号 
           order_number.setText(!TextUtils.isEmpty(bundle.getSerializable("payId").toString())?bundle.getSerializable("payId").toString():"");
           //支付金额
           money.setText(!TextUtils.isEmpty(bundle.getSerializable("fee").toString())?"\u00A5"+bundle.getSerializable("fee").toString():"");
           //支付时间
           time.setText(!TextUtils.isEmpty(bundle.getSerializable("createDate").toString())?bundle.getSerializable("createDate").toString():"");
            
           // The three generic rows are relabelled here as account, pay channel and amount. The
           // two rows above the list are hidden.
           if(bundle.getSerializable("payType").toString().equals("replace_recharge"))
           {
                  seq_id.setVisibility(View.GONE);
                  pay_tv.setVisibility(View.GONE);
                  bill_payType.setText("充值成功");
                  money.setTextColor(getResources().getColor(R.color.light_green));
                  //充值帐号
                  bill_text1.setText("充值帐号");
                  bill_Amount_money.setText(!TextUtils.isEmpty(bundle.getSerializable("trsMessage").toString())?bundle.getSerializable("trsMessage").toString():"");
                  //支付方式
                  bill_text2.setText("支付方式");
                  bill_ReplaceFee_money.setText(!TextUtils.isEmpty(bundle.getSerializable("payChannelCN").toString())?bundle.getSerializable("payChannelCN").toString():"");
                  //支付金额
                  bill_text3.setText("支付金额");
                  // The yen sign goes on only when payOnlineFee is non-empty, otherwise the row
                  // text is blank.
                  bill_Fee_money.setText(!TextUtils.isEmpty(bundle.getSerializable("payOnlineFee").toString())?"\u00A5"+bundle.getSerializable("payOnlineFee").toString():"");
                  
                  // The channel and amount already sit in the reused rows, so the separate
                  // online-fee row is hidden.
                  bill_OnlineFee.setVisibility(View.GONE);
           }
           
           // Same rows as replace_recharge but in a different order: channel, amount paid, then
           // balance in the third row.
           if(bundle.getSerializable("payType").toString().equals("recharge"))
           {
               seq_id.setVisibility(View.GONE);
               pay_tv.setVisibility(View.GONE);
               bill_payType.setText("充值成功");
               money.setTextColor(getResources().getColor(R.color.light_green));
               //支付方式
               bill_text1.setText("支付方式");
               bill_Amount_money.setText(!TextUtils.isEmpty(bundle.getSerializable("payChannelCN").toString())?bundle.getSerializable("payChannelCN").toString():"");
               //支付金额
               bill_text2.setText("支付金额");
               bill_ReplaceFee_money.setText(!TextUtils.isEmpty(bundle.getSerializable("payOnlineFee").toString())?"\u00A5"+bundle.getSerializable("payOnlineFee").toString():"");
               //余额
      
               bill_Fee_money.setText(!TextUtils.isEmpty(bundle.getSerializable("balance").toString())?"\u00A5"+bundle.getSerializable("balance").toString():"");
               bill_OnlineFee.setVisibility(View.GONE);
        }
           
           
           
           // Each breakdown row is hidden when its value is "0" or "". Otherwise it is filled, so
           // only the parts actually used show.
           if(bundle.getSerializable("payType").toString().equals("payment"))
           {
               // For example, billAmount "0" hides the row, while "35" displays "¥35".
               if(bundle.getSerializable("billAmount").toString().equals("0")||bundle.getSerializable("billAmount").toString().equals("")) {
                   bill_Amount.setVisibility(View.GONE);
               }
               else if(bundle.getSerializable("billAmount").equals("999999")){
                   bill_Amount_money.setText("免单券");
               }
               else {
                   bill_Amount_money.setText("\u00A5"+bundle.getSerializable("billAmount").toString());
               }
               
               // The payFeepayFee extra fills the third row, captioned 账户余额.
               if(bundle.getSerializable("payFeepayFee").toString().equals("0")||bundle.getSerializable("payFeepayFee").toString().equals("")) {
                   bill_Fee.setVisibility(View.GONE);
               }else{
                   bill_text3.setText("账户余额");
                   bill_Fee_money.setText("\u00A5"+bundle.getSerializable("payFeepayFee").toString());
               }
               if(bundle.getSerializable("payReplaceFee").toString().equals("0")||bundle.getSerializable("payReplaceFee").toString().equals("")) {
                   bill_ReplaceFee.setVisibility(View.GONE);
               }else{
                   // Shown with no yen sign, unlike the other amounts.
                   bill_text2.setText("铭医积分");
                   bill_ReplaceFee_money.setText(bundle.getSerializable("payReplaceFee").toString());
               }
               // The online-payment row shows only when a channel name exists. Its amount is also
               // shown without a yen sign.
               if(bundle.getSerializable("payChannelCN").toString().equals("")) {
                   bill_OnlineFee.setVisibility(View.GONE);
               }else {
                   pay_no.setText(bundle.getSerializable("payChannelCN").toString());
                   bill_money.setText(bundle.getSerializable("payOnlineFee").toString());
               }
           }

      }
    

      @Event(type=View.OnClickListener.class,value = R.id.bill_information)
      private void onClick(View v) {
          // Only seqId is handed to the details screen; the other values on this page are not
          // passed on.
          Intent intent = new Intent(this,RecordDetailsActivity.class);
          intent.putExtra("seqId",seqId);
          startActivity(intent);
      }

}
