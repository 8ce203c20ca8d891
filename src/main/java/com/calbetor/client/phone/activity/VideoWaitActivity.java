/*
 * Shows a waiting screen while the user queues for a video call with a doctor. onStart builds the
 * service intent from the extras and preferences, gets the binder from SystemQueueService,
 * registers callback, sends terminal info and connects once with a JSON description of the user.
 * The callback updates the status text, starts the per-second countdown when the connection
 * succeeds, and closes the screen with RESULT_OK when the call starts. Hanging up, pressing back
 * or a refusal either leaves the line or cancels, depending on whether doctorId is -1. Looping
 * music and the spinning ring run until onDestroy sets stopThread.
 */
package com.calbetor.client.phone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.devicelayer.SystemQueueBinder;
import com.zenmebex.common.devicelayer.SystemQueueCallback;
import com.zenmebex.common.devicelayer.SystemQueueService;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.RoundProgressBar;
import com.zenmebex.common.ui.WaitingBar;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class VideoWaitActivity extends BaseActivity{

	@ViewInject(R.id.wait_ui)
	private WaitingBar wait_ui;
	@ViewInject(R.id.wait_progress)
	private RoundProgressBar wait_progress;
	@ViewInject(R.id.info)
	private TextView info;
	@ViewInject(R.id.wait_control_line)
	private LinearLayout wait_control_line;
	@ViewInject(R.id.info_line)
	private LinearLayout info_line;
	@ViewInject(R.id.complete_person_info)
	private View completePersonInfo;
	

	@ViewInject(R.id.wait_doctor_head)
	private CircularImage wait_doctor_head;
	@ViewInject(R.id.wait_doctor_name)
	private TextView wait_doctor_name;
	@ViewInject(R.id.wait_dept_title)
	private TextView wait_dept_title;
	
	/**
	 * Obtained in onStart; being non-null there marks a later onStart, so the socket is not
	 * connected a second time.
	 */
	private SystemQueueBinder binder;

	private static final int TRY_ENOUGH_SYSTEM_EXIT = 1000;
	private static final int TRY_LINE_UP = 1001;

	private int progress = 0;
	/**
	 * Sent to the queue service in sendTerminalInfo on every onStart.
	 */
	private int time = 3000;
	protected static final int DELAY_MILLIS = 3000;
	/**
	 * Static and bound to the main looper, so the countdown and callback work posted through it
	 * run on the UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	private String name;
	private String userId;

	private MediaPlayer mp;

	private String jsonString;


	@Override
	public int getLayoutId() {
		return R.layout.activity_video_wait;
	}

	@Override
	public void initControl() {
		// MediaPlayer.create returns a prepared player; stop then prepare resets it before start,
		// and any exception is only logged.
		mp = MediaPlayer.create(this, R.raw.music);
		try {
			if (mp != null) {
				mp.stop();
			}
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The first play runs once; when it completes it restarts with looping on, so from then on
		// it repeats until onDestroy stops it.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				mp.start();
				mp.setLooping(true);
			}
		});
		Bundle bundle = getIntent().getExtras();
		// The bundle is used without a null check, so the starting intent must carry extras.
		if (bundle.getSerializable("doctorHead") != null) {
			BitmapHelper.setAsyncBitmap(wait_doctor_head, bundle.getSerializable("doctorHead").toString(),
					R.drawable.default_wait_head);
		}
		if (bundle.getSerializable("doctorName") != null) {
			wait_doctor_name.setText(bundle.getSerializable("doctorName").toString());
		}
		if (bundle.getSerializable("doctorDept") != null && bundle.getSerializable("doctorTitle") != null) {
			wait_dept_title.setText(
					bundle.getSerializable("doctorDept").toString() + "  " + bundle.getSerializable("doctorTitle").toString());
		}
		// Without a serializable doctor_id, the int extra is used, -1 if absent, and the doctor
		// info row is hidden; -1 later selects leaveLine over cancel on hang-up.
		if (bundle.getSerializable("doctor_id") != null) {
			doctorId = Integer.valueOf(bundle.getSerializable("doctor_id").toString());
		}else {
			doctorId = getIntent().getIntExtra("doctor_id", -1);
			info_line.setVisibility(View.GONE);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// progress wraps from 100 back to 0, so this loop runs until the screen is destroyed.
				// One full turn of the ring takes 100 steps of 50 ms, which is 5 s.
				while (progress <= 100 && !stopThread) {
					progress++;
					wait_progress.setProgress(progress);
					if (progress == 100) {
						progress = 0;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		// This runnable is posted on the main handler, not started as a thread. It reposts itself
		// every 1000 ms until stopThread is set, so seconds counts the time since the queue connected.
		countDownRunnable = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!stopThread) {
					seconds++;
					// The prompt appears each time seconds hits a multiple of 60, for example at 60 s
					// and 120 s. dioCount blocks a second dialog while one is open, and "继续等待"
					// clears it.
					if (seconds % 60 == 0 && dioCount == 0) {
						dioCount = 1;
						dialog = new Dialog(VideoWaitActivity.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_make_information);
						wait_again = (TextView) dialog.findViewById(R.id.enter_dialog);
						dialog_informaton = (TextView) dialog.findViewById(R.id.dialog_informaton);
						wait_finish = (TextView) dialog.findViewById(R.id.cancel_dialog);

						wait_again.setText("继续等待");
						wait_finish.setText("好的");

						dialog_informaton.setText("医生暂未接受请求，建议稍后再进行咨询");

						dialog.show();
						wait_again.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dioCount = 0;
								dialog.dismiss();
							}
						});
						wait_finish.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("page", "VideoWaitActivity");
								MobclickAgent.onEvent(VideoWaitActivity.this, "WAIT_HANG_UP", map);
								isCanceled = true;
								// Ending the wait leaves the queue, as hanging up does.
								if (doctorId == -1) {
									binder.leaveLine();
								} else {
									binder.cancel();
								}
								finish();
							}
						});
					}
					// this is the inner runnable, not the Thread wrapper, so the repost runs run()
					// directly.
					mainHandler.postDelayed(this, 1000);
				}
			}
		});
	}
	@Override
	public void onDestroy() {
		mp.stop();
		mp.release();
		// Stops the once-per-second countdown from reposting, and the ring's thread.
		stopThread = true;
		super.onDestroy();
	}

	/**
	 * Events arrive from the binder after setCallback in onStart; finish() sets it back to null.
	 */
	private SystemQueueCallback callback = new SystemQueueCallback(mainHandler) {
		@Override
		public void onConnectSuccess() {
			super.onConnectSuccess();
			info.setText(getString(R.string.connect_video_system_success));
			mainHandler.postDelayed(countDownRunnable, 1000);
		}

		@Override
		public void onConnectFail() {
			// Each failure retries with the jsonString built in the latest onStart; this method
			// sets no limit on the number of attempts.
			binder.socketConnect(jsonString,"user");
		}

		@Override
		public void onLineUpSuccess() {
			super.onLineUpSuccess();
			info.setText(getString(R.string.be_patient));
			// With no chosen doctor there is no name to show, so the doctor name slot shows the
			// patience text too.
			if (doctorId < 0) {
				wait_doctor_name.setText(getString(R.string.be_patient));
			}
		}

		@Override
		public void onWaitingAnswer() {
			super.onWaitingAnswer();
			info.setText(getString(R.string.be_patient));
			if (doctorId < 0) {
				wait_doctor_name.setText(getString(R.string.be_patient));
			}
		}

		public void onLoginSuccess() {
			binder.sendMessage(binder.remoteId(), "{\"fromType\": 1 , \"fromName\",\"android\"}");
		}

		@Override
		public void onCallStart() {
			super.onCallStart();
			// With no doctor chosen in advance, the assigned doctor's details are fetched and
			// shown for 5000 ms before the screen closes; with a chosen doctor it closes at once.
			if (doctorId < 0) {
				loading();
				info.setText("连接已成功，正在为您接入医生");
				wait_control_line.setVisibility(View.GONE);
				info_line.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setFinish();
					}
				}, 5000);
			} else {
				setFinish();
			}
		}

		@Override
		public void onCallRequestIncoming() {
			super.onCallRequestIncoming();
		}

		@Override
		public void onError() {

		}
		
		@Override
		public void onRefuse() {
			// Goes through onBackPressed, which logs the hang-up event, leaves the line or
			// cancels, then finishes.
			onBackPressed();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		Bundle bundle = getIntent().getExtras();
		Intent intent = new Intent(this, SystemQueueService.class);

		// The stored userId is the default, and a userId extra overrides it.
		userId = PrefUtil.getString(this, "userId", null);

		if (bundle.getSerializable("userId") != null) {
			userId = bundle.getSerializable("userId").toString();
		}
		// Credentials go into the intent only when a userId is known: user_id gets the real name
		// (extra first, then preference) and password_key gets the userId.
		if (userId != null) {
			if (bundle.getSerializable("realName") != null) {
				name = bundle.getSerializable("realName").toString();
				intent.putExtra("user_id", name);
			} else {
				intent.putExtra("user_id", PrefUtil.getString(this, "realName"));
			}
			intent.putExtra("password_key", userId);
		}
		// onStart runs again when the screen comes back to the front; the queue is joined only the
		// first time.
		boolean joined = binder != null;
		binder = SystemQueueService.getInstance(this, intent);
		binder.setCallback(callback);
		binder.sendTerminalInfo("phone", time, doctorId);
		String type = "patient";

		// For example, with userId 42 and no realName extra this gives
		// {"type":"patient","regions":[subdistrict,district,city,province],"name":"null","userid":42},
		// because name stays null and userId is inserted unquoted.
		jsonString = "{\"type\":\"" + type + "\"," + "\"regions\":[\"" + ServerLayer.jsubdistrict + "\",\""
				+ ServerLayer.jdistrict + "\",\"" + ServerLayer.jcity + "\",\"" + ServerLayer.jprovince + "\"],"
				+ "\"name\":\"" + name + "\"," + "\"userid\":" + userId + "}";

		if (!joined) {
			binder.socketConnect(jsonString,"user");
		}
		// The link to complete personal info shows only when a mobile number is stored.
		completePersonInfo.setVisibility(TextUtils.isEmpty(PrefUtil.getString(this, "mobile")) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reports result "1" to the caller; it calls super.finish directly, so unlike finish() below
	 * it does not clear the binder callback.
	 */
	public void setFinish() {
		Intent intent = new Intent();
		intent.putExtra("result", "1");
		setResult(RESULT_OK, intent);
		super.finish();
	}

	/**
	 * 
	 * 加载接入医生的信息
	 */
	private void loading() {
		Map<String, String> map = new HashMap<String, String>();
		// Uses the remote id held by the binder as the doctor's userId; on failure nothing changes
		// and the views keep what the extras set.
		map.put("userId", binder.getRemote());
		NetAccess.postForJSONResult("getDoctorInfoById.action", map, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				BitmapHelper.setAsyncBitmap(wait_doctor_head, result.optString("head"), R.drawable.default_wait_head);
				wait_doctor_name.setText(result.optString("realName"));
				wait_dept_title.setText(result.optString("dept") + "  " + result.optString("title"));
			}

			@Override
			public void onFail(JSONObject result, Throwable ex, String msg) {

			}
		}, true);
	}

	/**
	 * Does the same as the dialog's "好的" button, but does not set isCanceled.
	 */
	@Event(value = {R.id.cancel_dialog}, type = View.OnClickListener.class)
	private void onCancelClick(View view) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", "VideoWaitActivity");
		MobclickAgent.onEvent(VideoWaitActivity.this, "WAIT_HANG_UP", map);
		if (doctorId == -1) {
			binder.leaveLine();
		} else {
			binder.cancel();
		}
		finish();
	}
	
	@Event(value = {R.id.complete_person_info}, type = View.OnClickListener.class)
	private void onCompletePersonInfoClick(View view) {
		Intent intent = new Intent(this, AddMemberActivity.class);
		intent.putExtra("userId", String.valueOf(userId));
		intent.putExtra("change", "chage");
		// Request code 100; this class handles no result for it.
		startActivityForResult(intent, 100);
	}

	@Override
	public void onBackPressed() {
		this.onCancelClick(null);
	}
	
	@Override
	public void finish() {
		// Detaches the callback before closing, so queue events that come after finish no longer
		// reach this activity.
		if (binder != null) {
			binder.setCallback(null);
		}
		super.finish();
	}

	private TextView dialog_informaton;
	private TextView wait_again;
	private TextView wait_finish;
	private Dialog dialog;
	/**
	 * Static, so it is shared across instances; each initControl replaces it, and onConnectSuccess
	 * posts the current one.
	 */
	private static Runnable countDownRunnable;
	private int seconds = 0;
	/**
	 * Volatile because the ring thread reads it while the main thread sets it in onDestroy.
	 */
	volatile boolean stopThread = false;
	/**
	 * 1 while the timeout dialog is open, 0 otherwise.
	 */
	private int dioCount = 0;
	/**
	 * -1 or any negative value means no doctor was chosen before joining the queue.
	 */
	private int doctorId;
	private boolean isCanceled = false;

}
