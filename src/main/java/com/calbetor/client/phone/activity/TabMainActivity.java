/*
 * Hosts four fragments in a pager that ignores swipes, so pages change only through setCurrentItem
 * from the tab icons, their surrounding layouts and onActivityResult. The fourth tab opens only
 * when a mobile number and password are stored; otherwise the login screen is started and the tab
 * opens when it returns OK. Flags stored through PrefUtil decide which one-time dialogs appear: a
 * registration prompt, a chain of three guides after it is closed, a personal-page guide, and a
 * voucher image fetched from the server. All of these dialogs share the single dialog field, so
 * each new one replaces the reference to the one before.
 */
package com.calbetor.client.phone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.adapter.CommonViewPageAdapter;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CustomViewPager;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.fragment.DoctorFragment;
import com.calbetor.client.phone.fragment.HomePageFragment;
import com.calbetor.client.phone.fragment.MessageFragment;
import com.calbetor.client.phone.fragment.PersonalFragment;
import com.calbetor.client.phone.utils.MyImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_tab_main)
public class TabMainActivity extends BaseActivity
{

    @ViewInject(R.id.tab_main_tabpager)
    private CustomViewPager viewPager;
    @ViewInject(R.id.home_page)
    private ImageView homeTab;
    @ViewInject(R.id.doctor_team)
    private ImageView doctorTab;
    @ViewInject(R.id.message)
    private ImageView messageTab;
    @ViewInject(R.id.personal)
    private ImageView personalTab;
    private CommonViewPageAdapter adapter;
    private int zero = 0;// 动画图片偏移量
    private int currIndex = 0;// 当前页卡编号
    private int one;// 单个水平动画位移
    /**
     * Set in initControl from the screen width: on a 1080-pixel screen one is 540, and two and
     * three are both 1080.
     */
    private int two;
    private int three;
    /**
     * Created eagerly and added to the adapter in this order, so each fragment's position matches
     * the tab index used by the click and page listeners.
     */
    HomePageFragment mHomePageFragment = new HomePageFragment();
    DoctorFragment mDoctorTeamFragment = new DoctorFragment();
    MessageFragment mMessageFragment = new MessageFragment();
    PersonalFragment mPersonalFragment = new PersonalFragment();
    /**
     * Shared by every dialog method. The close listeners dismiss whatever this field holds when
     * they run, not necessarily the dialog that created them.
     */
    private Dialog dialog;
    private ImageView guide_close;
    /**
     * Preference keys used as one-time flags: the stored value is the key itself, and only whether
     * the stored string is empty is checked.
     */
    private String GUIDE_ONE = "guideOne";
    private String GUIDE_PERSON = "guidePerson";
    private String DIALOG_REGISTER = "dialog_register";
    @ViewInject(R.id.home_page_ll)
    private LinearLayout home_page_ll;
    @ViewInject(R.id.doctor_team_ll)
    private LinearLayout doctor_team_ll;
    @ViewInject(R.id.message_ll)
    private LinearLayout message_ll;
    @ViewInject(R.id.personal_ll)
    private LinearLayout personal_ll;
    /**
     * Cached from preferences in initControl and read again on each personal-tab click, since a
     * login may have stored new values meanwhile.
     */
    private String mobile = "", password = "";
    private View dialog_close;
    private View enter_register;
    private String geturl;
    int oldIndex = 0;
    /**
     * Request code for RegisterActivity; 1000 is used for the login started from the personal tab.
     */
    private static final int REGISTER_REQUEST_CODE = 1002;
    /**
     * Bound to the main looper and handed to the network callback in getImg, whose success path
     * shows a dialog.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void initControl()
    {
        mobile = PrefUtil.getString(this,"mobile");
        password = PrefUtil.getString(this,"password");
        // Translucent status and navigation bars are only requested on API 19 and later, where
        // these flags exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // With four pages and a limit of 2, the pager keeps up to two pages on each side of the
        // current one alive rather than recreating their views.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new myOnPageChangeListener());
        // Each icon and its enclosing layout get a listener with the same index, so a tap on
        // either selects the same page.
        homeTab.setOnClickListener(new myOnClickListener(0));
        doctorTab.setOnClickListener(new myOnClickListener(1));
        messageTab.setOnClickListener(new myOnClickListener(2));
        personalTab.setOnClickListener(new myOnClickListener(3));

        home_page_ll.setOnClickListener(new myOnClickListener(0));
        doctor_team_ll.setOnClickListener(new myOnClickListener(1));
        message_ll.setOnClickListener(new myOnClickListener(2));
        personal_ll.setOnClickListener(new myOnClickListener(3));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int displayWidth = dm.widthPixels;
        one = displayWidth / 2;
        two = one * 2;
        three = one * 2;
        // The order of add calls fixes the page index of each fragment; the listeners below assume
        // home 0, doctor 1, message 2, personal 3.
        adapter = new CommonViewPageAdapter(getFragmentManager(), this);
        adapter.add("",mHomePageFragment);
        adapter.add("",mDoctorTeamFragment);
        adapter.add("",mMessageFragment);
        adapter.add("",mPersonalFragment);
        viewPager.setAdapter(adapter);
        // Returning true consumes every touch the pager itself receives, so it never starts a
        // swipe.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //禁止滑动
                return true;
            }
        });
        // The registration prompt appears only when it has never been shown and no mobile number
        // is stored; DialogSend writes the flag at once so this runs at most once.
        if (TextUtils.isEmpty(PrefUtil.getString(this, DIALOG_REGISTER)) && TextUtils.isEmpty(mobile)) {
            DialogSend();
        }

    }

    @Override
    protected void onStart() {
        // Runs each time the activity becomes visible, including after returning from login or
        // register; getDialogCount decides on its own whether to fetch the voucher.
        super.onStart();
        //访问服务器
        getDialogCount();
        adapter.notifyDataSetChanged();
    }

    private void DialogSend()
    {
        // The flag is written before the dialog is shown, so even if the dialog is never closed
        // through its buttons it will not reappear.
        PrefUtil.putString(this, DIALOG_REGISTER, DIALOG_REGISTER);
        dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_send);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog_close = dialog.findViewById(R.id.dialog_close);
        MyImageView dialog_ima = (MyImageView) dialog.findViewById(R.id.dialog_ima);
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();//屏幕宽
        int height = wm.getDefaultDisplay().getHeight();//屏幕高
        // On a 1080x1920 screen with a 600x800 image these become 240 and 560.
        width = (width - dialog_ima.getWidth()) / 2;
        height = (height - dialog_ima.getHeight()) / 2;

        RelativeLayout.LayoutParams loFrame = new RelativeLayout.LayoutParams(50, 50);
        loFrame.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        loFrame.setMargins(0, width, height, 0);
        // The prompt image is loaded from the URL held in App.url.
        dialog_ima.SetImageForHttp(App.url);
        // Closing the prompt instead of registering starts the three-step guide chain.
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                firstGuide();
            }
        });
        enter_register = dialog.findViewById(R.id.dialog_register);
        // Registration is started for a result; onActivityResult with REGISTER_REQUEST_CODE then
        // opens the basic-information screen.
        enter_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivityForResult(new Intent(TabMainActivity.this, RegisterActivity.class),REGISTER_REQUEST_CODE);
            }
        });
    }

    // 第一次引导页
    private void firstGuide() {
        // First of three guides: each close button dismisses its dialog and opens the next, ending
        // at threeGuide.
        PrefUtil.putString(this, GUIDE_ONE, GUIDE_ONE);
        dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guide_one);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        guide_close = (ImageView) dialog.findViewById(R.id.guide_close);
        guide_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                secondGuide();
            }
        });
    }

    // 第二个引导页
    private void secondGuide() {
        // Second guide; its close view has a different id from the first and third.
        dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guide_two);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        guide_close = (ImageView) dialog.findViewById(R.id.guide_dismiss);
        guide_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                threeGuide();
            }
        });
    }

    // 第三个引导页
    private void threeGuide() {
        // Last guide in the chain: closing it only dismisses the dialog.
        dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guide_three);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        guide_close = (ImageView) dialog.findViewById(R.id.guide_three_close);
        guide_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    // 个人页引导
    private void personGuide() {
        // Shown from onPageSelected while this flag is empty; writing it here keeps the guide to
        // the first visit of the personal page.
        PrefUtil.putString(this, GUIDE_PERSON, GUIDE_PERSON);
        dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_person_guide);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        guide_close = (ImageView) dialog.findViewById(R.id.guide_person_close);
        guide_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    // 头标点击监听
    public class myOnClickListener implements View.OnClickListener
    {

        /**
         * Page index this listener selects; fixed at construction.
         */
        int index = 0;

        public myOnClickListener(int i)
        {
            index = i;
        }

        @Override
        public void onClick(View v)
        {
            // Only the personal tab is gated on stored credentials; the other tabs switch pages
            // directly.
            if(index == 3){
                mobile = PrefUtil.getString(TabMainActivity.this,"mobile");
                password = PrefUtil.getString(TabMainActivity.this, "password");
                if(mobile.isEmpty() || password.isEmpty()){
                    Intent intent=new Intent(TabMainActivity.this, LoginActivity.class);
                    // The login screen is told where to return, and request code 1000 makes
                    // onActivityResult open page 3 when login succeeds.
                    intent.putExtra("redirect",TabMainActivity.class.getName());
                    startActivityForResult(intent, 1000);

                }else{
                    viewPager.setCurrentItem(index);
                }
            }else{
                viewPager.setCurrentItem(index);
            }
        }
    }

    public class myOnPageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        @Override
        public void onPageSelected(int arg0)
        {
            // Turns the selected tab's icon red and resets the icon of the previously selected
            // tab, building a translation from the old tab's offset to the new one.
            Animation animation = null;
            switch (arg0)
            {
                case 0:
                    homeTab.setImageDrawable(getResources().getDrawable(
                            R.drawable.home_page_red));
                    if (currIndex == 1)
                    {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                        doctorTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.doctor_team));
                    }
                    else if (currIndex == 2)
                    {
                        animation = new TranslateAnimation(two, 0, 0, 0);
                        messageTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.message));
                    }
                    else if (currIndex == 3)
                    {
                        animation = new TranslateAnimation(three, 0, 0, 0);
                        personalTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.personal));
                    }

                    break;
                case 1:
                    doctorTab.setImageDrawable(getResources().getDrawable(
                            R.drawable.doctor_team_red));
                    if (currIndex == 0)
                    {
                        animation = new TranslateAnimation(zero, one, 0, 0);
                        homeTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.home_page));
                    }
                    else if (currIndex == 2)
                    {
                        animation = new TranslateAnimation(two, one, 0, 0);
                        messageTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.message));

                    }
                    else if (currIndex == 3)
                    {
                        animation = new TranslateAnimation(three, one, 0, 0);
                        personalTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.personal));

                    }

                    break;
                case 2:
                    messageTab.setImageDrawable(getResources().getDrawable(
                            R.drawable.message_red));
                    if (currIndex == 0)
                    {
                        animation = new TranslateAnimation(zero, two, 0, 0);
                        homeTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.home_page));
                    }
                    else if (currIndex == 1)
                    {
                        animation = new TranslateAnimation(one, two, 0, 0);
                        doctorTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.doctor_team));
                    }
                    else if (currIndex == 3)
                    {
                        animation = new TranslateAnimation(three, two, 0, 0);
                        personalTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.personal));
                    }
                    break;
                case 3:
                    personalTab.setImageDrawable(getResources().getDrawable(
                            R.drawable.personal_red));
                    // The personal guide appears the first time page 3 is selected, since
                    // personGuide stores this flag.
                    if (TextUtils.isEmpty(PrefUtil.getString(TabMainActivity.this, GUIDE_PERSON)))
                    {
                        personGuide();
                    }
                    if (currIndex == 0)
                    {
                        animation = new TranslateAnimation(zero, three, 0, 0);
                        homeTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.home_page));
                    }
                    else if (currIndex == 1)
                    {
                        // Example: moving from page 1 to page 3 on a 1080-pixel screen translates
                        // from 540 to 1080.
                        animation = new TranslateAnimation(one, three, 0, 0);
                        doctorTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.doctor_team));
                    }
                    else if (currIndex == 2)
                    {
                        animation = new TranslateAnimation(two, three, 0, 0);
                        messageTab.setImageDrawable(getResources().getDrawable(
                                R.drawable.message));
                    }
                    break;

            }
            // Updated after the switch so the next selection knows which icon to reset and where
            // to start.
            currIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(150);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever its request code, reloads the message fragment from page 1 with
        // an empty message type and refreshes the pager.
        if (resultCode == RESULT_OK) {
            Map map = new HashMap();
            map.put("pageNo", 1);
            map.put("msgType", "");
            mMessageFragment.loadData(map);
            adapter.notifyDataSetChanged();
            switch (requestCode) {
                case REGISTER_REQUEST_CODE:
                    // The register dialog is held in the dialog field here, unless the screen was
                    // recreated meanwhile. After dismissing it, the new user is sent to fill in basic
                    // information using the stored userId.
                    if (dialog != null) dialog.dismiss();
                    // 跳转到基本信息页面
                    Intent intent = new Intent(this, BasicInformationActivity.class);
                    // The user id is read from preferences, where registration is expected to have
                    // stored it.
                    intent.putExtra("userId", PrefUtil.getString(this, "userId"));
                    startActivity(intent);
                    break;
                case 1000:
                    // Signed in from the personal tab: that tab opens now.
                    viewPager.setCurrentItem(3);
                    break;
                // Other codes, such as 200 from the voucher screen, only get the reload above.
                default:
                    break;
            }

        }
    }


    /**
     * Voucher dialog showing the image URL fetched by getImg. Tapping the image opens the voucher
     * list; either button then starts the guide chain only if the registration prompt flag is
     * still empty.
     */
    public void popDialog(){
        dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_voucher);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        MyImageView imageVoucherBg = (MyImageView) dialog.findViewById(R.id.change_dialog_voucher_bg);
        imageVoucherBg.SetImageForHttp(geturl);
        ImageView imageCancal = (ImageView)dialog.findViewById(R.id.dialog_cancal);
        imageVoucherBg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent=new Intent(TabMainActivity.this, DiscountVouchersActivity.class);
                intent.putExtra("disGone","disGone");
                // Request code 200 has no case of its own in onActivityResult.
                startActivityForResult(intent,200);
                if (TextUtils.isEmpty(PrefUtil.getString(TabMainActivity.this, DIALOG_REGISTER))) {
                    firstGuide();
                }

            }
        });
        imageVoucherBg.SetImageForHttp(geturl);
        imageCancal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (TextUtils.isEmpty(PrefUtil.getString(TabMainActivity.this, DIALOG_REGISTER))) {
                    firstGuide();
                }

            }
        });
    }

    public void getDialogCount() {
        // Only a stored count of exactly 1 triggers the fetch; the count moves to 2 right after
        // the request is sent, so a failed or slow request is not repeated on later starts.
        if (1 == PrefUtil.getInt(this, "dialogCount")) {
            getImg();//新人代金卷
            PrefUtil.putInt(this, "dialogCount", 2);
        }
    }
    private void getImg( ) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("flag", "1");
        map.put("channel", "A2");
        // On success the "img" field becomes the voucher URL and the dialog is shown; a missing
        // field only logs the JSONException, and failures are ignored, so no dialog appears then.
        NetAccess.postForJSONResult("involved.action", map, new Callback<JSONObject>(mainHandler) {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    geturl = result.getString("img");
                    popDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String errMsg) {

            }
        },true);
    }
}
