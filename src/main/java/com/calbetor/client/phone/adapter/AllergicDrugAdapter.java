/*
 * Backs a swipe list of named entries, such as drug allergies, and deletes an entry when its
 * delete control is tapped. addData skips any entry whose name is already present. getData reads
 * the rows back as plain names and getDrugNames as a JSONArray. getFlag and getUserId must be
 * called before a delete is tapped: userId chooses between a local delete through TagDao and a
 * server delete through NetAccess, and flag chooses which category is removed. Both paths remove
 * the row by name and refresh the list.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.adapter.SwipeListAdapter;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.AllergicDrug;
import com.calbetor.client.bussiness.dao.TagDao;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AllergicDrugAdapter extends SwipeListAdapter
{
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds the rows in display order. Names are unique within it because addData checks
     * alreadyContain first.
     */
    private List<AllergicDrug> data = new ArrayList<AllergicDrug>();
    /**
     * Static, so every adapter instance shares one handler bound to the main looper, which is
     * handed to the network callback.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Category index: in a local delete, 0 to 3 map to the TagDao keys drugAllergy, pastHistory,
     * familyHistory and allergyItems. In a server delete the raw value is sent as the flag
     * parameter.
     */
    private int flag ; 
    private String userId;//用户Id
    
    public AllergicDrugAdapter(Context context)
    {
    	super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void addData(AllergicDrug allergicDrug)
    {
        if (!alreadyContain(allergicDrug))
        {
            data.add(allergicDrug);
        }
    }
    public void cleanData()
    {
        data.clear();
    }
    
    //获取flag参数
    public void getFlag(int i)
    {
    	// Stores the category index; only the delete click reads it.
    	flag = i;
    }
    //获取USERID参数
  	public void getUserId(String ID)
      {
      	// A null value, the default, makes delete local; any non-null value, even an empty string,
      	// sends the delete to the server.
      	this.userId = ID;
      } 
    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Binds a row for the swipe list. A row view passed back is reused, and its ViewHolder is kept
     * in the tag so injection runs only once per view.
     */
    @Override
    public ViewGroup processView(int position, ViewGroup view, ViewGroup parent)
    {
    	ViewHolder holder = null;
        if (view == null)
        {
            view = (ViewGroup) inflater.inflate(R.layout.activity_allergic_drug_item, null);
            holder = new ViewHolder();
            x.view().inject(holder, view);
            view.setTag(holder);
           
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        final AllergicDrug allergicDrug = data.get(position);

       
        holder.name.setText(allergicDrug.getName());

        // The listener captures the entry bound to this row, so a recycled view deletes the entry
        // it was bound to last.
        holder.delete.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            	// Local mode removes the row and the stored tag at once. A flag outside 0 to 3
            	// removes the row only from the list.
            	if (userId == null) {
            		deleteData(new AllergicDrug(allergicDrug.getName()));
    				TagDao tagDao = new TagDao(context);
    				if(flag == 0) {
    					tagDao.deleteByKey("drugAllergy", allergicDrug.getName());
    				}
    				if(flag == 1) {
    					tagDao.deleteByKey("pastHistory", allergicDrug.getName());
    				}
    				if(flag == 2) {
    					tagDao.deleteByKey("familyHistory", allergicDrug.getName());
    				}
    				if(flag == 3) {
    					tagDao.deleteByKey("allergyItems", allergicDrug.getName());
    				}
    					
    					AllergicDrugAdapter.this.notifyDataSetChanged();
    				}
            	// Server delete: the row stays in the list until the request succeeds, so a failed
            	// request leaves the list unchanged and only shows a retry toast.
            	if(userId != null) {
            	Map<String,Object> param  = new HashMap<String,Object>();
     			param.put("userId", userId);
     			param.put("flag", flag);
     			param.put("content", allergicDrug.getName());
     			NetAccess.postForJSONResult("deleteUserInfoById.action",
                         param, new Callback<JSONObject>(mainHandler)
                         {
         					@Override
         					public void onSuccess(JSONObject result)
         					{
         						// Removal matches by name, so a new AllergicDrug built from the
         						// name is enough.
         						deleteData(new AllergicDrug(allergicDrug.getName()));

         	    				AllergicDrugAdapter.this.notifyDataSetChanged();
         						// The toast shows the raw JSON response text.
         						Toast.makeText(context,result.toString(),Toast.LENGTH_SHORT).show();
         					}
         					@Override
         					public void onFail(JSONObject result,Throwable throwable, String msg){
         						Toast.makeText(context, "网络不给力,请稍候再次!", Toast.LENGTH_SHORT).show();
         					}
                         }, true);
     		}
            }

        });

        return view;
    }

    private boolean alreadyContain(AllergicDrug allergicDrug)
    {
        for (AllergicDrug temp : data)
        {
            // TextUtils.equals treats two null names as equal, so at most one nameless entry can
            // be held.
            if (TextUtils.equals(temp.getName(), allergicDrug.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes at most one entry, the first with a matching name; with no match the list is
     * unchanged. The caller must call notifyDataSetChanged itself.
     */
    public void deleteData(AllergicDrug allergicDrug)
    {

        for (AllergicDrug temp : data)
        {
            if (TextUtils.equals(allergicDrug.getName(), temp.getName()))
            {
                data.remove(temp);
                // Leaving the loop right after remove keeps the for-each from advancing over the
                // changed list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    public final class ViewHolder
    {
        public int position;
        @ViewInject(R.id.activity_allergic_drug_name)
        private TextView name;

        @ViewInject(R.id.activity_allergic_drug_delete)
        private LinearLayout delete;
        @ViewInject(R.id.delete)
        private TextView del;
    }

    /**
     * Builds a new list on each call, so changing it does not touch the adapter's rows.
     */
    public ArrayList<String> getData()
    {
        ArrayList<String> array = new ArrayList<String>();

        for (AllergicDrug each : data)
        {
            array.add(each.getName());
        }

        return array;
    }

    public JSONArray getDrugNames()
    {
        JSONArray array = new JSONArray();
        for (AllergicDrug each : data)
        {
            array.put(each.getName());
        }
        return array;
    }

}
