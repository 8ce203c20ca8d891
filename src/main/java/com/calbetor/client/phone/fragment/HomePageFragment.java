/*
 * Runs the app's home screen. It shows a banner carousel built from banner data cached in
 * preferences, with one indicator dot per page and a timer that turns the page on its own. It also
 * holds the entry points to search and to QR scanning, and a quick consult flow. initControl
 * builds the pager and starts the pulse animation. The static main-looper handler and the runnable
 * field are shared by initViewPager and the lifecycle callbacks: the timer is removed on pause,
 * stop and destroy, and restarted on start. Quick consult runs quickAsk, then goPayMoney, and the
 * server reply decides between a toast, the reminder screen and an unpaid-bill prompt.
 */
package com.calbetor.client.phone.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.fragment.BaseFragment;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.zenmebex.common.utils.SysUtils;
import com.calbetor.client.bussiness.bean.ClickUrl;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BasicInformationActivity;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;
import com.calbetor.client.phone.activity.KindlyReminderActivity;
import com.calbetor.client.phone.activity.LoginActivity;
import com.calbetor.client.phone.activity.MipcaCaptureActivity;
import com.calbetor.client.phone.activity.SearchRecordsActivity;
import com.calbetor.client.phone.adapter.MainImageAdapter;
import com.calbetor.client.phone.bussiness.bean.Banner;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class HomePageFragment extends BaseFragment  {

    @ViewInject(R.id.main_viewpager)
    private ViewPager viewpager;
    /**
     * Holds the entries returned by getBanners; its count is the modulus the autoscroll task uses
     * to wrap back to the first page.
     */
    private MainImageAdapter adapter;
    private static  final int SCANNIN_GREQUEST_CODE=1;  //扫描二维码的requestCode
    @ViewInject(R.id.zxing)
    private  ImageView zxing;
    @ViewInject(R.id.fragment_llayout)
    private LinearLayout pointLLayout;//viewpager的指示点
    /**
     * Sized to the banner count in initViewPager and filled in onPageSelected with the dot views
     * read back from pointLLayout, so it is assigned only when there are at least two banners.
     */
    private ImageView[] imgs;


    private ChargeDialog chargeDialog;
    private Dialog dialog; //快速咨询用到的Dialog
    @ViewInject(R.id.pulseImage)
    private ImageView pulseImage;

    //轮播切换间隔（毫秒）
    private int autoChangeTime = 5000;
    /**
     * Static, so every instance of this fragment shares it and it outlives any one of them; the
     * timer keeps running until a lifecycle callback removes runnable.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The current autoscroll task, kept so the lifecycle callbacks can remove exactly this task;
     * it is assigned only when more than one banner is shown.
     */
    private Runnable runnable;
    @Override
    public int getLayoutId() {
        return  R.layout.fragment_home_page;
    }

    @Override
    public void initControl() {
        initViewPager();

        initAnimation();

    }

    /**
     * 跳转至搜索界面
     * @param v
     */
    @Event(type =View.OnClickListener.class,value = {R.id.et_search})
    private void onSearchClick(View v){
        Intent intent = new Intent(getActivity(), SearchRecordsActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转至搜索界面
     * @param v
     */
    @Event(type =View.OnClickListener.class,value = {R.id.search})
    private void onSearchsClick(View v){
        Intent intent = new Intent(getActivity(), SearchRecordsActivity.class);
        startActivity(intent);
    }
    /**
     * 点击二维码跳转扫描二位码
     */
    @Event(type =View.OnClickListener.class,value = {R.id.zxing})
    private void onZxingClick(View v){
        Intent intent = new Intent();

        intent.setClass(getActivity(), MipcaCaptureActivity.class);

        // CLEAR_TOP reuses a scanner activity already in the task instead of stacking another; the
        // result returns through onActivityResult under SCANNIN_GREQUEST_CODE.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );

        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
    }

    @Event(type = View.OnClickListener.class,value = R.id.quick_ask)
    private void onQuickAsk(View view){
        quickAsk();
    }

    /**
     * Gates quick consult in three steps: stored login, then a complete profile, then the server
     * check in goPayMoney; only the last step can actually start a consultation.
     */
    private void quickAsk() {
        String phone = PrefUtil.getString(getActivity(),"mobile");//获得手机号码
        String password = PrefUtil.getString(getActivity(),"password");//获得密码
        // Either credential empty sends the user to log in, passing the BasicInformationActivity
        // class name under redirect so that screen can follow the login.
        if(phone.isEmpty() || password.isEmpty()){
            Intent intent = new Intent(getActivity(),LoginActivity.class);
            intent.putExtra("redirect", BasicInformationActivity.class.getName());
            startActivity(intent);
        }else{
            String realName = PrefUtil.getString(getActivity(), "realName");
            String birthDay = PrefUtil.getString(getActivity(), "birthday");
            String sex = PrefUtil.getString(getActivity(), "sex");
            // Any one of name, birthday or sex empty stops the flow here with a prompt to complete
            // the profile.
            if( realName.isEmpty()|| birthDay.isEmpty() || sex.isEmpty()){
                dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_make_information);
                TextView cancel = (TextView) dialog.findViewById(R.id.cancel_dialog);
                TextView enter = (TextView) dialog.findViewById(R.id.enter_dialog);
                // Touching outside does not close the dialog, so the user must pick one of its two
                // buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                enter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The profile values are read from preferences again at click time, and
                        // the stored head image URL is passed along with them.
                        Intent intent = new Intent(getActivity(), BasicInformationActivity.class);
                        intent.putExtra("realName", PrefUtil.getString(getActivity(), "realName"));
                        intent.putExtra("birthDay", PrefUtil.getString(getActivity(), "birthday"));
                        intent.putExtra("sex", PrefUtil.getString(getActivity(), "sex"));
                        intent.putExtra("headUrl", PrefUtil.getString(getActivity(), "head"));

                        startActivity(intent);
                    }
                });
            }else {
                goPayMoney();
            }
        }
    }

    /**
     * Fills the adapter from getBanners, adds one dot per banner, and starts the timer only when
     * there are two or more pages.
     */
    private void initViewPager() {
        adapter = new MainImageAdapter(getActivity());
        List<ClickUrl> banners = getBanners();
        adapter.change(banners);
        viewpager.setAdapter(adapter);
        // getBanners never returns an empty list, so a single entry is either one active image or
        // the default asset, and it needs no dots or timer.
        if (banners.size() > 1) {//当资源列表里面的资源是多与1个的时候
            //初始化指示点
            LinearLayout pointView = (LinearLayout) getActivity().findViewById(R.id.fragment_llayout);
            ImageView[] imgViews = new ImageView[banners.size()];
            for (int i = 0; i < imgViews.length; i++) {
                LinearLayout.LayoutParams lLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // These margins are in pixels, not density-independent units.
                lLayout.setMargins(5, 5, 5, 5);
                ImageView imgView = new ImageView(getActivity());
                imgView.setLayoutParams(lLayout);
                imgViews[i] = imgView;
                imgView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.page_indicator_red_bg));
                pointView.addView(imgView);
            }
            imgs = new ImageView[banners.size()];
            mainHandler.postDelayed(runnable= new Runnable() {
                @Override
                public void run() {
                    // Wraps at the end: with 3 pages and page 2 showing, (2 + 1) % 3 = 0, so the
                    // pager returns to the first page.
                    int currentItem = (viewpager.getCurrentItem() + 1) % adapter.getCount();
                    viewpager.setCurrentItem(currentItem, true);
                    // Reposts itself, so one post keeps the carousel turning every autoChangeTime
                    // ms until the task is removed.
                    mainHandler.postDelayed(this, autoChangeTime);
                }
            }, autoChangeTime);
        }
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {


            }

            @Override
            public void onPageSelected(int pos) {
                // Every dot is re-enabled on each call and then the selected one is disabled, so
                // exactly one dot differs. With 3 dots and pos = 1, dots 0 and 2 are enabled and
                // dot 1 is disabled.
                if (imgs.length > 1) {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i] = (ImageView) pointLLayout.getChildAt(i);
                        imgs[i].setEnabled(true);
                    }
                    // pos can index the dots directly because each page has exactly one dot.
                    imgs[pos].setEnabled(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {


            }
        });
        // Moving to page 1 and back makes the listener receive onPageSelected(0), so the first dot
        // is marked before any swipe happens.
        viewpager.setCurrentItem(1, true);
        viewpager.setCurrentItem(0, true);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer while the screen is not in the foreground.
        mainHandler.removeCallbacks(runnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        mainHandler.removeCallbacks(runnable);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(runnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing the task first keeps a single repost chain; posting without delay advances one
        // page as soon as the fragment starts.
        mainHandler.removeCallbacks(runnable);
        mainHandler.post(runnable);
    }
    private List<ClickUrl> getBanners() {
        List<ClickUrl> files = new ArrayList<ClickUrl>();
        // Reads the cached banner JSON; a missing preference is passed to the parser as null.
        List<Banner> banners = Banner.fromJsonArray(PrefUtil.getString(getActivity(), "banners",null));
        Date currentDate = new Date();
        for (Banner b : banners) {
            try {
                // A date that fails to parse throws ParseException, which skips this banner and
                // moves on to the next.
                Date startDate = SysUtils.convertStringToDate(b.start);
                Date endDate = SysUtils.convertStringToDate(b.end);
                // Both bounds are inclusive: a banner whose end equals the current time still
                // counts as active.
                if (currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0) {//当前时间段位于开始时间与结束时间之间
                    // localUrls and httpUrls are paired by index, so each local image gets the
                    // click link at the same position.
                    for (int i = 0; i < b.localUrls.size(); i++) {
                        String url = b.localUrls.get(i);//本地地址
                        String clickUrl = b.httpUrls.get(i);//网络地址
                        // Local names are resolved against the app cache directory.
                        File file = new File(getActivity().getCacheDir(), url);
                        ClickUrl c = new ClickUrl();
                        // Both branches add the same entry, so an image file missing from the
                        // cache still produces a page with its cache path.
                        if (file.exists()) {

                            c.setUrl(file.getAbsolutePath());
                            c.setClickUrl(clickUrl);
                            files.add(c);
                        } else {
                            c.setUrl(file.getAbsolutePath());
                            c.setClickUrl(clickUrl);
                            files.add(c);
                        }
                    }
                    // Returns on the first banner whose time window contains now; banners after it
                    // are not examined.
                    return files;
                }
            } catch (ParseException e) {

            }
        }
        //没有有效的轮播图时使用默认图片
        ClickUrl clickUrl;
        clickUrl = new ClickUrl();
        // Reached when no banner is active or none parses: one bundled asset image with an empty
        // click link.
        clickUrl.setUrl(SysUtils.getAssetsFile(getActivity(),  "viewpager1.png"));
        clickUrl.setClickUrl("");
        files.add(clickUrl);
        return files;

    }
    //初始化动画
    private void initAnimation(){
            // The pulse animation is applied once to pulseImage; its timing and repeat come from
            // the pulse_button resource.
            Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse_button);
            pulseImage.startAnimation(pulse);
    }

    /**
     * 查询待支付账单，决定是否发起快速咨询
     */
    private void goPayMoney(){
        // Asks the server about the user's pay records with payStatus 1, doctor 1 and payType
        // payment.
        Map<String, String> params = new HashMap<String,String>();
        params.put("payStatus","1");
        params.put("doctor","1");
        params.put("payType", "payment");
        NetAccess.postForJSONResult("queryUserPays.action",params,new Callback<JSONObject>(mainHandler){

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    final String price = result.getString("price");
                    // price is read before this check, so a response without price ends in the
                    // JSONException branch. A doctor value of "1" means no doctor is available: it
                    // logs QUICK_NO_DOCTOR and shows a toast.
                    if(result.getString("doctor").equals("1")){
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("page", "HoemPageFragment");
                        MobclickAgent.onEvent(HomePageFragment.this.getActivity(), "QUICK_NO_DOCTOR", map);
                        Toast.makeText(getActivity(), App.noDoctorInfo,Toast.LENGTH_SHORT).show();
                    }else {
                        // No List array in the reply is taken as no open bill: the reminder screen
                        // opens with the price and the quick marker, and QUICK_CALL is logged.
                        if (result.optJSONArray("List") == null){
                            //调用快速咨询
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("page", "HoemPageFragment");
                            MobclickAgent.onEvent(HomePageFragment.this.getActivity(), "QUICK_CALL", map);
                            Intent intent = new Intent(getActivity(), KindlyReminderActivity.class);
                            intent.putExtra("price", price);
                            intent.putExtra("quick","quick");
                            startActivity(intent);
                        }else{
                            android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(getActivity());
                            builder.setMessage("您尚有一笔未付款账单，请支付后再进行咨询。");
                            builder.setPositiveButton("去支付", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Only the first element of List is forwarded; note that the
                                    // status extra is keyed payStauts, so the receiving screen
                                    // must read that exact key.
                                    JSONArray nopayArray = result.optJSONArray("List");
                                    try {
                                        String price = result.getString("price");
                                        Intent intent = new Intent(getActivity(),BillDetailsNoPayActivity.class);
                                        intent.putExtra("fee", price);
                                        intent.putExtra("seqId",nopayArray.getJSONObject(0).getString("seqId"));
                                        intent.putExtra("createDate",nopayArray.getJSONObject(0).getString("createDate"));
                                        intent.putExtra("payId",nopayArray.getJSONObject(0).getString("payId"));
                                        intent.putExtra("payStauts",nopayArray.getJSONObject(0).getString("payStatus"));
                                        startActivity(intent);
                                    }catch (Exception e){
                                        //账单数据不完整时不跳转
                                    }

                                }
                            });
                            builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                            builder.create().show();
                        }
                    }
                } catch (JSONException e) {
                    // A reply without price or doctor ends here, and the user sees nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(JSONObject json, Throwable ex, String msg) {
                // Any request failure shows the generic no-network message whatever the cause.
                Toast.makeText(getActivity(), getString(R.string.network_no),Toast.LENGTH_SHORT).show();
            }
        },true);
    }
    /**
     * 处理二维码扫描结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan request code is handled; results for other request codes are left to the
        // superclass call above.
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                if(resultCode == Activity.RESULT_OK){
                    // Reached only on RESULT_OK; the scanned text is expected under the result
                    // key.
                    Bundle bundle = data.getExtras();
                    //显示扫描到的内容
                    Toast.makeText(getActivity(), bundle.getString("result"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
