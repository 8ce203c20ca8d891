/*
 * Shows one doctor's profile screen with their reviews and the entry point for a paid video
 * consult. initControl paints the basic fields carried in the launching intent's extras at once.
 * loadData then replaces them with the full profile, while getData builds the review tag row and
 * loadingData fills the review list from findDoctorOpinion.action. Tapping a tag resets paging and
 * clears the adapter; the shared fields pageNo, nextPageNo, selectedTag and scrollY coordinate
 * paging between the scroll listener and the network callbacks, which are all created with
 * mainHandler. consult lets a call start only when the doctor's status, the user's login, the
 * user's stored profile and their unpaid bills all allow it.
 */
package com.calbetor.client.phone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.ListViewForScrollView;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.DoctorEvaluation;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.DoctorDetailsAdapter;
import com.calbetor.client.phone.utils.AutoScrollViewPager;
import com.calbetor.client.phone.utils.PullableScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 医生详情
 * userId 医生ID
 * realName  姓名
 * price  价格
 * EvaluationValueSum  评价人数
 * onlineStatus  在线状态
 * headImage  医生头像
 * type  hospital_activity科室查询跳转过来的没有医院信息就不显示
 */
public class DoctorDetailsActivity extends BaseActivity {
    /**
     * Top bar whose background alpha the scroll listener fades from 0 (fully transparent) to 255
     * (opaque).
     */
    @ViewInject(R.id.toprela)
    private RelativeLayout navBar;
    /**
     * Back button: clicking it finishes the screen, and its drawable is swapped by the scroll
     * listener to match the bar's opacity.
     */
    @ViewInject(R.id.image_left)
    private ImageView imgLeft;
    /**
     * List adapter that receives one DoctorEvaluation per review through addData; cleanData
     * empties it whenever a tag is selected.
     */
    private DoctorDetailsAdapter adapter;
    /**
     * Holds the "List" array from the latest review response; each review callback overwrites it.
     */
    private JSONArray evaluationArray;
    @ViewInject(R.id.activity_doctor_details_listview)
    private ListViewForScrollView listview;
    /**
     * Header pager. Its height plus 100 is the scroll distance over which the top bar fades in.
     * Auto-scroll is stopped in onPause and onStop and restarted in onResume.
     */
    @ViewInject(R.id.myPager)
    private AutoScrollViewPager myPager;
    /**
     * Title text whose color follows the top bar's fade state.
     */
    @ViewInject(R.id.doctor_details_text)
    private TextView details;
    private Handler mainHandler;
    /**
     * Loading indicator, shown before each next-page request and hidden when a review callback
     * runs.
     */
    @ViewInject(R.id.jiazaiing)
    private TextView jiazaiing;
    @ViewInject(R.id.activity_doctor_detail_name)
    private TextView name;
    @ViewInject(R.id.activity_doctor_details_head)
    private CircularImage head;
    @ViewInject(R.id.activity_doctor_details_status)
    private ImageView status;
    /**
     * Favorite toggle. Its background shows collection1 when the doctor is a favorite and
     * collection when not, driven by the server's flag or by collection().
     */
    @ViewInject(R.id.activity_doctor_details_check)
    private CheckBox check;
    @ViewInject(R.id.activity_doctor_detail_dept_title)
    private TextView deptTile;
    @ViewInject(R.id.activity_doctor_details_academic_ach)
    private TextView academicAch;
    @ViewInject(R.id.activity_doctor_details_education_bg)
    private TextView educationBg;
    /**
     * Shows the formatted price. consult later cuts the number back out of this text by character
     * position, so the format set in loadData must stay as it is.
     */
    @ViewInject(R.id.activity_doctor_detail_price)
    private TextView priceText;
    @ViewInject(R.id.activity_doctor_detail_price_tt)
    private TextView priceText_tt;
    @ViewInject(R.id.doctor_hospital)
    private TextView doctor_hospital2;
    @ViewInject(R.id.consult_ima)
    private ImageView consult_ima;
    @ViewInject(R.id.consult)
    private LinearLayout consult;
    @ViewInject(R.id.activity_doctor_hospital)
    private TextView doctor_hospital;
    @ViewInject(R.id.activity_doctor_details_evaluation_num)
    private TextView num;
    /**
     * Label beside the favorite toggle, switched between "取消收藏" and "收藏医生".
     */
    @ViewInject(R.id.activity_doctor_details_check_text)
    private TextView checkText;
    private ChargeDialog chargeDialog;
    /**
     * Doctor id taken from the "userId" extra. It is sent as userId or doctorId in every request,
     * and chargeDialog parses it as an int, so it must be numeric there.
     */
    private String userId;
    private String realName;
    /**
     * Status code, first set from the extras and later from the server. consult proceeds only for
     * "6" or "3".
     */
    private String onlineStatus;
    private String headImage;
    private String price;
    private String evaluationNum;
    /**
     * Favorite flag as returned by getDoctorInfoById.action: "1" is shown as favorited and "0" as
     * not.
     */
    private String flag;
    /**
     * 1-based page of reviews to request next. It is reset to 1 on every tag selection and
     * incremented before each follow-up page request.
     */
    private int pageNo = 1;
    /**
     * Page count from the last review response; it is stored, but paging decisions use nextPageNo.
     */
    private int pageCount;
    /**
     * Next page number reported by the server. Paging continues only while pageNo is below it.
     */
    private int nextPageNo;
    @ViewInject(R.id.activity_doctor_details_scrollview)
    private PullableScrollView scrollview;
    /**
     * Result code handed to setResult in finish; it is always RESULT_OK there.
     */
    private int result = 0;
    @ViewInject(R.id.activity_doctor_detail_collection)
    private LinearLayout collection;
    /**
     * Scroll position saved when a tag is tapped, so the view can return there after the reviews
     * reload.
     */
    private int scrollY;
    /**
     * Item wrappers for the tags currently shown; fillEvaluation clears and refills the list.
     */
    private List<Item> items = new ArrayList<>();
    @ViewInject(R.id.activity_evaluate_flowlayout)
    private ViewGroup defaultList;//系统级评论标签
    /**
     * Tag labels split from the comma-joined string built in getData.
     */
    private String[] defaultTags;//系统默认评价标签
    /**
     * Currently selected tag. It starts as "有内容", so the first tag response builds the row and the
     * first list request asks only for reviews that have content.
     */
    private String selectedTag = "有内容";
    /**
     * Tag view to unstyle on the next tap; it is assigned in Item.onClick from tempView.
     */
    private View classView = null;
    /**
     * Last tag view tapped, which becomes classView on the following tap.
     */
    private View tempView = null;
    /**
     * Department and title stored by loadData and forwarded to KindlyReminderActivity when a
     * consult starts.
     */
    private String doctorDept = "";
    private String doctorTitle = "";
    /**
     * Hospital id parsed by loadData and passed to HospitalDetailsActivity.
     */
    private int MId;

    /**
     * Hospital row, hidden together with the divider view when the "type" extra is present or when
     * the server returns an empty MId.
     */
    @ViewInject(R.id.doctor_hospital_ll)
    private LinearLayout doctor_hospital_ll;
    @ViewInject(R.id.doctor_hospital_view)
    private View view;
    @Override
    public int getLayoutId() {
        return R.layout.activity_doctor_details;
    }

    /**
     * Wires the views from the intent extras, installs the click and scroll listeners, and starts
     * the profile and review requests.
     */
    @Override
    public void initControl() {
        // Keeps the review list and tag row from taking focus; inside a ScrollView, a focusable
        // child can pull the scroll to itself when it fills.
        listview.setFocusable(false);
        defaultList.setFocusable(false);
        // The launching intent must carry extras. Each key below is optional and is skipped when
        // absent.
        Bundle bundle = getIntent().getExtras();
        // Any non-null "type" extra hides the hospital row, whatever its value.
        if (bundle.getSerializable("type")!=null){
            doctor_hospital_ll.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
        if (bundle.getSerializable("userId") != null) {
            userId = bundle.getSerializable("userId").toString();
        }
        if (bundle.getSerializable("realName") != null) {
            realName = bundle.getSerializable("realName").toString();
            name.setText(realName);
        }
        if (bundle.getSerializable("price") != null) {
            price = bundle.getSerializable("price").toString();
            // Temporary price text, for example "(50/次)". loadData later replaces it with the ¥
            // format that consult parses.
            priceText.setText("(" + price + "/次)");
        }
        if (bundle.getSerializable("EvaluationValueSum") != null) {
            evaluationNum = bundle.getSerializable("EvaluationValueSum").toString();
        }
        // Status "6" shows online_ima, "3" shows busy_ima, and "1" shows offline_ima and greys the
        // consult button. Other values keep the layout's default image. With no extra at all,
        // not_online is shown and the button is greyed.
        if (bundle.getSerializable("onlineStatus") != null) {
            onlineStatus = bundle.getSerializable("onlineStatus").toString();
            if (onlineStatus.equals("6")) {
                status.setImageResource(R.drawable.online_ima);
            } else if (onlineStatus.equals("3")) {
                status.setImageResource(R.drawable.busy_ima);
            } else if (onlineStatus.equals("1")) {
                status.setImageResource(R.drawable.offline_ima);
                changeBackground();
            }
        } else {
            status.setImageResource(R.drawable.not_online);
            changeBackground();
        }
        if (bundle.getSerializable("headImage") != null) {
            headImage = bundle.getSerializable("headImage").toString();
            BitmapHelper.setAsyncBitmap(head, headImage, R.drawable.default_head);
        }
        // Adding the doctor as a favorite requires a stored mobile number and password that are
        // both non-empty. Without them, LoginActivity opens with a redirect to
        // PersonCenterActivity.
        collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = PrefUtil.getString(DoctorDetailsActivity.this, "mobile");
                String password = PrefUtil.getString(DoctorDetailsActivity.this, "password");
                if (!mobile.isEmpty() && !password.isEmpty()) {
                    collection();
                } else {
                    Intent intent = new Intent(DoctorDetailsActivity.this, LoginActivity.class);
                    intent.putExtra("redirect", PersonCenterActivity.class.getName());
                    startActivity(intent);
                }
            }
        });
        // Same login gate as the favorite row, also ending in collection(), but with
        // VideoWaitActivity as the login redirect.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = PrefUtil.getString(DoctorDetailsActivity.this, "mobile");
                String password = PrefUtil.getString(DoctorDetailsActivity.this, "password");
                if (!mobile.isEmpty() && !password.isEmpty()) {
                    collection();
                } else {
                    Intent intent = new Intent(DoctorDetailsActivity.this, LoginActivity.class);
                    intent.putExtra("redirect", VideoWaitActivity.class.getName());
                    startActivity(intent);
                }
            }
        });
        // Must be created before loadData, because every Callback below is built with this
        // handler.
        mainHandler = new Handler();
        loadData();
        // The adapter is set up before getData and loadingData are called, since their callbacks
        // add rows to it.
        adapter = new DoctorDetailsAdapter(this);
        listview.setAdapter(adapter);
        listview.setSelectionAfterHeaderView();
        // The bar starts fully transparent, and the scroll listener raises its alpha as the page
        // moves.
        navBar.getBackground().setAlpha(0);
        scrollview.setOnScrollChangedListener(new PullableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                // Fades the bar over lHeight = pager height + 100. For example, with a 500px pager
                // lHeight is 600. At t=300, progress is 300/600*255 = 127; that lies between 122
                // and 255, so the dark back icon and theme-red title are used. At t=100, progress
                // is 42, giving the white icon and white title. At t≥600, the bar is opaque with
                // come_back and red2.
                if (myPager != null && myPager.getHeight() > 0) {
                    int lHeight = myPager.getHeight() + 100;
                    if (t < lHeight) {
                        int progress = (int) (new Float(t) / new Float(lHeight) * 255);
                        navBar.getBackground().setAlpha(progress);
                        if (255 > progress && progress > 122) {
                            imgLeft.setImageResource(R.drawable.come_back_m);
                            details.setTextColor(getResources().getColor(R.color.transparent_theme_red));
                        } else {
                            imgLeft.setImageResource(R.drawable.come_back_white);
                            details.setTextColor(getResources().getColor(R.color.white));
                        }
                    } else {
                        navBar.getBackground().setAlpha(255);
                        imgLeft.setImageResource(R.drawable.come_back);
                        details.setTextColor(getResources().getColor(R.color.red2));
                    }
                }



                // d is the last child's bottom minus the visible bottom edge, so d == 0 means the
                // view is scrolled to the very end.
                View view = scrollview.getChildAt(scrollview.getChildCount() - 1);
                int d = view.getBottom();
                d -= (scrollview.getHeight() + scrollview.getScrollY());
                // Infinite scroll applies only to the "", "有内容" and "全部评价" filters, because
                // selectLoadingData already fetches every page for the other tags.
                if (d == 0 && pageNo < nextPageNo && (selectedTag.equals("") || selectedTag.equals("有内容") || selectedTag.equals("全部评价"))) {
                    // pageNo is advanced before the call, so loadingData requests the following
                    // page.
                    pageNo++;
                    jiazaiing.setVisibility(View.VISIBLE);
                    loadingData();
                }
            }
        });
        // getData requests page 1 with notEmpty to build the tag row, and loadingData requests
        // page 1 to fill the list.
        getData();
        loadingData();
        // Closes the screen through the overridden finish, so the caller receives RESULT_OK.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorDetailsActivity.this.finish();
            }
        });

    }

    @Override
    public void onStop() {
        // Stops the pager's automatic paging while the screen is not visible; onResume starts it
        // again.
        if (myPager != null) {
            myPager.stopAutoScroll();
        }
        super.onStop();

    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        super.onResume();
        // Restarts auto-scroll when the screen returns; it is paired with the stops in onPause and
        // onStop.
        if (myPager != null) {
            myPager.startAutoScroll();
        }
    }

    @Override
    public void onPause() {
        if (myPager != null) {
            myPager.stopAutoScroll();
        }
        super.onPause();

    }

    /**
     * 医生详情
     */
    public void loadData() {
        // Fetches the full profile for userId. It is called from initControl and again from
        // onActivityResult after the hospital screen returns, so it overwrites whatever the extras
        // or an earlier load showed.
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        NetAccess.postForJSONResult("getDoctorInfoById.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                // A null response only shows the "no details" toast and leaves the extras-based
                // view unchanged.
                if (result == null) {
                    Toast.makeText(DoctorDetailsActivity.this, "暂无医生详情!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The favorite state is set here only when the response has a flag; values
                        // other than "1" and "0" leave the toggle as it was.
                        if (result.has("flag")) {
                            flag = result.get("flag").toString();
                            if (flag.equals("1")) {
                                //因为FLAG为1是收藏
                                checkText.setText("取消收藏");
                                check.setBackground(getResources().getDrawable(R.drawable.collection1));
                            } else if (flag.equals("0")) {
                                // 而且为0是未收藏所以字样是收藏医生
                                checkText.setText("收藏医生");
                                check.setBackground(getResources().getDrawable(R.drawable.collection));
                            }
                        }
                        if (result.optString("onlineStatus") != null) {
                            onlineStatus = result.optString("onlineStatus");
                            if (onlineStatus.equals("6")) {
                                status.setImageResource(R.drawable.online_ima);
                            } else if (onlineStatus.equals("3")) {
                                status.setImageResource(R.drawable.busy_ima);
                            } else if (onlineStatus.equals("1")) {
                                status.setImageResource(R.drawable.offline_ima);
                                changeBackground();
                            }
                        } else {
                            status.setImageResource(R.drawable.offline_ima);
                            changeBackground();
                        }
                        name.setText(result.optString("realName"));
                        BitmapHelper.setAsyncBitmap(head, result.optString("head"), R.drawable.default_head);
                        // Department and title are kept in fields because consult forwards them,
                        // and they are also joined with a space for display.
                        doctorDept = result.get("dept").toString();
                        doctorTitle = result.get("title").toString();
                        deptTile.setText(result.get("dept").toString() + " " + result.get("title").toString());
                        // doctorInfo is re-parsed from its string form, so this works whether the
                        // server sends a nested object or a JSON-encoded string.
                        JSONObject doctorInfo = new JSONObject(result.get("doctorInfo").toString());
                        String academicAchs = doctorInfo.get("academicAch").toString();
                        // Empty academic text or expertise falls back to "暂无介绍".
                        academicAch.setText(TextUtils.isEmpty(academicAchs) ? "暂无介绍" : academicAchs);
                        String expertise = result.getString("expertise");
                        educationBg.setText(TextUtils.isEmpty(expertise) ? "暂无介绍" : expertise);
                        // When App.assignIsFree is set, the text reads "(原价¥P元/次)" with "免费咨询";
                        // otherwise it reads "(¥P元/次)" with "立即咨询". consult relies on these exact
                        // prefixes to extract P.
                        if (App.assignIsFree){
                            priceText.setText("(原价¥" + doctorInfo.get("price").toString() + "元/次)");
                            priceText_tt.setText("免费咨询");
                        } else{
                            priceText.setText("(¥" + doctorInfo.get("price").toString() + "元/次)");
                            priceText_tt.setText("立即咨询");
                        }

                        // Searches the whole serialized response, so the block runs if "explainCN"
                        // appears anywhere in the text, including inside a value; getString then
                        // needs the key itself.
                        if (result.toString().contains("explainCN")) {
                            String explainCN = result.getString("explainCN");
                            doctor_hospital.setText(TextUtils.isEmpty(explainCN)?"":explainCN);
                        }
                        String hospital = result.getString("MName");
                        doctor_hospital2.setText(TextUtils.isEmpty(hospital)?"暂无介绍":hospital);
                        // An empty MId hides the hospital row. Otherwise getInt parses it, and a
                        // non-numeric value throws into the catch below, which ends the rest of
                        // this method's updates.
                        if (!result.getString("MId").isEmpty()){
                            MId = result.getInt("MId");
                        }else{
                            doctor_hospital_ll.setVisibility(View.GONE);
                            view.setVisibility(View.GONE);
                        }
                        // getInt throws when these keys are missing, and the exception skips the
                        // final status pass below.
                        float evaluationNumber = result.getInt("evaluationNum");
                        float evaluationValueSum = result.getInt("evaluationValueSum");
                        // Final status pass. Status "6" or "3" restores the active consult styling
                        // through onLineBackground, and "1" greys it out.
                        onlineStatus = result.getString("onlineStatus");
                        if (onlineStatus != null) {
                            if (onlineStatus.equals("6")) {
                                status.setImageResource(R.drawable.online_ima);
                                onLineBackground();
                            } else if (onlineStatus.equals("3")) {
                                status.setImageResource(R.drawable.busy_ima);
                                onLineBackground();
                            } else if (onlineStatus.equals("1")) {
                                status.setImageResource(R.drawable.offline_ima);
                                changeBackground();
                            }
                        } else {
                            status.setImageResource(R.drawable.offline_ima);
                            changeBackground();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable t, String msg) {
                // Network failure only shows a toast; fields set from the extras stay on screen.
                Toast.makeText(DoctorDetailsActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * 收藏医生
     */
    public void collection() {
        // Posts doctorId to save the doctor as a favorite, with a progress dialog shown until the
        // callback arrives. Any success marks the doctor as favorited without reading the
        // response, and a failure restores the "收藏医生" state.
        Map<String, String> map = new HashMap<>();
        map.put("doctorId", userId);
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        NetAccess.postForJSONResult("saveUserFavoritesDoctor.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                progressDialog.dismiss();
                checkText.setText("取消收藏");
                check.setBackground(getResources().getDrawable(R.drawable.collection1));
            }

            @Override
            public void onFail(JSONObject result, Throwable t, String msg) {
                progressDialog.dismiss();
                checkText.setText("收藏医生");
                check.setBackground(getResources().getDrawable(R.drawable.collection));
            }
        }, true);
    }


    /**
     * 评论详情
     */
    private void getData() {
        // First review request (page 1 with notEmpty=0). It reads the paging counters and builds
        // the tag row from the per-tag counts; the reviews in this response are stored but not
        // added to the adapter.
        Map map = new HashMap<>();
        map.put("pageNo", pageNo);
        map.put("notEmpty", 0);
        map.put("doctorId", userId);
        NetAccess.postForJSONResult("findDoctorOpinion.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null) {
                    adapter.notifyDataSetChanged();
                    jiazaiing.setVisibility(View.GONE);
                    try {
                        // Any parse failure is printed and leaves the previous paging values in
                        // place.
                        pageCount = Integer.parseInt(result.getString("pageCount").toString());
                        nextPageNo = Integer.parseInt(result.getString("nextPageNo").toString());
                        int totalCount = Integer.parseInt(result.getString("totalCount").toString());
                        // The total count is shown as "(N人评价)".
                        num.setText("(" + totalCount + "人评价)");
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    evaluationArray = result.optJSONArray("List");
                    try {
                        // doctorOpinionTag maps each tag key to a count. A key is listed only when
                        // its value is neither "0" nor empty, and a missing key reads as "" and is
                        // skipped. For example, zyrz="3", kznx="0" and the rest empty give
                        // "有内容,全部评价,专业认真", which is three tags.
                        JSONObject jObj = new JSONObject(result.optString("doctorOpinionTag"));
                        String zyrz = jObj.optString("zyrz");
                        String kznx = jObj.optString("kznx");
                        String qqyh = jObj.optString("qqyh");
                        String hybz = jObj.optString("hybz");
                        String bzbd = jObj.optString("bzbd");
                        String jdbxx = jObj.optString("jdbxx");
                        defaultTags = null;
                        StringBuffer buffer = new StringBuffer();
                        // size counts the tags, but the array created from it is replaced by the
                        // result of split.
                        int size = 2;
                        buffer.append("有内容,全部评价");
                        if (!zyrz.equals("0") && !zyrz.equals("")) {
                            size++;
                            buffer.append(",专业认真");
                        }
                        if (!kznx.equals("0") && !kznx.equals("")) {
                            size++;
                            buffer.append(",看诊耐心");
                        }
                        if (!qqyh.equals("0") && !qqyh.equals("")) {
                            size++;
                            buffer.append(",亲切友好");
                        }
                        if (!hybz.equals("0") && !hybz.equals("")) {
                            size++;
                            buffer.append(",很有帮助");
                        }
                        if (!bzbd.equals("0") && !bzbd.equals("")) {
                            size++;
                            buffer.append(",帮助不大");
                        }
                        if (!jdbxx.equals("0") && !jdbxx.equals("")) {
                            size++;
                            buffer.append(",解答不详细");
                        }
                        // The row is built only while the initial "有内容" tag is still selected.
                        if (selectedTag.equals("有内容")) {
                            defaultTags = new String[size];
                            defaultTags = buffer.toString().split(",");
                            fillEvaluation(defaultList);
                        }
                    } catch (JSONException e) {
                        if (result == null) {
                            defaultTags = new String[1];
                            defaultTags = "全部评价".split(",");
                            fillEvaluation(defaultList);
                            return;
                        }
                        e.printStackTrace();
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable t, String msg) {
                jiazaiing.setVisibility(View.GONE);
                Toast.makeText(DoctorDetailsActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    /**
     * 评论分页
     */
    public void loadingData() {
        // Loads one page into the list. notEmpty is sent only for "有内容", and no tag parameter is
        // sent, so "全部评价" returns all reviews.
        Map map = new HashMap<>();
        map.put("pageNo", pageNo);
        if (selectedTag.equals("有内容")) {
            map.put("notEmpty", 0);
        }
        map.put("doctorId", userId);
        NetAccess.postForJSONResult("findDoctorOpinion.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                jiazaiing.setVisibility(View.GONE);
                try {
                    // The paging counters are updated on every page, so the scroll listener's
                    // pageNo < nextPageNo check uses the latest response.
                    pageCount = Integer.parseInt(result.getString("pageCount").toString());
                    nextPageNo = Integer.parseInt(result.getString("nextPageNo").toString());
                    int totalCount = Integer.parseInt(result.getString("totalCount").toString());
                    num.setText("(" + totalCount + "人评价)");
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (result != null) {
                    evaluationArray = result.optJSONArray("List");
                    // Appends every review on the page to the adapter, so pages accumulate until
                    // cleanData runs; an entry that fails to convert is skipped.
                    for (int i = 0; i < evaluationArray.length(); i++) {
                        try {
                            adapter.addData(new DoctorEvaluation(evaluationArray.optJSONObject(i)));
                        } catch (Exception e) {

                        }
                    }
                    // Posted to the view so it runs after the new rows are laid out. A non-zero
                    // scrollY saved at the tag tap is then restored.
                    scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollY != 0) {
                                scrollview.setScrollY(scrollY);
                            } else {
                                if (scrollY > scrollview.getChildAt(0).getHeight()) {
                                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                    scrollY = scrollview.getChildAt(0).getHeight();
                                }
                            }
                        }
                    });
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onFail(JSONObject result, Throwable t, String msg) {
                jiazaiing.setVisibility(View.GONE);
                Toast.makeText(DoctorDetailsActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
            }
        }, true);
    }


    @Event(type = View.OnClickListener.class, value = R.id.consult)
    private void consult(View view) {
        // Only status "6" or "3" lets a consult start; any other status ignores the tap.
        if ("6".equals(onlineStatus) || "3".equals(onlineStatus)) {
            String mobile = PrefUtil.getString(this, "mobile");
            String password = PrefUtil.getString(this, "password");
            if (!mobile.isEmpty() && !password.isEmpty()) {
                String realName = PrefUtil.getString(this, "realName");
                String birthday = PrefUtil.getString(this, "birthday");
                String sex = PrefUtil.getString(this, "sex");
                // If the stored name, birthday or sex is empty, a dialog offers
                // BasicInformationActivity, prefilled from the stored profile, instead of starting
                // the call.
                if (realName.isEmpty() || birthday.isEmpty() || sex.isEmpty()) {
                    chargeDialog = new ChargeDialog(this, R.style.NoBorderDialogTheme);
                    chargeDialog.showDialog(R.layout.dialog_make_information, 0, 0, 1);
                    TextView cancel = (TextView) chargeDialog.findViewById(R.id.cancel_dialog);
                    TextView enter = (TextView) chargeDialog.findViewById(R.id.enter_dialog);
                    chargeDialog.setCanceledOnTouchOutside(false);
                    chargeDialog.show();
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chargeDialog.dismiss();
                        }
                    });
                    enter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chargeDialog.dismiss();
                            Intent intent = new Intent(DoctorDetailsActivity.this, BasicInformationActivity.class);
                            intent.putExtra("realName", PrefUtil.getString(DoctorDetailsActivity.this, "realName"));
                            intent.putExtra("birthDay", PrefUtil.getString(DoctorDetailsActivity.this, "birthday"));
                            intent.putExtra("sex", PrefUtil.getString(DoctorDetailsActivity.this, "sex"));
                            intent.putExtra("headUrl", PrefUtil.getString(DoctorDetailsActivity.this, "head"));
                            startActivity(intent);
                        }
                    });
                } else {
                    // Checks the user's pays with payStatus "1" and payType "payment". A response
                    // without a "List" array lets the call proceed, and one with a list shows the
                    // pay-first dialog.
                    Map<String, String> map = new HashMap<>();
                    map.put("payStatus", "1");
                    map.put("payType", "payment");
                    NetAccess.postForJSONResult("queryUserPays.action", map, new Callback<JSONObject>(mainHandler) {
                        @Override
                        public void onSuccess(final JSONObject result) {
                            try {
                                String price = result.getString("price");
                                if (result.optJSONArray("List") == null) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("page", "DoctorDetailsActivity");
                                    // Records the ASSIGN_CALL analytics event with this page's
                                    // name before opening the reminder screen.
                                    MobclickAgent.onEvent(DoctorDetailsActivity.this, "ASSIGN_CALL", map);
                                    Intent intent = new Intent(DoctorDetailsActivity.this, KindlyReminderActivity.class);
                                    if (App.assignIsFree){
                                        // Cuts the number out of priceText. For example,
                                        // "(原价¥50元/次)" gives substring(4, 6) = "50", and
                                        // "(¥50元/次)" gives substring(2, 4) = "50".
                                        intent.putExtra("price", priceText.getText().toString().substring(4, priceText.getText().toString().indexOf("元")));
                                    }else {
                                        intent.putExtra("price", priceText.getText().toString().substring(2, priceText.getText().toString().indexOf("元")));
                                    }
                                    intent.putExtra("doctor_id", userId);
                                    // Head image and name come only from the launching extras and
                                    // are added only when non-empty.
                                    if (!TextUtils.isEmpty(headImage)) {
                                        intent.putExtra("doctorHead", headImage);
                                    }
                                    if (!TextUtils.isEmpty(DoctorDetailsActivity.this.realName)) {
                                        intent.putExtra("doctorName", DoctorDetailsActivity.this.realName);
                                    }
                                    intent.putExtra("doctorDept", doctorDept);
                                    intent.putExtra("doctorTitle", doctorTitle);
                                    startActivity(intent);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DoctorDetailsActivity.this);
                                    builder.setMessage("您尚有未付款账单，请支付后再进行咨询。");
                                    builder.setPositiveButton("去支付", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Opens the bill screen for the first entry of the
                                            // list, with the fee taken from the response's
                                            // top-level "price". Any missing field silently
                                            // cancels the navigation.
                                            final JSONArray noPayArray = result.optJSONArray("List");
                                            try {
                                                String price = result.getString("price");
                                                Intent intent = new Intent(DoctorDetailsActivity.this, BillDetailsNoPayActivity.class);
                                                intent.putExtra("fee", price);
                                                intent.putExtra("seqId", noPayArray.getJSONObject(0).getString("seqId"));
                                                intent.putExtra("createDate", noPayArray.getJSONObject(0).getString("createDate"));
                                                intent.putExtra("payId", noPayArray.getJSONObject(0).getString("payId"));
                                                intent.putExtra("payStauts", noPayArray.getJSONObject(0).getString("payStatus"));
                                                startActivity(intent);
                                            } catch (Exception e) {

                                            }
                                        }
                                    });

                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(JSONObject result, Throwable t, String msg) {
                            Toast.makeText(DoctorDetailsActivity.this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
                        }
                    }, true);
                }
            } else {
                // Without a stored login, LoginActivity opens with a redirect to
                // VideoWaitActivity.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("redirect", VideoWaitActivity.class.getName());
                startActivity(intent);
            }
        }
    }

    /**
     * 设置结果码为-1后关闭页面
     */
    public void finish() {
        // Every close goes through here, including the back button, so the calling activity always
        // receives RESULT_OK.
        result = RESULT_OK;
        setResult(result);
        super.finish();
    }

    private void chargeDialog() {
        chargeDialog = new ChargeDialog(DoctorDetailsActivity.this, R.style.NoBorderDialogTheme);
        // Shows the dialog_charge layout through ChargeDialog. Its recharge view, if present,
        // opens VideoWaitActivity with the doctor id as an int and then dismisses the dialog.
        chargeDialog.showDialog(R.layout.dialog_charge, 0, -100, 1);
        View dialogReCharge = chargeDialog.findViewById(R.id.dialog_charge_re);
        if (dialogReCharge != null) {
            dialogReCharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DoctorDetailsActivity.this, VideoWaitActivity.class).putExtra("doctor_id", Integer.parseInt(userId)));
                    chargeDialog.dismiss();
                }
            });
        }
        chargeDialog.show();
    }

    /**
     * 获取系统默认标签并填充
     */
    private void fillEvaluation(ViewGroup list) {
        // Rebuilds the tag row from defaultTags, hiding it when there are no tags. Building the
        // "有内容" item can auto-click it, which starts the review reload.
        items.clear();
        if (defaultTags.length == 0) {
            list.setVisibility(View.GONE);
        } else {
            list.removeAllViews();
            list.setVisibility(View.VISIBLE);
            for (int i = 0; i < defaultTags.length; i++) {
                Item item = new Item(defaultTags[i]);
                items.add(item);
                list.addView(item.getView());
            }
        }
    }

    /**
     * One tag label in the filter row. Its TextView is inflated once, on the first getView call,
     * and the Item itself handles the view's clicks.
     */
    public class Item implements View.OnClickListener {
        private final String evaluation;
        private TextView textView = null;

        public Item(String evaluation) {
            this.evaluation = evaluation;
        }

        public View getView() {
            if (textView == null) {
                textView = (TextView) getLayoutInflater().inflate(R.layout.activity_drug_tags, null);
                textView.setText(evaluation);
                textView.setBackground(getResources().getDrawable(R.drawable.round_history_evaluate));
                textView.setTextSize(12);
                textView.setTextColor(getResources().getColor(R.color.name_color));
                // The two negative tags get the grey background; unselectItem restores the same
                // styling.
                if (evaluation.contains("帮助不大") || evaluation.contains("解答不详细")) {
                    textView.setBackground(getResources().getDrawable(R.drawable.round_history_evaluate_gray));
                }
                textView.setOnClickListener(this);
                // Auto-selects "有内容" only when nothing has been selected yet, so that rebuilding
                // the row later does not re-trigger a selection.
                if (textView.getText().equals("有内容") && classView == null) {
                    textView.performClick();
                }
            }
            return textView;
        }

        @Override
        public void onClick(View v) {
            // Saves the current scroll position so the reload can restore it.
            scrollY = scrollview.getScrollY();
            // On the first tap, classView and tempView are both v, so v is unstyled and then
            // restyled as selected. For later taps, tapping A then B sets classView to A, which
            // unselects A and selects B.
            if (classView == null) {
                classView = v;
            } else if (classView != null) {
                classView = tempView;
            }
            tempView = v;
            unselectItem(classView);
            selectItem(v);
        }
    }

    /**
     * 选择标签过滤自己的内容
     *
     * @param v View
     */
    private void selectItem(View v) {
        // Each selection starts paging again from page 1 and clears the list before loading.
        pageNo = 1;
        ((TextView) v).setBackground(getResources().getDrawable(R.drawable.round_red_bg_white_textcolor));
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
        selectedTag = ((TextView) v).getText().toString();
        adapter.cleanData();
        // The two unfiltered tags also load through loadingData, and then selectLoadingData runs
        // for every tag with the tag name as a filter.
        if (selectedTag.equals("全部评价") || selectedTag.equals("有内容")) {
            loadingData();
        }
        selectLoadingData();
    }

    /**
     * 取消Item
     *
     * @param v 要取消选中的View
     */
    private void unselectItem(View v) {
        ((TextView) v).setBackground(getResources().getDrawable(R.drawable.round_history_evaluate));
        ((TextView) v).setTextSize(12);
        ((TextView) v).setTextColor(getResources().getColor(R.color.name_color));
        // Negative labels regain their grey background, matching the styling in Item.getView.
        if (((TextView) v).getText().toString().contains("帮助不大") || ((TextView) v).getText().toString().contains("解答不详细")) {
            ((TextView) v).setBackground(getResources().getDrawable(R.drawable.round_history_evaluate_gray));
        }
    }

    /**
     * 按所选标签加载评论，直到加载完所有页
     */
    private void selectLoadingData() {
        // Fetches the selected tag's reviews page by page. Each success appends the rows and,
        // while pageNo < nextPageNo, increments pageNo and calls itself. For example, if page 1
        // reports nextPageNo 3, pages 2 and 3 follow before the scroll is restored.
        Map map = new HashMap<>();
        map.put("pageNo", pageNo);
        map.put("doctorId", userId);
        map.put("tag", selectedTag);

        NetAccess.postForJSONResult("findDoctorOpinion.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                adapter.notifyDataSetChanged();
                jiazaiing.setVisibility(View.GONE);
                try {
                    pageCount = Integer.parseInt(result.getString("pageCount").toString());
                    nextPageNo = Integer.parseInt(result.getString("nextPageNo").toString());
                    int totalCount = Integer.parseInt(result.getString("totalCount").toString());
                    num.setText("(" + totalCount + "人评价)");
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (result != null) {
                    evaluationArray = result.optJSONArray("List");
                    for (int i = 0; i < evaluationArray.length(); i++) {
                        try {
                            adapter.addData(new DoctorEvaluation(evaluationArray.optJSONObject(i)));
                        } catch (Exception e) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // The chain stops once the server's next page is not beyond the current one; a
                    // failure ends it silently and leaves the loading indicator as it was.
                    if (pageNo < nextPageNo) {
                        pageNo++;
                        jiazaiing.setVisibility(View.VISIBLE);
                        selectLoadingData();
                    } else {
                        if (scrollY != 0) {
                            scrollview.setScrollY(scrollY);
                        } else {
                            if (scrollY > scrollview.getChildAt(0).getHeight()) {
                                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                scrollY = scrollview.getChildAt(0).getHeight();
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable t, String msg) {
            }
        }, true);
    }

    /**
     * 选择科室跳转医院详情按钮
     */
    @Event(type = View.OnClickListener.class, value = R.id.activity_doctor_hospital)
    private void hospitalOnclick(View view) {
        // Passes the hospital text and MId, and uses request code 10001 so onActivityResult
        // reloads the profile on return.
        Intent intent = new Intent(this, HospitalDetailsActivity.class);
        intent.putExtra("hospital", doctor_hospital.getText().toString());
        intent.putExtra("MId", MId);
        startActivityForResult(intent,10001);
    }

    /**
     * 在线修改方框
     */
    private void onLineBackground() {
        // Active consult styling: video2 icon, white price texts and a violet button. It is
        // applied only in loadData's final status pass.
        consult_ima.setImageDrawable(getResources().getDrawable(R.drawable.video2));
        priceText.setTextColor(getResources().getColor(R.color.white));
        priceText_tt.setTextColor(getResources().getColor(R.color.white));
        consult.setBackgroundColor(getResources().getColor(R.color.violet));
    }

    private void changeBackground() {
        // Greyed consult styling, used when the status is "1" or when no status extra was given.
        consult_ima.setImageDrawable(getResources().getDrawable(R.drawable.video));
        priceText.setTextColor(getResources().getColor(R.color.text_gray));
        priceText_tt.setTextColor(getResources().getColor(R.color.text_gray));
        consult.setBackgroundColor(getResources().getColor(R.color.background_gray));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the hospital screen refreshes the profile, whatever the result code.
        if(requestCode == 10001){
            loadData();
        }
    }
}
