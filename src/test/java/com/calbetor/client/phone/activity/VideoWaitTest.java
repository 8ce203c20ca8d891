/*
 * Drives VideoWaitActivity under Robolectric against a QueueDoctor for doctor 20001, acting as the
 * patient (cancel, back, dialog buttons, a lifecycle round trip) or as the doctor (refuse,
 * answer), then checking the doctor's waiting count and whether the screen finishes. Most tests
 * start from queued. It opens the screen with waitFor's extras, calls QueueDoctor.connected, idles
 * two seconds, and waits until exactly one patient, 10001, is waiting and the info line shows the
 * waiting text. setUp and tearDown both call QueueDoctor.resetApp, and tearDown makes the doctor
 * leave, so no queue state carries from one test to the next.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.zenmebex.common.devicelayer.SystemQueueService;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** V2 the queue: VideoWaitActivity logs in, calls a doctor or lines up, leaves, is refused. */
@RunWith(RobolectricTestRunner.class)
public class VideoWaitTest {

    /**
     * The doctor side, made fresh in each setUp; its waiting(), first(), counts and start are what
     * the assertions read.
     */
    private QueueDoctor doctor;

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        QueueDoctor.resetApp();
        // Registers the raw music resource's android.resource URI with a 600000 ms duration and no
        // preparation delay, so ShadowMediaPlayer accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(600000, 0));
        doctor = new QueueDoctor("20001");
    }

    @After
    public void tearDown() throws Exception {
        doctor.leave();
        QueueDoctor.resetApp();
    }

    /** The extras the patient screen sends: user 10001, and the chosen doctor 20001 unless null. */
    static Intent waitFor(String doctorId) {
        Intent intent = new Intent().putExtra("userId", "10001").putExtra("realName", "张明");
        // A null id sends only the patient's extras; linesUp and theDoctorTaking use this to wait
        // for any doctor.
        if (doctorId != null) {
            intent.putExtra("doctor_id", doctorId).putExtra("doctorName", "王建国")
                    .putExtra("doctorDept", "内科").putExtra("doctorTitle", "主任医师");
        }
        return intent;
    }

    private static String text(VideoWaitActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the wait screen and lets it log in until the doctor sees the patient waiting. */
    private VideoWaitActivity queued(String doctorId) throws Exception {
        VideoWaitActivity screen = Flow.open(VideoWaitActivity.class, waitFor(doctorId));
        QueueDoctor.connected(null);
        Flow.idle(2000);
        // Exactly one waiting patient is required, and the next line checks that it is the user
        // 10001 that waitFor sent.
        QueueDoctor.await(() -> doctor.waiting() == 1);
        assertEquals("10001", doctor.first());
        Flow.until(() -> "请耐心等待医生接诊".equals(text(screen, R.id.info)));
        return screen;
    }

    @Test
    public void callsTheChosenDoctorAndHangingUpLeavesTheQueue() throws Exception {
        VideoWaitActivity screen = queued("20001");
        assertEquals("王建国", text(screen, R.id.wait_doctor_name));
        // The department and the title are joined by two spaces.
        assertEquals("内科  主任医师", text(screen, R.id.wait_dept_title));

        Flow.click(screen.findViewById(R.id.cancel_dialog));
        QueueDoctor.await(() -> doctor.waiting() == 0);
        assertTrue(screen.isFinishing());
        // Hanging up must also leave the shared socket disconnected, not just shorten the queue.
        Flow.until(() -> !SystemQueueService.mSocket.connected());
    }

    @Test
    public void linesUpForAnyDoctorAndBackLeavesTheLine() throws Exception {
        VideoWaitActivity screen = queued(null);
        // With no chosen doctor, the name field holds the waiting text instead of a name.
        assertEquals("请耐心等待医生接诊", text(screen, R.id.wait_doctor_name));

        screen.onBackPressed();
        QueueDoctor.await(() -> doctor.waiting() == 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusalEndsTheWait() throws Exception {
        VideoWaitActivity screen = queued("20001");
        doctor.refuse();
        // The refusal reaches the screen through the main thread.
        Flow.until(screen::isFinishing);
        assertEquals(0, doctor.waiting());
    }

    @Test
    public void theDoctorTakingTheLineIsShownBeforeTheCall() throws Exception {
        VideoWaitActivity screen = queued(null);
        doctor.answer();
        Flow.until(() -> "王建国".equals(text(screen, R.id.wait_doctor_name)));
        assertEquals("连接已成功，正在为您接入医生", text(screen, R.id.info));
        // The doctor's start message must name the waiting patient, 10001, as its sender.
        assertEquals("10001", doctor.start.getJSONObject("from").getString("userid"));
        assertFalse(screen.isFinishing());
        // The screen stays open after the answer and must finish within five seconds.
        Flow.idle(5000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachMinuteOffersToWaitOnAndOkLeavesTheQueue() throws Exception {
        VideoWaitActivity screen = queued("20001");
        // Moving the main looper 60 seconds ahead brings up the first prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("医生暂未接受请求，建议稍后再进行咨询", ((TextView) prompt.findViewById(R.id.dialog_informaton)).getText().toString());
        prompt.findViewById(R.id.enter_dialog).performClick();
        assertFalse(prompt.isShowing());
        // The prompt's enter button keeps the patient in line, so the count stays at 1.
        assertEquals(1, doctor.waiting());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Dialog again = ShadowDialog.getLatestDialog();
        // A second minute must bring up a new dialog, not reshow the old one.
        assertNotSame(prompt, again);
        again.findViewById(R.id.cancel_dialog).performClick();
        assertTrue(screen.isFinishing());
        QueueDoctor.await(() -> doctor.waiting() == 0);
    }

    @Test
    public void aConnectErrorConnectsAgainAndCallsAgain() throws Exception {
        queued("20001");
        Socket first = SystemQueueService.mSocket;
        int before = doctor.counts.size();
        // Fakes a lost connection on the current socket.
        first.emit(Socket.EVENT_CONNECT_ERROR, new Exception("lost"));
        QueueDoctor.connected(first);
        Flow.idle(2000);
        QueueDoctor.await(() -> doctor.counts.size() == before + 2);
        // After reconnecting, the doctor must record exactly two more counts, 0 and then 1.
        assertEquals(Arrays.asList(0, 1), doctor.counts.subList(before, before + 2));
    }

    @Test
    public void comingBackKeepsTheLineAndTheCountdownAndClosingStopsTheRing() throws Exception {
        // Built through ActivityController rather than Flow.open, so the test can drive each
        // lifecycle step itself.
        ActivityController<VideoWaitActivity> wait = Robolectric.buildActivity(VideoWaitActivity.class, waitFor("20001")).setup();
        QueueDoctor.connected(null);
        Flow.idle(2000);
        QueueDoctor.await(() -> doctor.waiting() == 1);
        Socket socket = SystemQueueService.mSocket;
        int requests = doctor.counts.size();
        // A full trip to the background and back must reuse the same socket and send no new
        // request.
        wait.pause().stop().restart().start().resume();
        Flow.idle(3000);
        assertSame(socket, SystemQueueService.mSocket);
        assertEquals(requests, doctor.counts.size());
        // About 50 seconds pass in all, still under the 60 seconds after which eachMinute sees its
        // prompt, so no dialog may appear yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertNull(ShadowDialog.getLatestDialog());

        // The private progress field is read by reflection.
        Field progress = VideoWaitActivity.class.getDeclaredField("progress");
        progress.setAccessible(true);
        wait.pause().stop().destroy();
        Thread.sleep(100);
        int ended = progress.getInt(wait.get());
        Thread.sleep(300);
        // The value read 100 ms after destroy must still be the same 300 ms later.
        assertEquals(ended, progress.getInt(wait.get()));
    }
}
