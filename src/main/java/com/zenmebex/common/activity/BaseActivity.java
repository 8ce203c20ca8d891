/*
 * Base activity that every screen extends: it reads layout and toolbar settings from the
 * application's manifest metadata, installs InflaterFactory on the inflater, inflates the subclass
 * layout and then wires up the toolbar, overflow menu and soft-keyboard detection. onCreate fixes
 * the order of these steps: metadata first, then the inflater factory, then the content view,
 * injection and toolbar, and subclass initControl last. Subclasses supply content through
 * getLayoutId, getOptionMenuId and initControl, and can react to the keyboard by overriding
 * onKeyboardShow/onKeyboardHide. finish, back and the toolbar navigation button all go through
 * finish, which unregisters the activity from AppManager and plays the exit animation.
 */
package com.zenmebex.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmebex.common.R;
import com.zenmebex.common.application.BaseApplication;
import com.zenmebex.common.utils.AppManager;
import com.zenmebex.common.utils.InflaterFactory;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xutils.x;

public abstract class BaseActivity extends ActionBarActivity {
    /**
     * Static counter shared by all BaseActivity instances; each new instance pre-increments it, so
     * the first activity gets UID 11, the next 12, and so on for the life of the process.
     */
    private static int lastUid = 10;
    public final int UID = ++lastUid;
    /**
     * Name of a drawable resource taken from metadata; null keeps the default back arrow in
     * configToolbar.
     */
    private String navIcon = null;
    /**
     * These defaults stay in effect when the metadata lacks the key, and both values are handed to
     * InflaterFactory in buildLayoutInflater.
     */
    private int menuItemTextSize = 16;
    private int menuItemTextColor = 0;
    protected Toolbar toolbar;
    protected TextView toolbarTitle;
    private KeyboardLayoutListener keyboardLayoutListener;

    private boolean isActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before buildLayoutInflater and configToolbar, which read the menu text size, menu
        // text colour and navIcon set here.
        getMetaData();
        overridePendingTransition(R.anim.activity_start_fade_in, R.anim.activity_start_fade_out);
        // Installed before setContentView so that the views in the subclass layout are created
        // through InflaterFactory.
        buildLayoutInflater();
        int layoutId = getLayoutId();
        // A layout id of 0 or less, the default, skips setContentView; the subclass then has to
        // provide content itself, and configToolbar finds no toolbar unless that content already
        // exists.
        if (layoutId > 0) {
            setContentView(layoutId);
        }
        // Injection runs after the content view exists so that annotated view fields can be found.
        x.view().inject(this);

        //设置 字体
        InflaterFactory.typefaceReplacer(findViewById(android.R.id.content));

        configToolbar();
        setOverflowShowingAlways();

        AppManager.addActivity(this);

        //watch the content height to detect the soft keyboard
        keyboardLayoutListener = new KeyboardLayoutListener();
        // The same listener instance is kept in a field so onDestroy can remove it.
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        JPushInterface.init(getApplicationContext());

        // Called last, so subclasses already see the toolbar, injected views and keyboard
        // listener.
        initControl();
    }

    private void getMetaData() {
        // Reads the application-level meta-data, not the activity's; if the package lookup fails,
        // the exception is swallowed and every field keeps its default.
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);

            if (appInfo.metaData != null) {
                // Any value other than "landscape", including a missing key, selects sensor
                // portrait.
                String screenOrientation = appInfo.metaData.getString("screenOrientation", "portrait");
                switch (screenOrientation) {
                    case "landscape":
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                navIcon = appInfo.metaData.getString("navigatorIcon", null);
                menuItemTextSize = appInfo.metaData.getInt("menuItemTextSize", 16);
                menuItemTextColor = appInfo.metaData.getInt("menuItemTextColor", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Does nothing unless the layout contains R.id.toolbar; toolbarTitle may still be null when
     * the layout has no custom title view.
     */
    private void configToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // With a custom title view, the built-in title is hidden and the activity title is
            // shown in the application's custom font; onTitleChanged keeps it updated afterwards.
            if (toolbarTitle != null) {
                toolbarTitle.setTypeface(BaseApplication.getInstance().getCustomFont());
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                toolbarTitle.setText(getTitle());
            }
            // getIdentifier returns 0 when no drawable with that name exists in this package.
            toolbar.setNavigationIcon(navIcon == null ? R.drawable.left_back : getResources()
                    .getIdentifier(navIcon, "drawable", getPackageName()));
            // Routing through finish gives the navigation button the same AppManager removal and
            // exit animation as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * 将InflaterFactory设置为LayoutInflater的工厂
     */
    private void buildLayoutInflater() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LayoutInflater.Factory originFactory = layoutInflater.getFactory();
        LayoutInflater.Factory2 originFactory2 = layoutInflater.getFactory2();
        // If the inflater already holds an InflaterFactory, no second wrapper is installed.
        if (!(originFactory instanceof InflaterFactory)) {
            // The previous factories are passed into the wrapper before they are cleared from the
            // inflater below.
            InflaterFactory inflaterFactory = new InflaterFactory(originFactory, originFactory2);
            inflaterFactory.setMenuItemTextSize(menuItemTextSize);
            inflaterFactory.setMenuItemTextColor(menuItemTextColor);
            Field field;
            try {
                // LayoutInflater refuses a second setFactory/setFactory2 once a factory is set, so
                // the private factory fields and the mFactorySet flag are cleared by reflection
                // first; any reflection failure is swallowed and inflation continues with whatever
                // factory state the inflater has reached.
                field = LayoutInflater.class.getDeclaredField("mFactory");
                field.setAccessible(true);
                field.set(layoutInflater, null);
                field = LayoutInflater.class.getDeclaredField("mFactory2");
                field.setAccessible(true);
                field.set(layoutInflater, null);
                field = LayoutInflater.class.getDeclaredField("mFactorySet");
                field.setAccessible(true);
                field.setBoolean(layoutInflater, false);
                layoutInflater.setFactory(inflaterFactory);
                // setFactory has just set mFactorySet again, so it is cleared once more before
                // setFactory2.
                field.setBoolean(layoutInflater, false);
                layoutInflater.setFactory2(inflaterFactory);
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            }
        }
    }

    /**
     * 让OVERFLOW按钮永久显示
     */
    private void setOverflowShowingAlways() {
        ViewConfiguration config = ViewConfiguration.get(this);
        try {
            // sHasPermanentMenuKey is a static field; forcing it to false makes the action bar
            // show the overflow button even on devices with a hardware menu key.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbarTitle != null) {
            // An empty or null title hides the custom title view instead of showing blank text.
            if (!TextUtils.equals(title, "") && !TextUtils.equals(title, null)) {
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarTitle.setText(title);
            } else {
                toolbarTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = getOptionMenuId();
        boolean result;
        // The default getOptionMenuId of -1 falls through to the framework behaviour, so no menu
        // is inflated.
        if (menuId > 0) {
            getMenuInflater().inflate(menuId, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push and analytics resume calls are paired with the pause calls in onPause.
        JPushInterface.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        // Deregistration comes before super.finish; onBackPressed and the toolbar navigation
        // button both end up here.
        AppManager.removeActivity(this);
        overridePendingTransition(R.anim.activity_finish_fade_in, R.anim.activity_finish_fade_out);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops layout callbacks into the destroyed activity.
        findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // The class is matched by its simple name and setOptionalIconsVisible is invoked by
            // reflection, so menu item icons are shown in the overflow list.
            if (menu.getClass().getSimpleName().equalsIgnoreCase("menubuilder")) {
                try {
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Subclass setup hook, run at the end of onCreate after the content, toolbar and listeners are
     * in place.
     */
    public abstract void initControl();

    /**
     * @return layout id
     */
    public int getLayoutId() {
        // 0 tells onCreate not to call setContentView.
        return 0;
    }

    /**
     * @return menu id
     */
    public int getOptionMenuId() {
        // -1 tells onCreateOptionsMenu not to inflate a menu.
        return -1;
    }

    /**
     * Called when the keyboard is detected as showing
     */
    protected void onKeyboardShow(int keyboardHeight) {
    }

    /**
     * Called when the keyboard is detected as hidden
     */
    protected void onKeyboardHide() {
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Detects the soft keyboard on every global layout pass by comparing the decor view's height
     * with the content view's height; detection relies on the content view shrinking while the
     * keyboard is shown.
     */
    private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private int statusBarHeight;
        private View content;
        private View root;
        private LocalBroadcastManager broadcastManager;

        public KeyboardLayoutListener() {
            // Uses the system status_bar_height dimension when it exists; otherwise it falls back
            // to the top of the window's visible display frame.
            int resourceId = BaseActivity.this.getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = BaseActivity.this.getResources().getDimensionPixelSize(resourceId);
            } else {
                Rect rectangle = new Rect();
                Window window = BaseActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                statusBarHeight = rectangle.top;
            }
            root = BaseActivity.this.getWindow().getDecorView();
            content = root.findViewById(android.R.id.content);

            broadcastManager = LocalBroadcastManager.getInstance(BaseActivity.this);
        }

        @Override
        public void onGlobalLayout() {

            // For example, a 1920 px decor with 1860 px of content gives diff 60; with the
            // keyboard open the content may shrink to 1100, giving diff 820, which is the keyboard
            // height plus the baseline gap.
            int diff = root.getHeight() - content.getHeight();

            // With a 60 px status bar, diff 60 counts as hidden and diff 820 as shown; the
            // callbacks and broadcasts fire on every layout pass, not only when the state changes.
            if (diff <= statusBarHeight) {
                onKeyboardHide();
                // The two action strings differ in capitalisation, so receivers must register
                // exactly "KeyboardWillHide" and "keyboardWillShow".
                broadcastManager.sendBroadcast(new Intent("KeyboardWillHide"));
            } else {
                onKeyboardShow(diff);
                broadcastManager.sendBroadcast(new Intent("keyboardWillShow").putExtra("keyboardHeight", diff));
            }
        }

    }
}
