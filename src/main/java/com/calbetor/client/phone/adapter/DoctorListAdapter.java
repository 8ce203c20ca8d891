/*
 * Lists doctors one per row and starts a consultation from a row's button. Callers fill the list
 * with addData, which skips ids that are already present, and empty it with cleanData; neither
 * call notifies the view. getView binds each recycled row with name, photo, department, title,
 * expertise, a score out of ten, an online-status icon and a price label. It enables the consult
 * button only for status "6" or "3". Tapping the row opens the doctor details screen. Tapping an
 * enabled consult button runs payOrAsk, which checks stored login and profile values and then asks
 * the server for unpaid bills before opening the reminder screen or offering to pay the pending
 * bill.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BasicInformationActivity;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;
import com.calbetor.client.phone.activity.DoctorDetailsActivity;
import com.calbetor.client.phone.activity.KindlyReminderActivity;
import com.calbetor.client.phone.activity.LoginActivity;
import com.calbetor.client.phone.activity.VideoWaitActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class DoctorListAdapter extends BaseAdapter {
    /**
     * Rows in display order; addData keeps the ids in this list unique.
     */
    private List<Doctor> data = new ArrayList<Doctor>();
    private final LayoutInflater inflater;
    private Activity context;
    /**
     * Holds the latest profile-prompt dialog so that its two button listeners can dismiss it; each
     * new prompt replaces it.
     */
    private ChargeDialog chargeDialog;
    /**
     * Set through getType and read by the row click handler; any non-empty value makes the details
     * intent carry type=1.
     */
    private String type;
    public static final int DOCTOR_DETAILS = 10002;

    /**
     * Empties the list without calling notifyDataSetChanged, so the caller must refresh the view.
     */
    public void cleanData() {
        data.clear();
    }

    public DoctorListAdapter(Activity context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Silently drops a doctor whose id is already listed and keeps the first one; like cleanData,
     * it does not notify the view.
     */
    public void addData(Doctor doctor) {
        if (!alreadyContain(doctor))
            this.data.add(doctor);
    }

    /**
     * Stores the value for later row clicks and returns nothing.
     */
    public void getType(String type) {
        this.type = type;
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
        // The position doubles as the id, so an id changes whenever rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Only a new row is inflated and given a holder; a recycled row reuses the holder kept in
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_doctor_list_item2,
                    null);
            holder = new ViewHolder();
            // xUtils fills the holder's @ViewInject fields from the matching view ids in the
            // inflated layout.
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Doctor doctor = data.get(position);

        holder.name.setText(doctor.getRealName());
        BitmapHelper.setAsyncBitmap(holder.head, doctor.getHeadImage(),
                R.drawable.default_head);
        holder.dept.setText(doctor.getDepartment());
        holder.title.setText(doctor.getTitle());
        holder.expertise.setText(doctor.getExpertise());
        double dou;
        // A doctor with no evaluations shows 10.0, which also avoids dividing by zero below.
        if (doctor.getEvaluationNum() == 0) {
            holder.raiting_num.setText("10.0");
        } else {
            // average evaluation scaled to 10 points, shown with one decimal
            double num = (double) doctor.getEvaluationValueSum() / doctor.getEvaluationNum();
            // Locale.US forces a dot as the decimal separator. The dot split below relies on it,
            // and parseDouble would throw on a comma-formatted value.
            NumberFormat nf = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
            num = num * 2;
            // The value is rounded to three decimals, parsed back, and then only the first digit
            // after the point is kept, so the shown score is truncated to one decimal. Example: a
            // sum of 13 over 3 ratings averages 4.3333, doubles to 8.6667, formats as 8.667 and
            // shows as 8.6. An exact 8.0 comes back from String.valueOf as 8.0 and shows as 8.0.
            dou = Double.parseDouble(nf.format(num));
            String[] s = String.valueOf(dou).split("\\.");
            holder.raiting_num.setText(new StringBuilder().append(s[0])
                    .append(".").append(s[1].substring(0, 1)));
        }
        // The consult button is first reset to its gray, disabled look because a recycled row may
        // still carry the enabled style from another doctor. Only status 6 or 3 re-enables it
        // below.
        holder.consult.setBackground(context.getResources().getDrawable(
                R.drawable.round_consult_gray_bg));
        holder.consult.setTextColor(context.getResources().getColor(
                R.color.hint_line_color));

        if (App.assignIsFree) {
            holder.consult.setText("免费咨询");
        } else {
            holder.consult.setText("视频咨询");
        }

        holder.consult.setEnabled(false);
        // Status codes as compared here: 6 gets the online icon and 3 the busy icon, and both get
        // an active consult button. Status 1 and every other value get the not-online icon and
        // leave the button disabled. A disabled button does not fire any listener left over from
        // an earlier bind.
        if (doctor.getOnlineStatus().equals("6")) {
            holder.onlineStatus.setImageResource(R.drawable.online);
            holder.consult.setBackground(context.getResources().getDrawable(
                    R.drawable.round_light_blue_bg));
            holder.consult.setTextColor(context.getResources().getColor(
                    R.color.theme_red));
            holder.consult.setEnabled(true);
            holder.consult.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Uses the doctor captured for this bind; a later rebind of the row replaces
                    // this listener whenever the button is enabled again.
                    payOrAsk(doctor.getPrice(), doctor.getId(),
                            doctor.getHeadImage(), doctor.getRealName(),
                            doctor.getDepartment(), doctor.getTitle());
                }
            });
        } else if (doctor.getOnlineStatus().equals("3")) {
            holder.onlineStatus.setImageResource(R.drawable.be_busy);
            holder.consult.setBackground(context.getResources().getDrawable(
                    R.drawable.round_light_blue_bg));
            holder.consult.setTextColor(context.getResources().getColor(
                    R.color.theme_red));
            holder.consult.setEnabled(true);
            holder.consult.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    payOrAsk(doctor.getPrice(), doctor.getId(),
                            doctor.getHeadImage(), doctor.getRealName(),
                            doctor.getDepartment(), doctor.getTitle());
                }
            });
        } else if (doctor.getOnlineStatus().equals("1")) {
            holder.onlineStatus.setImageResource(R.drawable.not_online);
        } else {
            holder.onlineStatus.setImageResource(R.drawable.not_online);
        }

        // The row listener is replaced on every bind, so it always refers to the doctor currently
        // shown.
        holder.linear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, DoctorDetailsActivity.class);
                intent.putExtra("userId", doctor.getId());
                intent.putExtra("realName", doctor.getRealName());
                intent.putExtra("flag", doctor.getFlag());
                // Passes the formatted score text shown in the row, not a raw sum, under the key
                // EvaluationValueSum.
                intent.putExtra("EvaluationValueSum", holder.raiting_num.getText());
                intent.putExtra("headImage", doctor.getHeadImage());
                intent.putExtra("onlineStatus", doctor.getOnlineStatus());
                intent.putExtra("price", doctor.getPrice());
                // Any non-empty type adds the integer 1; the type string itself is not passed.
                if (!TextUtils.isEmpty(type)) {
                    intent.putExtra("type", 1);
                }
                // Request code 1001 is what the hosting activity receives back with this screen's
                // result.
                context.startActivityForResult(intent, 1001);
            }
        });
        // The price text must be numeric, because Float.parseFloat throws NumberFormatException
        // otherwise, and that happens before the price label below is set.
        money = Float.parseFloat(doctor.getPrice());

        // The check compares text, so only exactly "0" shows the free label; "0.00" would be shown
        // followed by the yuan unit.
        if (!(doctor.getPrice().equals("0"))) {
            holder.priceText.setText(doctor.getPrice() + "元");
        } else {
            holder.priceText.setText("免费");
        }
        // setFlags replaces the paint's flags with strike-through plus anti-aliasing whenever
        // App.assignIsFree is set.
        if (App.assignIsFree) {
            holder.priceText.getPaint().setFlags(
                    TextPaint.STRIKE_THRU_TEXT_FLAG
                            | TextPaint.ANTI_ALIAS_FLAG);
        }
        return convertView;
    }

    /**
     * Per-row view references. getView fills the annotated fields through xUtils injection, so
     * each id must exist in the row layout.
     */
    public final class ViewHolder {
        public int position;
        @ViewInject(R.id.activity_doctor_list_item_head)
        private CircularImage head;
        @ViewInject(R.id.activity_doctor_list_item_name)
        private TextView name;
        @ViewInject(R.id.activity_doctor_list_item_dept)
        private TextView dept;
        @ViewInject(R.id.activity_doctor_list_item_title)
        private TextView title;
        @ViewInject(R.id.activity_doctor_list_item_expertise)
        private TextView expertise;
        @ViewInject(R.id.activity_doctor_list_item_status)
        private ImageView onlineStatus;
        @ViewInject(R.id.activity_doctor_list_item_consult)
        private TextView consult;
        @ViewInject(R.id.activity_doctor_list_item_linear)
        private RelativeLayout linear;
        @ViewInject(R.id.activity_doctor_list_item_price)
        private TextView priceText;
        @ViewInject(R.id.raiting_num)
        private TextView raiting_num;
    }

    /**
     * Linear scan comparing ids with ==, so each addData call costs time proportional to the list
     * size.
     */
    private boolean alreadyContain(Doctor doctor) {
        for (Doctor item : data) {
            if (item.getId() == doctor.getId())
                return true;
        }
        return false;
    }

    /**
     * Checks three things in order before a consultation: stored credentials, stored profile
     * fields, then a server query for unpaid bills. The first two checks open their screens at
     * once. The bill query runs asynchronously, so this method returns before its outcome arrives.
     */
    private void payOrAsk(final String payPrice, final int id,
                          final String doctorHead, final String doctorName,
                          final String doctorDept, final String doctorTitle) {

        String mobileStr = PrefUtil.getString(context, "mobile");
        String passwordStr = PrefUtil.getString(context, "password");
        // An empty stored mobile or password counts as not logged in. The login screen receives
        // VideoWaitActivity's class name as its redirect target.
        if (mobileStr.isEmpty() || passwordStr.isEmpty()) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("redirect", VideoWaitActivity.class.getName());
            context.startActivity(intent);
        } else {
            String realName = PrefUtil.getString(context, "realName");
            String birthday = PrefUtil.getString(context, "birthday");
            String sex = PrefUtil.getString(context, "sex");

            // Any missing profile field opens a prompt instead of a consultation. On confirm, the
            // values are read again from preferences rather than taken from these locals.
            if (realName.isEmpty() || birthday.isEmpty() || sex.isEmpty()) {
                chargeDialog = new ChargeDialog(context,
                        R.style.NoBorderDialogTheme);
                chargeDialog.showDialog(R.layout.dialog_make_information, 0, 0,
                        1);
                // cancel and enter are looked up in the layout passed to showDialog just above.
                TextView cancel = (TextView) chargeDialog
                        .findViewById(R.id.cancel_dialog);
                TextView enter = (TextView) chargeDialog
                        .findViewById(R.id.enter_dialog);
                // Touching outside the prompt does not close it.
                chargeDialog.setCanceledOnTouchOutside(false);

                chargeDialog.show();
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chargeDialog.dismiss();
                    }
                });
                enter.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chargeDialog.dismiss();
                        Intent intent = new Intent(context,
                                BasicInformationActivity.class);
                        intent.putExtra("realName",
                                PrefUtil.getString(context, "realName"));
                        intent.putExtra("birthDay",
                                PrefUtil.getString(context, "birthday"));
                        intent.putExtra("sex",
                                PrefUtil.getString(context, "sex"));
                        intent.putExtra("headUrl",
                                PrefUtil.getString(context, "head"));
                        context.startActivity(intent);
                    }
                });
            } else {
                // Queries the user's bills with payStatus 1 and payType payment; the response
                // decides whether the consultation can start.
                Map<String, String> map = new HashMap<String, String>();
                map.put("payStatus", "1");
                map.put("payType", "payment");
                NetAccess.postForJSONResult("queryUserPays.action", map,
                        new Callback<JSONObject>(new Handler()) {
                            @Override
                            public void onSuccess(final JSONObject result) {
                                try {
                                    // Reading price first means a response without it throws
                                    // JSONException. The catch below handles that, and the flow
                                    // ends with only a stack trace.
                                    result.getString("price");
                                    JSONArray noPayArray = result
                                            .optJSONArray("List");
                                    // A missing or non-array List counts as no unpaid bills. In
                                    // that case the code logs the ASSIGN_CALL analytics event and
                                    // opens the reminder screen with the doctor's details.
                                    if (noPayArray == null) {
                                        HashMap<String, String> param = new HashMap<String, String>();
                                        param.put("page",
                                                "DoctorTeamFragment");
                                        MobclickAgent.onEvent(context, "ASSIGN_CALL",
                                                param);
                                        Intent intent = new Intent(
                                                context,
                                                KindlyReminderActivity.class);
                                        intent.putExtra("price", payPrice);
                                        intent.putExtra("doctorName", doctorName);
                                        intent.putExtra("doctorHead", doctorHead);
                                        intent.putExtra("doctorDept", doctorDept);
                                        intent.putExtra("doctorTitle",
                                                doctorTitle);
                                        intent.putExtra("doctor_id", id);
                                        // This path and the unpaid-bill path below both use
                                        // request code 10001.
                                        context.startActivityForResult(
                                                intent,
                                                10001);
                                    } else {
                                        // Otherwise the user has an unpaid bill and is offered the
                                        // choice to pay it or cancel.
                                        final AlertDialog.Builder customizeDialog = new AlertDialog.Builder(
                                                context);
                                        customizeDialog.setMessage("您尚有未付款"
                                                + "账单，请支付后再进行咨询。");
                                        customizeDialog.setPositiveButton(
                                                "去支付",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                        // Only the first bill in List is used. An empty
                                                        // array still reaches this branch, where
                                                        // getJSONObject(0) throws; the empty catch swallows
                                                        // that, so the dialog closes and no screen opens.
                                                        JSONArray noPayArray = result
                                                                .optJSONArray("List");
                                                        String price;
                                                        try {
                                                            price = result
                                                                    .getString("price");
                                                            Intent intent = new Intent(
                                                                    context,
                                                                    BillDetailsNoPayActivity.class);
                                                            intent.putExtra(
                                                                    "fee",
                                                                    price);
                                                            intent.putExtra(
                                                                    "seqId",
                                                                    noPayArray
                                                                            .getJSONObject(
                                                                                    0)
                                                                            .getString(
                                                                                    "seqId"));
                                                            intent.putExtra(
                                                                    "createDate",
                                                                    noPayArray
                                                                            .getJSONObject(
                                                                                    0)
                                                                            .getString(
                                                                                    "createDate"));
                                                            intent.putExtra(
                                                                    "payId",
                                                                    noPayArray
                                                                            .getJSONObject(
                                                                                    0)
                                                                            .getString(
                                                                                    "payId"));
                                                            // The bill's payStatus is sent under the key
                                                            // payStauts, so the receiver must read that exact
                                                            // key.
                                                            intent.putExtra(
                                                                    "payStauts",
                                                                    noPayArray
                                                                            .getJSONObject(
                                                                                    0)
                                                                            .getString(
                                                                                    "payStatus"));
                                                            context.startActivityForResult(
                                                                    intent,
                                                                    10001);
                                                        } catch (Exception ff) {

                                                        }

                                                    }
                                                });
                                        customizeDialog.setNegativeButton(
                                                "取消",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        customizeDialog.create().show();
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            }

                            @Override
                            public void onFail(final JSONObject result,
                                               final Throwable ex, final String msg) {
                                // Any failure reported by NetAccess shows the network_no message,
                                // and no retry is made.
                                Toast.makeText(context,
                                        context.getString(R.string.network_no),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, true);
            }
        }
    }

    /**
     * getView overwrites this with each bound row's price, so it holds the value from the last row
     * bound.
     */
    private Float money;
}
