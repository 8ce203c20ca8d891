/*
 * Drives ChannelActivity under Robolectric in two ways. One is the full queue path: a QueueDoctor
 * for 20001 sees the patient wait and answers, and the room intent that results is checked and
 * then opened. The other is a hand-built intent that skips the queue. Tests then press room
 * controls and feed engine callbacks, photo results through DeviceLayer, and record messages from
 * the doctor, checking the views, dialogs and next activity each produces. setUp signs in and
 * resets the queue, and tearDown makes the doctor leave and resets again, so no queue state
 * carries between tests.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.zenmebex.common.devicelayer.DeviceLayer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** V3 the call (ChannelActivity through the engine stand-in) and V4 photos and records in it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /**
     * Doctor side of the queue for id 20001, made fresh in each setUp; call() polls its waiting
     * count, its start payload and the messages it has received.
     */
    private QueueDoctor doctor;

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        QueueDoctor.resetApp();
        // Registers media info for the app's raw music resource: a 600000 ms (ten minute) duration
        // and a 0 ms preparation delay, so the shadow player has data for that source if the room
        // plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(600000, 0));
        doctor = new QueueDoctor("20001");
    }

    @After
    public void tearDown() throws Exception {
        // Leave before reset, so the next test's doctor starts from an empty queue.
        doctor.leave();
        QueueDoctor.resetApp();
    }

    /**
     * Reads the text of a TextView by id; a view of another type fails with a ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Patient 10001 calls doctor 20001, who answers; the room the broadcast asks for opens. */
    private ChannelActivity call() throws Exception {
        // Opens the waiting screen with the intent VideoWaitTest builds for doctor 20001.
        VideoWaitActivity wait = Flow.open(VideoWaitActivity.class, VideoWaitTest.waitFor("20001"));
        QueueDoctor.connected(null);
        // Lets the waiting screen run 2000 ms before the test starts polling the queue.
        Flow.idle(2000);
        // Answering needs exactly one waiting patient, so the test blocks here until the doctor
        // sees this one.
        QueueDoctor.await(() -> doctor.waiting() == 1);
        doctor.answer();
        // doctor.start is the payload the answer produces; its room and media_channel_key values
        // are compared with the room intent's extras below.
        QueueDoctor.await(() -> doctor.start != null);
        Flow.until(wait::isFinishing);
        // One-element array so the polling lambda can keep the intent; getNextStartedActivity
        // removes each intent it returns, so a second read would not see it again.
        Intent[] room = new Intent[1];
        Flow.until(() -> (room[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ChannelActivity.class.getName(), room[0].getComponent().getClassName());
        assertEquals(doctor.start.getString("room"), room[0].getStringExtra(ChannelActivity.EXTRA_CHANNEL_ID));
        assertEquals(doctor.start.getString("media_channel_key"), room[0].getStringExtra(ChannelActivity.EXTRA_VENDOR_KEY));
        assertEquals("10001", room[0].getStringExtra("userId"));
        // The start broadcast, with the room's key, goes to this app alone.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "com.zenmebex.videochat.start".equals(sent.getAction())).findFirst().get();
        // Setting the package to this app's own package limits the broadcast to this app.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), start.getPackage());
        // Once the call starts, the patient's app tells the doctor what it is.
        QueueDoctor.await(() -> doctor.messages.size() == 1);
        // Removing the message leaves doctor.messages empty, so the photo tests can count only
        // their own messages (one per photo).
        assertTrue(doctor.messages.remove(0).contains("android"));
        // Robolectric does not launch the started activity itself, so the test builds a new
        // ChannelActivity from the captured intent.
        return Flow.open(ChannelActivity.class, room[0]);
    }

    /** A room opened as VideoChatReceiver opens it, without the queue. */
    private static ChannelActivity room() throws InterruptedException {
        return Flow.open(ChannelActivity.class, roomIntent());
    }

    private static Intent roomIntent() {
        // Two separate extras differ only in case: "userid" carries the doctor 20001 and "userId"
        // the patient 10001. 256 is passed as the calling type as it stands.
        return new Intent().putExtra("EXTRA_CALLING_TYPE", 256)
                .putExtra("EXTRA_VENDOR_KEY", "key").putExtra("userid", "20001").putExtra("EXTRA_CHANNEL_ID", "room").putExtra("userId", "10001");
    }

    @Test
    public void theDoctorsAnswerOpensTheRoomWhoseControlsWorkUntilHangUp() throws Exception {
        ChannelActivity room = call();
        CheckBox muter = room.findViewById(R.id.action_muter);
        // One click on the unchecked mute box leaves it checked.
        muter.performClick();
        assertTrue(muter.isChecked());
        CheckBox camera = room.findViewById(R.id.action_camera_enabler);
        // First click shows the local voice background and the second hides it again, so the
        // toggle is checked in both directions.
        camera.performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.user_local_voice_bg).getVisibility());
        camera.performClick();
        assertEquals(View.GONE, room.findViewById(R.id.user_local_voice_bg).getVisibility());
        // A prefix of "00:0" matches 00:00 through 00:09, so the timer is running and still within
        // its first ten seconds.
        Flow.until(() -> text(room, R.id.stat_time).startsWith("00:0"));

        room.findViewById(R.id.activity_room_hangout).performClick();
        Flow.until(room::isFinishing);
    }

    @Test
    public void theDoctorLeavingOrBackClosesTheRoom() throws Exception {
        ChannelActivity room = room();
        // The remote view added for uid 20001 takes the uid as its view id, which is why
        // findViewById(20001) finds it.
        room.onUserJoined(20001, 0);
        Flow.until(() -> room.findViewById(20001) != null);
        room.onUserOffline(20001);
        Flow.until(room::isFinishing);
        // Going offline removes the remote view as well as finishing, and the notification line
        // shows the preparing text again.
        assertEquals(0, ((ViewGroup) room.findViewById(R.id.user_remote_views)).getChildCount());
        assertEquals("正在准备视频…", text(room, R.id.app_notification));

        ChannelActivity back = room();
        back.onBackPressed();
        Flow.until(back::isFinishing);
    }

    @Test
    public void engineErrorsAreShownAndTheFatalOneEndsTheCall() throws Exception {
        ChannelActivity room = room();
        // Error 104 only shows the network_error text, and the room stays open.
        room.onError(104);
        Flow.idle(100);
        assertEquals(room.getString(R.string.network_error), text(room, R.id.app_notification));
        // Error 101 opens an alert with error_101, and only its positive button finishes the room.
        room.onError(101);
        Flow.idle(100);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(room.getString(R.string.error_101), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.until(room::isFinishing);
    }

    @Test
    public void theRecipeArrowOpensAnEmptyPanelBeforeARecordAndTheTimerEndsWithTheRoom() throws Exception {
        // Built through a controller so the test can drive pause, stop and destroy itself.
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, roomIntent()).setup();
        ChannelActivity room = controller.get();
        room.findViewById(R.id.activity_room_show_recipe).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.activity_room_recipe).getVisibility());
        // No record has arrived yet, so the recipe panel is visible but empty.
        assertEquals("", text(room, R.id.activity_room_recipe));

        Flow.until(() -> !text(room, R.id.stat_time).equals("00:00"));
        controller.pause().stop().destroy();
        Flow.idle(100);
        String ended = text(room, R.id.stat_time);
        // The test sleeps 2100 ms, more than two seconds, so a timer still ticking after destroy
        // would have changed the seconds shown.
        Thread.sleep(2100);
        Flow.idle(100);
        assertEquals(ended, text(room, R.id.stat_time));
    }

    /** Taps the photo button and the sheet's item with this text. */
    private static void pick(ChannelActivity room, String item) throws InterruptedException {
        // This button opens the photo sheet, which is then fetched as the latest dialog.
        room.findViewById(R.id.activity_room_mic_control).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Depends on the sheet's layout: the items sit two levels below the content view's first
        // child.
        ViewGroup items = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        items = (ViewGroup) items.getChildAt(0);
        // Clicks every TextView child whose text equals item; if nothing matches, nothing is
        // clicked and no error is raised.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView && item.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
    }

    private static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 40 by 30 ARGB bitmap filled with one colour, saved as JPEG at quality 90 in the cache
        // directory; reusing a name overwrites the earlier file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }

    @Test
    public void galleryPhotosReachTheDoctorAndTheDoctorsRecordShows() throws Exception {
        ChannelActivity room = call();
        pick(room, "从手机相册选择");
        // Simulates the gallery result: PICTURE_REQUEST_CODE with a String array of two paths.
        DeviceLayer.getInstance().onActivityResult(DeviceLayer.PICTURE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(DeviceLayer.RESULT_KEY, new String[] {photo("a.jpg"), photo("b.jpg")}));
        // One message per photo, so two; the first must carry an image URL on the local server.
        Flow.until(() -> doctor.messages.size() == 2);
        assertTrue(doctor.messages.get(0), doctor.messages.get(0).startsWith("imgURL://http://127.0.0.1:18080/"));

        // Record 7001 arrives with long "F", and the diagnosis and suggestion come inside the
        // message itself.
        doctor.send("10001", new JSONObject().put("seqId", "7001").put("long", "F")
                .put("diagnosis", "上呼吸道感染").put("suggestion", "多喝水").toString());
        Flow.until(() -> room.findViewById(R.id.activity_room_recipe).getVisibility() == View.VISIBLE);
        // The panel puts each value under its heading, indented by a tab, with a trailing newline
        // after each.
        assertEquals("诊断结果：\n\t上呼吸道感染\n医生建议：\n\t多喝水\n", text(room, R.id.activity_room_recipe));

        // Hanging up asks to rate the doctor for this record.
        shadowOf(room).clearNextStartedActivities();
        room.findViewById(R.id.activity_room_hangout).performClick();
        Flow.until(room::isFinishing);
        Intent rate = shadowOf(room).getNextStartedActivity();
        assertEquals(DoctorEvaluateActivity.class.getName(), rate.getComponent().getClassName());
        // Both extras come from the call: the doctor's id and the record's seqId sent above.
        assertEquals("20001", rate.getStringExtra("doctor_id"));
        assertEquals("7001", rate.getStringExtra("videoId"));
    }

    @Test
    public void aCameraPhotoIsSentAndARecordByItsNumberIsFetched() throws Exception {
        ChannelActivity room = call();
        pick(room, "拍照");
        Flow.idle(2000);
        // The camera result carries a single path string, where the gallery result carries an
        // array.
        DeviceLayer.getInstance().onActivityResult(DeviceLayer.CAMERA_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(DeviceLayer.RESULT_KEY, photo("c.jpg")));
        Flow.until(() -> doctor.messages.size() == 1);

        // With long "T" the message has no diagnosis, so the panel must show what is fetched for
        // 7001 by its number.
        doctor.send("10001", new JSONObject().put("seqId", "7001").put("long", "T").toString());
        Flow.until(() -> room.findViewById(R.id.activity_room_recipe).getVisibility() == View.VISIBLE);
        assertEquals("诊断结果：\n\t原发性高血压\n医生建议：\n\t低盐饮食，每日监测血压\n", text(room, R.id.activity_room_recipe));
    }
}
