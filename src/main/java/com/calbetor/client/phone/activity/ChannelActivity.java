/*
 * Runs a call screen on the Agora RtcEngine. onCreate reads the intent extras, configures the
 * engine and registers this activity with the application for engine events, builds the controls,
 * starts the call clock and, for a video call, joins the channel. Each engine callback does its
 * view work through runOnUiThread, adding, updating or removing per-user viewlets in
 * mRemoteUserContainer, which are found by the absolute uid used as view id. A queue-service
 * callback receives a medical record as JSON, used as received or fetched again from the server,
 * and shows its diagnosis and suggestion in a fold-out panel. Photos taken or picked during the
 * call are uploaded, and their URLs are sent to the remote party as messages; hanging up leaves
 * the channel, and onLeaveChannel then opens the evaluation screen and finishes.
 */
package com.calbetor.client.phone.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.application.BaseApplication;
import com.zenmebex.common.devicelayer.DeviceLayer;
import com.zenmebex.common.devicelayer.DeviceLayerCallback;
import com.zenmebex.common.devicelayer.SystemQueueBinder;
import com.zenmebex.common.devicelayer.SystemQueueCallback;
import com.zenmebex.common.devicelayer.SystemQueueService;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BaseEngineEventHandlerActivity;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.MedicalRecord;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.utils.ActionSheetDialog;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the engine's event handler from setupRtcEngine, which registers it with BaseApplication,
 * until onDestroy, which unregisters it.
 */
public class ChannelActivity extends BaseEngineEventHandlerActivity {

    /**
     * Intent extra with the key passed to setRtcEngine, joinChannel and the recording service; an
     * empty value skips both starting and stopping recording.
     */
    public static final String EXTRA_VENDOR_KEY = "EXTRA_VENDOR_KEY";

    /**
     * Intent extra with the channel name that setupChannel joins.
     */
    public static final String EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID";

    /**
     * Intent extra with the call type; when it is absent, onCreate treats the call as voice.
     */
    public static final String EXTRA_CALLING_TYPE = "EXTRA_CALLING_TYPE";

    /**
     * Length in milliseconds of the toolbar slide animations started by a tap on content.
     */
    private static final long DEFAULT_DURATION = 350;

    /**
     * Value of mCallingType for a video call; onUserInteraction sets it and nothing sets it back.
     */
    public static final int CALLING_TYPE_VIDEO = 0x100;

    /**
     * Value of mCallingType for a voice call; it shows the audio-only icon on every remote
     * viewlet.
     */
    public static final int CALLING_TYPE_VOICE = 0x101;

    /**
     * Flag copied from the received record: "T" makes loadingData fetch the record from the server
     * by seqId, "F" shows it as received, and any other value does nothing.
     */
    private String isLong;

    /**
     * Intent extra key whose value onLeaveChannel passes to the evaluation screen as doctor_id.
     */
    public static final String USER_ID = "userid";

    /**
     * Toolbars that a tap on content slides out of the screen or back in.
     */
    private ViewGroup top, bottom;

    /**
     * Created on the UI thread in onCreate before any callback that takes it, and handed to the
     * queue and network callbacks.
     */
    private Handler mainHandler;

    private String vendorKey = "";

    private String channelId = "";

    /**
     * Screen width in pixels; every remote viewlet is added with this value for both width and
     * height, so each one is square.
     */
    private int mRemoteUserViewWidth = 0;

    private int mRemoteUserViewHeight = 0;

    /**
     * Engine instance held by BaseApplication and fetched in setupRtcEngine; it must be set before
     * initViews, whose default settings call it.
     */
    RtcEngine rtcEngine;

    /**
     * Background image that the camera checkbox shows while local video is off.
     */
    ImageView localView;
    /**存储的照片集*/
    private List<String> photo=new ArrayList<>();
    /**
     * Index in photo of the first photo that has not been uploaded yet; upphoto uploads from here
     * to the end of the list. Example: with 3 stored photos and 2 picked, it is 3, so only indexes
     * 3 and 4 are sent.
     */
    private int firstNewPhoto=0;
    /**
     * Size of localView as read in onCreate.
     */
    private int localwid,localhei;
    // the view contains all viewlets containing views of remote users
    private LinearLayout mRemoteUserContainer = null;

    // local view is a special viewlet
    private SurfaceView mLocalView;

    /**
     * Current call type, taken from the intent and changed to video by onUserInteraction; the
     * voice icons on remote viewlets follow it.
     */
    private int mCallingType;

    // control views
    private View mCameraEnabler;

    /**
     * Wrapper of the camera switch checkbox, made visible when the call switches to video.
     */
    private View mCameraSwitcher;

    /**
     * Call clock text, rewritten each second by the task from setupTime.
     */
    private TextView mDuration;

    /**
     * Button whose click puts back the small local preview and a new remote renderer, restores the
     * photo layouts and hides itself.
     */
    private TextView quxiao;

    /**
     * Throughput text written by onUpdateSessionStats.
     */
    private TextView mByteCounts;

    /**
     * Arrow whose rotation, 0 or 90 degrees, is the only record of whether the recipe panel is
     * open.
     */
    private ImageView showRecipe;

    /**
     * Two layouts that the quxiao click swaps: takePhotoVisible is shown and takePhotoGone is
     * hidden.
     */
    private LinearLayout takePhotoGone,takePhotoVisible;

    /**
     * Full-screen content whose taps toggle the toolbars; the quxiao click enables it again.
     */
    private RelativeLayout content;

    /**
     * Panel that shows the text collected in info.
     */
    private TextView recipe;

    // data statics
    private int time = 0;
    /**
     * Received byte total from the previous stats report, so that each report only measures the
     * interval since the last one.
     */
    private int mLastRxBytes = 0;

    /**
     * Sent byte total from the previous stats report.
     */
    private int mLastTxBytes = 0;

    /**
     * Call duration in seconds from the previous stats report.
     */
    private int mLastDuration = 0;

    /**
     * Dialog for error 101; it is built once, never cleared, and dismissed in finish.
     */
    private AlertDialog alertDialog;
    /** Counts the call's seconds; cancelled when the screen is destroyed. */
    private Timer timer;
    /**
     * Queue service binder; its getRemote value is both the userId sent with uploads and the
     * target of the URL messages.
     */
    private SystemQueueBinder binder;
    /**
     * Queue callback that parses a pushed medical record and either shows it or fetches it again.
     */
    private SystemQueueCallback callback;
    /**
     * seqId of the last record; loadingData sends it as the query key and onLeaveChannel passes it
     * to the evaluation screen.
     */
    private String videoId;
    /**
     * Last record received or fetched; a failed parse leaves the previous one in place.
     */
    private MedicalRecord medicalRecord;
    /**
     * Panel text, rebuilt from scratch by each showMediaRecord call and read by onShowRecipeClick.
     */
    StringBuffer info=new StringBuffer();
    /**
     * The order of steps matters: setupRtcEngine must come before initViews, because initViews
     * fires checkbox listeners and a click that call rtcEngine, and initViews must come before
     * onUserInteraction, which uses mCameraEnabler and mRemoteUserContainer.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_room);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mainHandler=new Handler();
        callback=new SystemQueueCallback(mainHandler){
            @Override
            public void onError() {

            }

            @Override
            public void onShowMediaRecord(String msg) {
                super.onShowMediaRecord(msg);
                try {
                    // A JSONException here is swallowed, so nothing is shown and medicalRecord
                    // keeps its previous value.
                    medicalRecord=new MedicalRecord(new JSONObject(msg));
                    videoId=medicalRecord.getSeqId();
                    isLong=medicalRecord.getLong();
                    if (isLong.equals("T")){
                        loadingData();
                    }else if (isLong.equals("F")){
                        showMediaRecord(medicalRecord);
                    }
                } catch (JSONException e) {
                }
            }
        };
        localView = (ImageView) findViewById(R.id.user_local_voice_bg);
        // localwid and localhei take whatever size localView reports at this point in onCreate.
        localwid=localView.getWidth();
        localhei=localView.getHeight();
        DisplayMetrics dm = new DisplayMetrics();// 获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mRemoteUserViewWidth = dm.widthPixels;
        mRemoteUserViewHeight = dm.heightPixels;
        // A missing extra gives a voice call, which does not join the channel here.
        mCallingType = getIntent().getIntExtra(EXTRA_CALLING_TYPE, CALLING_TYPE_VOICE);
        setupRtcEngine();
        initViews();
        // The clock starts when the screen is created, not when a remote user joins.
        setupTime();
        if (CALLING_TYPE_VIDEO == mCallingType) {
            onUserInteraction();
        }
        // The queue callback is attached only after the engine and views exist, so a record that
        // arrives can use recipe and showRecipe.
        binder=SystemQueueService.getInstance(this,null);
        binder.setCallback(callback);
    }

    /**
     * Posts the seqId to the record history action, takes the "List" array from the reply and
     * strips the first and last characters of its string form, which turns a one-element array
     * such as [{"a":1}] into the object {"a":1}. If that parse fails, the previous medicalRecord
     * is shown again.
     */
    private void loadingData() {
        Map<String,String> map=new HashMap<>();
        map.put("seqId",videoId);
        NetAccess.postForJSONResult("queryDoctorRecordHistory.action",map,new Callback<JSONObject>(mainHandler){
            @Override
            public void onSuccess(JSONObject result) {
                JSONArray array = result.optJSONArray("List");
                String string=array.toString();
                try {
                    medicalRecord=new MedicalRecord(new JSONObject(string.substring(1,string.length()-1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showMediaRecord(medicalRecord);
            }

            @Override
            public void onFail(JSONObject result, Throwable error, String msg) {

            }
        },true);
    }

    /**
     * Collects a heading line and a tab-indented value for each of diagnosis and suggestion,
     * skipping empty fields. Example: only a diagnosis "rest" gives heading, newline, tab, "rest",
     * newline; if both fields are empty, info stays empty and the panel is left as it is.
     */
    private void showMediaRecord(MedicalRecord medicalRecord) {
        info=new StringBuffer();
        if (!TextUtils.isEmpty(medicalRecord.getDiagnosis())) {
            info.append(getString(R.string.diagnosis_info));
            info.append("\n");
            info.append("\t");
            info.append(medicalRecord.getDiagnosis());
            info.append("\n");
        }
        if (!TextUtils.isEmpty(medicalRecord.getSuggestion())) {
            info.append(getString(R.string.suggestion));
            info.append("\n");
            info.append("\t");
            info.append(medicalRecord.getSuggestion());
            info.append("\n");
        }
        // The panel is opened only when it is closed, because onShowRecipeClick would close an
        // open panel. If the panel is already open, its text is left as it was.
        if (info.length() > 0 && recipe.getVisibility()==View.GONE) {
            onShowRecipeClick();
        }
    }

    /**
     * Uses the arrow's rotation as the panel state: at 0 it turns to 90 and shows info; at 90 it
     * turns back and hides the panel. Any other rotation does nothing. The text is set in both
     * branches, so a closed panel still holds the latest info.
     */
    private void onShowRecipeClick() {
        // 我们要绕着自己的中心点来旋转  默认的是绕中心店旋转
        if (showRecipe.getRotation() == 0) {
            showRecipe.setRotation(90);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recipe.setVisibility(View.VISIBLE);
                    recipe.setText(info.toString());
                }
            });

        } else if (showRecipe.getRotation() == 90) {
            showRecipe.setRotation(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recipe.setVisibility(View.GONE);
                    recipe.setText(info.toString());
                }
            });

        }
    }

    /**
     * The "userId" extra is converted with Integer.valueOf and used as this side's uid, so it must
     * be a decimal integer, or a NumberFormatException is thrown.
     */
    void setupChannel() {

        String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        this.channelId = channelId;
        String userId=getIntent().getStringExtra("userId");
        rtcEngine.joinChannel(vendorKey, this.channelId, "", Integer.valueOf(userId));
    }

    /**
     * Has the application build the engine with the vendor key, keeps the instance it returns,
     * points the SDK log at the app's external files directory, registers this activity for engine
     * events, enables video and starts recording.
     */
    void setupRtcEngine() {
        String vendorKey = getIntent().getStringExtra(EXTRA_VENDOR_KEY);
        this.vendorKey = vendorKey;

        ((BaseApplication)getApplication()).setRtcEngine(vendorKey);
        rtcEngine = ((BaseApplication) getApplication()).getRtcEngine();

        rtcEngine.setLogFile(getApplicationContext().getExternalFilesDir(null).toString()+"/agorasdk.log");
        ((BaseApplication) getApplication()).setEngineEventHandlerActivity(this);
        rtcEngine.enableVideo();
        startRecordingService(vendorKey);

    }

    /**
     * Does nothing for an empty key; stopRecordingService follows the same rule.
     */
    void startRecordingService(String vendorKey) {
        if(!vendorKey.isEmpty()){
            rtcEngine.startRecordingService(vendorKey);
        }
    }

    void stopRecordingService(String vendorKey) {
        if(!vendorKey.isEmpty()){
            rtcEngine.stopRecordingService(vendorKey);
        }
    }

    /**
     * Builds the local preview only once, since mLocalView is null only before the first call. The
     * preview is 28% of the display width by 25% of its height, pinned to the right with margins
     * of 15 px on the right and 25 px on top; a 1080×1920 display gives 302×480 px. It is then
     * bound to the engine with the "userId" extra as uid.
     */
    void ensureLocalViewIsCreated() {
        if (mLocalView == null) {
//         取得全螢幕佈局
            FrameLayout localViewContainer = (FrameLayout) findViewById(R.id.user_local_view);
//        创建画布
            SurfaceView localView = RtcEngine.CreateRendererView(getApplicationContext());
            mLocalView = localView;
//        获取屏幕的宽高
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            int width = (int) (((wm.getDefaultDisplay()).getWidth())*0.28);
            int height = (int) ((wm.getDefaultDisplay()).getHeight()*0.25);
            FrameLayout.LayoutParams loFrame = new FrameLayout.LayoutParams(width, height, Gravity.RIGHT);
//        设置布局边距
            loFrame.setMargins(0, 25, 15, 0);
//        加载画布
            localViewContainer.addView(localView, loFrame);
//        设置画布的优先级
            localView.setZOrderOnTop(true);
            localView.setZOrderMediaOverlay(true);
            rtcEngine.enableVideo();
            String userId=getIntent().getStringExtra("userId");
//        给视频添加画布
            rtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, Integer.valueOf(userId).intValue()));
        }
    }

    /**
     * Wires every call control to the engine, then sets the default states, which run the
     * listeners of any checkbox whose state changes and switch the camera once through
     * performClick.
     */
    void initViews() {
        CheckBox muter = (CheckBox) findViewById(R.id.action_muter);
        muter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean mutes) {
                // A checked box mutes the microphone stream; the background shows the muted icon.
                rtcEngine.muteLocalAudioStream(mutes);
                compoundButton.setBackgroundResource(mutes ? R.drawable.ic_room_mute_pressed : R.drawable.ic_room_mute);
            }
        });

        CheckBox speaker = (CheckBox) findViewById(R.id.action_speaker);
        speaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean usesSpeaker) {
                // A checked box routes audio to the loudspeaker; the drawable choice is reversed
                // compared with the other boxes.
                rtcEngine.setEnableSpeakerphone(usesSpeaker);
                compoundButton.setBackgroundResource(usesSpeaker ? R.drawable.ic_room_loudspeaker : R.drawable.ic_room_loudspeaker_pressed);
            }
        });

        CheckBox cameraEnabler = (CheckBox) findViewById(R.id.action_camera_enabler);
        cameraEnabler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean disablesCamera) {
                // Checked means the camera is off: local video is muted and the voice background
                // covers the preview.
                rtcEngine.muteLocalVideoStream(disablesCamera);
                if (disablesCamera) {
                    findViewById(R.id.user_local_voice_bg).setVisibility(View.VISIBLE);
                    rtcEngine.muteLocalVideoStream(true);
                } else {
                    findViewById(R.id.user_local_voice_bg).setVisibility(View.GONE);
                    rtcEngine.muteLocalVideoStream(false);
                }
                compoundButton.setBackgroundResource(disablesCamera ? R.drawable.ic_room_button_close_pressed : R.drawable.ic_room_button_close);
            }
        });

        CheckBox cameraSwitch = (CheckBox) findViewById(R.id.action_camera_switcher);
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean switches) {
                // Any change of the box, checked or unchecked, flips between front and back
                // camera; the checked state only chooses the icon.
                rtcEngine.switchCamera();

                compoundButton.setBackgroundResource(switches ? R.drawable.ic_room_button_change_pressed : R.drawable.ic_room_button_change);
            }
        });

        // 反转前后置镜头

        ImageView revolve_camera = (ImageView) findViewById(R.id.revolve_camera);
        revolve_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rtcEngine.switchCamera();
            }
        });

        ImageView hangout = (ImageView) findViewById(R.id.activity_room_hangout);
        //斷開連接
        hangout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hanging up goes through onBackPressed, which leaves the channel; the screen
                // finishes later, in onLeaveChannel.
                onBackPressed();
            }
        });

        showRecipe = (ImageView) findViewById(R.id.activity_room_show_recipe);
        showRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowRecipeClick();
            }
        });
        recipe = (TextView) findViewById(R.id.activity_room_recipe);

        // 拍照返回医生镜头
        takePhotoGone=(LinearLayout)findViewById(R.id.take_photo_gone);
        takePhotoVisible=(LinearLayout)findViewById(R.id.take_photo_visiti);
        quxiao=(TextView) findViewById(R.id.activity_room_quxiao);
        // The click needs mLocalView, so it only works after ensureLocalViewIsCreated has run,
        // that is, once the call is in video mode. The preview goes back in at a fixed 300×533 px,
        // and the new remote renderer is not bound to any uid here.
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        content.setEnabled(true);
                        rtcEngine.switchCamera();
                        FrameLayout localViewContainer = (FrameLayout) findViewById(R.id.user_local_view);
//                          添加返回医生的隱藏小窗口
                        localViewContainer.removeAllViews();
                        FrameLayout.LayoutParams loFrame = new FrameLayout.LayoutParams(300, 533, Gravity.RIGHT);
                        localViewContainer.addView(mLocalView, loFrame);
                        mLocalView.setZOrderOnTop(true);
                        mLocalView.setZOrderMediaOverlay(true);
                        takePhotoVisible.setVisibility(View.VISIBLE);
                        quxiao.setVisibility(View.INVISIBLE);
                        takePhotoGone.setVisibility(View.GONE);
                        // 返回到医生畫麵
                        FrameLayout localViewContainer2 = (FrameLayout) findViewById(R.id.viewlet_remote_video_user);
                        localViewContainer2.removeAllViews();
                        SurfaceView localView2 = RtcEngine.CreateRendererView(getApplicationContext());
                        localViewContainer2.addView(localView2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    }
                });
            }
        });
        content = (RelativeLayout)findViewById(R.id.activity_room_content);
        top = (ViewGroup) findViewById(R.id.activity_room_top);
        bottom = (ViewGroup) findViewById(R.id.activity_room_bottom);

        // 设置点击屏幕 头部和底部菜单的显示隐藏
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (top.getVisibility() == View.INVISIBLE) {
                    top.animate().translationY(0).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            top.setVisibility(View.VISIBLE);
                        }
                    }).start();

                    bottom.animate().translationY(0).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            bottom.setVisibility(View.VISIBLE);
                        }
                    }).start();

                } else {
                    top.animate().translationY(top.getHeight() * -1).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            top.setVisibility(View.INVISIBLE);
                        }
                    }).start();

                    bottom.animate().translationY(bottom.getHeight()).setDuration(DEFAULT_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            bottom.setVisibility(View.INVISIBLE);
                        }
                    }).start();
                }
            }
        });

        // 选择照片录像功能显示
        ImageView micControl = (ImageView) findViewById(R.id.activity_room_mic_control);
        // Opens the photo sheet unless 20 photos are stored. The first item turns the engine's
        // local video off, waits 2000 ms, opens the camera, and turns local video back on only
        // when a photo comes back. The second item lets the user pick up to the remaining count,
        // for example 5 when 15 are stored.
        micControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //拍照模式
                if (photo.size()>=20){
                    Toast.makeText(ChannelActivity.this, "最多只能选择20张!", Toast.LENGTH_LONG).show();
                    return;
                }
                new ActionSheetDialog(ChannelActivity.this)
                        .builder()
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int i) {
                                        rtcEngine.muteLocalVideoStream(false);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                rtcEngine.enableLocalVideo(false);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Set just before capture, so upphoto sends only the
                                                        // photos added by this action.
                                                        firstNewPhoto=photo.size();
                                                        DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {
                                                            @Override
                                                            public void onSuccess(String result) {
                                                                rtcEngine.enableLocalVideo(true);
                                                                photo.add(result);
                                                                // 上传照片
                                                                upphoto();
                                                            }
                                                        });
                                                    }
                                                },2000);

                                            }
                                        });

                                    }
                                })
                        .addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int i) {
                                        firstNewPhoto=photo.size();
                                        DeviceLayer.getInstance().picture(20-photo.size(), new DeviceLayerCallback<String[]>() {
                                            @Override
                                            public void onSuccess(String[] results) {
                                                for (int ii=0;ii<results.length;ii++) {
                                                    photo.add(results[ii]);
                                                }
                                                // 上传照片
                                                upphoto();
                                            }
                                        });


                                    }
                                }).show();


            }
        });
//      设为默认模式
        muter.setChecked(false);
        speaker.setChecked(true);
        cameraEnabler.setChecked(false);
        cameraSwitch.setChecked(false);
        revolve_camera.performClick();
        mDuration = (TextView) findViewById(R.id.stat_time);
        mByteCounts = (TextView) findViewById(R.id.stat_bytes);
        mCameraEnabler = findViewById(R.id.wrapper_action_camera_enabler);
        mCameraSwitcher = findViewById(R.id.wrapper_action_camera_switcher);
        mRemoteUserContainer = (LinearLayout) findViewById(R.id.user_remote_views);
        // Called with false, but the method applies the same height either way.
        setRemoteUserViewVisibility(false);
    }
    //图片的上传
    private void upphoto(){
        int photosNumber=photo.size();
        Map<String,String>map=new HashMap<>();
        if(photosNumber>0){
            map.put("userId",binder.getRemote());
            map.put("type","2");
            // Example: 5 stored photos with firstNewPhoto at 3 upload indexes 3 and 4.
            for (int i=firstNewPhoto;i<photosNumber;i++){
                String s=photo.get(i);
                NetAccess.uploadFile(
                        "uploadFile.action",
                        s,
                        map,
                        new Callback<Object>(mainHandler){
                            @Override
                            public void onSuccess(Object result) {
                                if(result==null||result instanceof String){
                                    return;
                                }
                                Map<String,Object> maps=new HashMap<>();
                                maps.putAll((Map<String, Object>) result);
                                String url = (String) maps.get("imgURL");
                                if(url!=null){
                                    //发送信息
                                    binder.sendMessage(binder.getRemote(),"imgURL://"+url);
                                }
                            }
                            @Override
                            public void onFail(Object result, Throwable error, String msg) {
                            }});
            }
        }
    }

    // 更改视频面板大小
    void setRemoteUserViewVisibility(boolean isVisible) {
        LinearLayout remoteLayout = (LinearLayout) findViewById(R.id.user_remote_views);
        ViewGroup.LayoutParams lp = remoteLayout.getLayoutParams();
        lp.height = 1080;
    }

    // 通话计时
    void setupTime() {

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        time++;
                        if (time >= 3600) {
                            mDuration.setText(String.format("%d:%02d:%02d", (time / 3600), (time % 3600) / 60, (time % 60)));
                        } else {
                            mDuration.setText(String.format("%02d:%02d", (time % 3600) / 60, (time % 60)));
                        }

                    }
                });
            }
        };

        // Its own timer thread; onDestroy cancels it.
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
    }

    // 设置所有远程视频用户的显示方式
    void updateRemoteUserViews(int callingType) {
        // GONE is kept when callingType is neither video nor voice.
        int audioOnlyIconVisibility = View.GONE;
        if (CALLING_TYPE_VIDEO == callingType) {
            audioOnlyIconVisibility = View.GONE;
        } else if (CALLING_TYPE_VOICE == callingType) {
            audioOnlyIconVisibility = View.VISIBLE;
        }
        int cnt = mRemoteUserContainer.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View singleRemoteView = mRemoteUserContainer.getChildAt(i);
            singleRemoteView.findViewById(R.id.remote_user_voice_container).setVisibility(audioOnlyIconVisibility);
            if (CALLING_TYPE_VIDEO == callingType) {
                FrameLayout remoteVideoUser = (FrameLayout) singleRemoteView.findViewById(R.id.viewlet_remote_video_user);
                if (remoteVideoUser.getChildCount() > 0) {
                    SurfaceView sv = (SurfaceView) remoteVideoUser.getChildAt(0);
                    if (sv != null) {
                        sv.setZOrderOnTop(true);
                        sv.setZOrderMediaOverlay(true);
                        // The tag was set by onFirstRemoteVideoDecoded together with the surface.
                        int uid = (Integer) remoteVideoUser.getTag();
                        rtcEngine.setupRemoteVideo(new VideoCanvas(sv, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                    }
                }
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Switches the call to video and never back. The camera checkbox reset fires its listener
        // only if it was checked, and that listener unmutes local video. The microphone keeps the
        // mute box's state.
        mCallingType = CALLING_TYPE_VIDEO;
        mCameraEnabler.setVisibility(View.VISIBLE);
        mCameraSwitcher.setVisibility(View.VISIBLE);
        // The preview is created before the engine is told to send video, so local frames have a
        // canvas.
        ensureLocalViewIsCreated();
        rtcEngine.enableVideo();
        rtcEngine.muteLocalVideoStream(false);
        rtcEngine.muteLocalAudioStream(((CheckBox) findViewById(R.id.action_muter)).isChecked());
        rtcEngine.muteAllRemoteVideoStreams(false);
        // The channel is joined only while no remote viewlet exists.
        if (mRemoteUserContainer.getChildCount() == 0) {
            setupChannel();
        }
        // Remote surfaces are bound again 500 ms later, after the join and preview setup above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRemoteUserViews(CALLING_TYPE_VIDEO);
            }
        }, 500);
        CheckBox cameraEnabler = (CheckBox) findViewById(R.id.action_camera_enabler);
        cameraEnabler.setChecked(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Does not call the superclass, so Back does not close the screen; leaving the channel leads
     * to onLeaveChannel, which finishes it. The keep-screen-on flag is cleared at once.
     */
    @Override
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rtcEngine.leaveChannel();
            }
        });

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows the average rate since the last report: new bytes divided by 1024, then by the elapsed
     * seconds plus one, which avoids a division by zero when the duration has not changed.
     * Example: totals from 100000 to 160000 bytes between 10 s and 12 s give 60000/1024 = 58, then
     * 58/3 = 19 KB/s, all in integer math.
     */
    @Override
    public void onUpdateSessionStats(final IRtcEngineEventHandler.RtcStats stats) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mByteCounts.setText(new StringBuilder(String.valueOf((stats.txBytes + stats.rxBytes - mLastTxBytes - mLastRxBytes)/1024/(stats.totalDuration - mLastDuration+1))).append("KB/s").toString());
                mLastRxBytes = stats.rxBytes;
                mLastTxBytes = stats.txBytes;
                mLastDuration = stats.totalDuration;
            }
        });
    }

    /**
     * Reuses the user's viewlet or inflates a square one, replaces its renderer with a new
     * surface, tags the frame with the uid and binds it. If setupRemoteVideo returns a negative
     * code, it tries once more after 500 ms. It then sets the voice icon for the current call type
     * and clears the notification text.
     */
    @Override
    public synchronized void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The absolute uid is the view id shared with onUserJoined, onUserOffline and
                // onUserMuteVideo.
                View remoteView = mRemoteUserContainer.findViewById(Math.abs(uid));
                if (remoteView == null) {
                    remoteView = getLayoutInflater().inflate(R.layout.viewlet_remote_user, null);
                    remoteView.setId(Math.abs(uid));
                    TextView username = (TextView) remoteView.findViewById(R.id.remote_user_name);
                    username.setText(String.valueOf(uid));
                    mRemoteUserContainer.addView(remoteView, new LinearLayout.LayoutParams(mRemoteUserViewWidth, mRemoteUserViewWidth));
                }
                FrameLayout remoteVideoUser = (FrameLayout) remoteView.findViewById(R.id.viewlet_remote_video_user);
                remoteVideoUser.removeAllViews();
                remoteVideoUser.setTag(uid);
                final SurfaceView remoteViewObject2 = RtcEngine.CreateRendererView(getApplicationContext());
                remoteVideoUser.addView(remoteViewObject2, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                remoteViewObject2.setZOrderOnTop(true);
                remoteViewObject2.setZOrderMediaOverlay(true);
                rtcEngine.enableVideo();

                int successCode = rtcEngine.setupRemoteVideo(new VideoCanvas(remoteViewObject2, VideoCanvas.RENDER_MODE_HIDDEN, uid));

                if (successCode < 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rtcEngine.setupRemoteVideo(new VideoCanvas(remoteViewObject2, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                            remoteViewObject2.invalidate();
                        }
                    }, 500);
                }
                if (remoteView != null && CALLING_TYPE_VIDEO == mCallingType) {
                    // 视频通话时隐藏语音图标
                    remoteView.findViewById(R.id.remote_user_voice_container).setVisibility(View.GONE);
                } else {
                    remoteView.findViewById(R.id.remote_user_voice_container).setVisibility(View.VISIBLE);
                }
                ((TextView) findViewById(R.id.app_notification)).setText("");
                setRemoteUserViewVisibility(true);
            }
        });
    }

    /**
     * Adds an empty viewlet for a new user. The lookup is repeated on the UI thread because
     * another callback, such as onFirstRemoteVideoDecoded, may add the viewlet between the first
     * check and the posted task.
     */
    @Override
    public synchronized void onUserJoined(final int uid, int elapsed) {
        View remoteView = mRemoteUserContainer.findViewById(Math.abs(uid));
        if (remoteView == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View existedRemoteView = mRemoteUserContainer.findViewById(Math.abs(uid));
                    if (existedRemoteView == null) {
                        View remoteViewObj = getLayoutInflater().inflate(R.layout.viewlet_remote_user, null);
                        remoteViewObj.setId(Math.abs(uid));
                        TextView username = (TextView) remoteViewObj.findViewById(R.id.remote_user_name);
                        username.setText(String.valueOf(uid));
                        mRemoteUserContainer.addView(remoteViewObj, new LinearLayout.LayoutParams(mRemoteUserViewWidth, mRemoteUserViewWidth));
                        ((TextView) findViewById(R.id.app_notification)).setText("");
                        setRemoteUserViewVisibility(true);
                    }
                }
            });
        }
    }

    /**
     * Removes the user's viewlet, shows the waiting notice once none are left, and then always
     * hangs up through onBackPressed.
     */
    @Override
    public void onUserOffline(final int uid) {
        if (isFinishing()) {
            return;
        }

        if (mRemoteUserContainer == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View viewToRemove = mRemoteUserContainer.findViewById(Math.abs(uid));
                mRemoteUserContainer.removeView(viewToRemove);
                if (mRemoteUserContainer.getChildCount() == 0) {
                    setRemoteUserViewVisibility(false);
                    ((TextView) findViewById(R.id.app_notification)).setText(R.string.room_prepare);
                }
                onBackPressed();
            }
        });
    }

    /**
     * Dismisses the error dialog first, so it is not left attached to a finishing window.
     */
    @Override
    public void finish() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.finish();
    }

    /**
     * Runs after the channel is left. It stops recording with the vendor key, opens the evaluation
     * screen with the "userid" extra, a different key from the "userId" used as the engine uid,
     * and the record's videoId, and then finishes. An exception is only printed, and in that case
     * finish is not reached.
     */
    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        try {
            stopRecordingService(getIntent().getStringExtra(EXTRA_VENDOR_KEY));
            startActivity(new Intent(this, DoctorEvaluateActivity.class)
                    .putExtra("doctor_id", getIntent().getStringExtra(USER_ID)).putExtra("videoId", videoId));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The voice icon is visible in a voice call, and in a video call only while that user's video
     * is muted. The user's viewlet must already exist when this runs.
     */
    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {
        if (isFinishing()) {
            return;
        }
        if (mRemoteUserContainer == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View remoteView = mRemoteUserContainer.findViewById(Math.abs(uid));
                remoteView.findViewById(R.id.remote_user_voice_container).setVisibility((CALLING_TYPE_VOICE == mCallingType || (CALLING_TYPE_VIDEO == mCallingType && muted)) ? View.VISIBLE : View.GONE);
                remoteView.invalidate();
            }
        });

    }

    /**
     * Handles only two codes: 101 shows one non-cancelable dialog whose confirm button leaves the
     * channel, and 104 writes the network error notice. All other codes are ignored.
     */
    @Override
    public synchronized void onError(final int err) {
        if (isFinishing()) {
            return;
        }
        if (101 == err) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first 101 error builds a dialog, since the field is never cleared.
                    if (alertDialog == null) {
                        alertDialog = new AlertDialog.Builder(ChannelActivity.this)
                                .setCancelable(false)
                                .setMessage(getString(R.string.error_101))
                                .setPositiveButton(getString(R.string.error_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        rtcEngine.leaveChannel();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();
                        alertDialog.show();
                    }
                }
            });
        }
        if (104 == err) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.app_notification)).setText(R.string.network_error);
                }
            });
        }
    }

    /**
     * Formats a byte count with one decimal and a prefix chosen by the integer logarithm in the
     * unit base. Example: 1536 with si false gives exponent 1, prefix "Ki" and "1.5 KiB"; 1500
     * with si true gives "1.5 kB"; anything below the unit, such as 999, gives "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    protected void onDestroy() {
        // After this, the application stops forwarding engine events to this activity, and the
        // call's timer stops.
        super.onDestroy();
        ((BaseApplication) getApplication()).setEngineEventHandlerActivity(null);
        timer.cancel();
    }
}
