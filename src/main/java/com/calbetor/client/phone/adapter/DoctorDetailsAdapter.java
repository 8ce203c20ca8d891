/*
 * Shows a doctor's patient evaluations: the time, the comment text, tag chips and a half-star
 * rating. addData skips entries whose seqId is already held, and neither addData nor cleanData
 * notifies the view. getView parses each evaluation's text as a JSON object with optional
 * "content" and "tag" members. From that it chooses between comment text, chips built by showTag
 * and the no-comment placeholder, then rounds the score to a half star. Each chip comes from the
 * inner Item class, which inflates one TextView per tag.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.DoctorEvaluation;
import com.calbetor.client.phone.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DoctorDetailsAdapter extends BaseAdapter {

   private List<DoctorEvaluation> data = new ArrayList<DoctorEvaluation>();
   private final LayoutInflater inflater;
   /**
    * Shared by all rows and cleared on each showTag call with tags, so it holds only the chips of
    * the row bound last.
    */
   private List<Item> items = new ArrayList<Item>();
   private Context context;
  
	public DoctorDetailsAdapter(Context context) {
		super();
		this.context=context;
        this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The duplicate check is a linear scan of data by seqId.
	 */
	public void addData(DoctorEvaluation dEvaluation){
	    if(!alreadyContain(dEvaluation)){
		    data.add(dEvaluation);
	    }
	}
	public void cleanData(){
	    data.clear();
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
	public final class ViewHolder {
	    @ViewInject(R.id.activity_doctor_details_item_time)
       private TextView time;//评价时间
       @ViewInject(R.id.activity_doctor_details_item_rating)
       private RatingBar ratingBar;//评分
       @ViewInject(R.id.activity_doctor_details_item_evaluation)
       private TextView evaluationText;//评论内容
       @ViewInject(R.id.activity_doctor_details_flowlayout)
       private ViewGroup defaultList;//默认评价
       public int position;
	}
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_doctor_details_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may have hidden these views in its previous bind, so they are made
			// visible again before the branches below decide.
			holder.evaluationText.setVisibility(View.VISIBLE);
            holder.defaultList.setVisibility(View.VISIBLE);
		}
		DoctorEvaluation doctorEvaluation=data.get(position);
		
		// The literal text "null" is shown as a blank time.
		if(doctorEvaluation.getCreateDate().equals("null"))
		{
		    holder.time.setText("");
		}else
		{
		    holder.time.setText(doctorEvaluation.getCreateDate());//评价时间
		}
		
		try {
            // contains tests the raw text, so a key name that appears inside a value also matches.
            // Each parse drops the first and last character: [{"content":"ok"}] becomes
            // {"content":"ok"}.
            String str = doctorEvaluation.getEvaluationText();
            if (!str.equals("")) {
                if (str.contains("content")) {
                    JSONObject job = new JSONObject(str.substring(1, str.length() - 1));
                    // Empty content hides the text view; in its place come the chips or, when no
                    // tag is present, the no-comment placeholder.
                    if (job.getString("content").equals("")) {
                        holder.evaluationText.setVisibility(View.GONE);
                        if (str.contains("tag")) {
                            JSONObject jsonObject = new JSONObject(str.substring(1, str.length() - 1));
                            showTag(holder, jsonObject);
                        }else{
                            holder.defaultList.setVisibility(View.GONE);
                            holder.evaluationText.setVisibility(View.VISIBLE);
                            holder.evaluationText.setText(R.string.no_comment);
                        }
                    } else {
                        holder.evaluationText.setText(job.getString("content"));// 评价内容
                    }
                    // Whatever the content, chips are then filled from "tag" when the text
                    // mentions it, and hidden otherwise.
                    if (str.contains("tag")) {
                        JSONObject job2 = new JSONObject(str.substring(1, str.length() - 1));
                        showTag(holder, job2);
                    } else {
                        holder.defaultList.setVisibility(View.GONE);
                    }
                } else if (str.contains("tag")) {
                    JSONObject job1 = new JSONObject(str.substring(1, str.length() - 1));
                    showTag(holder, job1);
                } else {
                    holder.defaultList.setVisibility(View.GONE);
                    holder.evaluationText.setVisibility(View.VISIBLE);
                    holder.evaluationText.setText(R.string.no_comment);
                }
            } else {
                holder.defaultList.setVisibility(View.GONE);
                holder.evaluationText.setVisibility(View.VISIBLE);
                holder.evaluationText.setText(R.string.no_comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Locale.US forces a dot as the separator so the split below works. For example, 3.46
        // formats to 3.5, whose digit 5 gives a rating of 3.5; 3.44 formats to 3.4, giving 3.0;
        // and 4.0 has digit 0, giving 4.0. Digits 5 to 9 add a half star and 0 to 4 do not.
        NumberFormat nf = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        double dou = Double.parseDouble(nf.format(doctorEvaluation.getEvaluationValue()));
        String stringRating =String.valueOf(dou);//评分四舍五入一位
        String[] doubleEvaluation=  stringRating.split("\\.");
        if(Integer.parseInt(doubleEvaluation[1])>5)
        {
            holder.ratingBar.setRating((float)(Integer.parseInt(doubleEvaluation[0])+0.5));
        }
        else if (Integer.parseInt(doubleEvaluation[1])<5&&Integer.parseInt(doubleEvaluation[1])>0) {
            holder.ratingBar.setRating(Integer.parseInt(doubleEvaluation[0]));
        }else if (Integer.parseInt(doubleEvaluation[1])==5) {
            holder.ratingBar.setRating((float)(Integer.parseInt(doubleEvaluation[0])+0.5));
        }else
        {
          holder.ratingBar.setRating(Integer.parseInt(doubleEvaluation[0]));
        }
        // Disabled so the bar only displays the score and takes no touch input.
        holder.ratingBar.setEnabled(false);
		return convertView;
	}
	
	/**
	 * Fills the chip container from the "tag" array. If the tag value is the literal text "[]" or
	 * an empty string, the chips are hidden, and the no-comment placeholder shows when the content
	 * is empty too.
	 */
	private void showTag(ViewHolder holder, JSONObject job1) throws JSONException {
	    
	    // Compares the raw tag text, so "[]" hides the chips here. "[ ]" gets past this check,
	    // parses to an empty array and is hidden by the length check below, without the
	    // placeholder.
	    if (job1.getString("tag").equals("[]")) {
            holder.defaultList.setVisibility(View.GONE);
            if (job1.optString("content").equals("")) {
                holder.evaluationText.setVisibility(View.VISIBLE);
                holder.evaluationText.setText(R.string.no_comment);
            }
        } else {
            if (!job1.getString("tag").equals(""))
            {
                String arrayString = job1.getString("tag");
                // The tag value is parsed as a JSON array, and each entry is trimmed to become one
                // chip.
                JSONArray jsonArray2 = new JSONArray(arrayString);
                List<String> strings = new ArrayList<String>();
                for (int i = 0; i < jsonArray2.length(); i++) {
                    strings.add(jsonArray2.optString(i).trim());
                }
                items.clear();
                String[] mVals = new String[strings.size()];
                for (int i = 0; i < mVals.length; i++) {
                    mVals[i] = strings.get(i);
                }
              
                if (mVals.length == 0) {
                    holder.defaultList.setVisibility(View.GONE);
                    return;
                }
                // Old chips are removed first, since a recycled container still holds the previous
                // row's chips.
                holder.defaultList.removeAllViews();
                holder.defaultList.setVisibility(View.VISIBLE);
                for (int i = 0; i < mVals.length; i++) {
                    DoctorDetailsAdapter.Item item = new DoctorDetailsAdapter.Item(mVals[i]);
                    items.add(item);
                    holder.defaultList.addView(item.getView());
                }
            }else{
                holder.defaultList.setVisibility(View.GONE);
                if (job1.optString("content").equals("")) {
                    holder.evaluationText.setVisibility(View.VISIBLE);
                    holder.evaluationText.setText(R.string.no_comment);
                }
            }
        }
    }
   
    /**
    *判断添加的数据是否重复
    */
   private boolean alreadyContain(DoctorEvaluation doctorEvaluationItem){
       // Returns true at the first entry with an equal seqId; an empty list gives false.
       for (DoctorEvaluation dItem:data){
           if(dItem.getSeqId()==doctorEvaluationItem.getSeqId()){
               return true;
           }
       }
       return false;
   }
	
	/**
	 * Wraps one tag string. getView inflates the TextView on its first call and returns the same
	 * instance after that, so each Item's view belongs to one parent.
	 */
	public class Item{
        private final String evaluation;
        private TextView textView = null;
        public Item(final String item)
        {
            this.evaluation = item;
        }
        public View getView(){
           
            if(textView==null)
            {
                textView = (TextView) inflater.inflate(R.layout.activity_doctor_details_evaluate, null);
                textView.setText(evaluation);
            }
            return textView;
        }
    }
}
