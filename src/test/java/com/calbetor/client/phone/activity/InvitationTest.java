/*
 * Drives the invitation screens against the backend started before each test: the QR invitation
 * screen, the invitation records list it opens, and the share board on the payment-success screen.
 * Each test opens an activity through Flow, polls with Flow.until until asynchronous server
 * replies reach the views, and reads labels through the text helper. The QR test reads the
 * rendered bitmap back and decodes it with ZXing to check the encoded link. The refresh test swaps
 * the backend handler for getMyExtension.action and restores it in a finally block, so later tests
 * get the normal replies.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest.Outcome;
import com.calbetor.client.phone.utils.GetIdentifyCode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.AccountActions;
import backend.Backend;

/** C8 inviting friends, C9 the invitation records and C10 sharing after a payment. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    /**
     * Application context from Robolectric, fetched again before each test and used to build
     * intents and read string resources.
     */
    private Context app;

    @Before
    public void setUp() {
        // Restarted before every test so each server call the screens make gets an answer from the
        // backend.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(View screen, int id) {
        // Casts the found view to TextView, so an id naming another kind of view throws
        // ClassCastException and an id absent from screen throws NullPointerException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void invitationShowsTheQrCodeOfTheLinkTheCodeAndTheCountThenShares() throws Exception {
        Flow.signIn();
        QrCodeInvitationActivity qr = Flow.open(QrCodeInvitationActivity.class, new Intent());
        // Polls rather than asserting at once, because the screen fills the invitee count from an
        // asynchronous reply; the signed-in account has exactly one invitee in the backend data.
        Flow.until(() -> "1".equals(text(qr.getWindow().getDecorView(), R.id.invite_number)));
        assertEquals("位好友，点击查看>", text(qr.getWindow().getDecorView(), R.id.invite_tt2));
        assertEquals("10001", text(qr.getWindow().getDecorView(), R.id.invite_code));
        assertEquals("张明", text(qr.getWindow().getDecorView(), R.id.my_name));
        // Works only while the ImageView holds a BitmapDrawable, which is how the screen shows the
        // generated code.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource expects.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer turns the luminance into black and white and QRCodeReader decodes it, so
        // the assertion proves the image encodes the share link with the invite code 10001 as its
        // uid parameter.
        assertEquals("http://www.clinic-share.example/brancom/share-free/index.php?uid=10001", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        // The share stand-in has no platform client to hand the link to.
        qr.findViewById(R.id.share_wx).performClick();
        // The share result arrives later as a toast naming the platform, so the test polls for it
        // instead of checking right after the click.
        Flow.until(() -> "WEIXIN 分享失败啦".equals(ShadowToast.getTextOfLatestToast()));

        // button2 only starts the records activity; Robolectric does not launch it, so the intent
        // is taken from the shadow and opened by hand.
        Flow.click(qr.findViewById(R.id.button2));
        InvitationRecordActivity records = Flow.open(InvitationRecordActivity.class, shadowOf(qr).getNextStartedActivity());
        assertEquals("您已成功邀请1好友", text(records.getWindow().getDecorView(), R.id.activity_invitation_count_reg));
        ListView list = (ListView) records.findViewById(R.id.activity_invitation_record_list);
        // The list carries a header view, so getAdapter returns a HeaderViewListAdapter and the
        // data rows are read from its wrapped adapter.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Flow.until(() -> rows.getCount() > 0);
        // Builds row 0 straight from the adapter with no recycled view, so the assertions do not
        // depend on the list having been laid out.
        View row = rows.getView(0, null, list);
        assertEquals("李华", text(row, R.id.activity_invitation_record_name));
        // The invitee's mobile is shown masked in the middle and wrapped in brackets.
        assertEquals("(139****0002)", text(row, R.id.activity_invitation_record_mobile));
        assertEquals("2016-05-20 14:00:00", text(row, R.id.activity_invitation_record_date));
    }

    @Test
    public void aNewUserWithoutNameOrInviteesSeesTheMobileAndNoRecords() throws Exception {
        // Registers a fresh number: requests a code of type "1", waits until the backend has
        // recorded the code sent to that number, then registers with that code and an empty name
        // and invite code.
        GetIdentifyCode.getIdentifyCode("13712340009", new TextView(app), "1");
        Flow.until(() -> AccountActions.sentCode("1", "13712340009") != null);
        Outcome registered = new Outcome();
        ServerLayer.getInstance().register("", "13712340009", "secret77", AccountActions.sentCode("1", "13712340009"), "", registered);
        // await blocks until the callback fires; its message is printed only when registration
        // fails.
        assertTrue(registered.await().message, registered.success);

        QrCodeInvitationActivity qr = Flow.open(QrCodeInvitationActivity.class, new Intent());
        // With no name on the new account, the name label falls back to the mobile number.
        assertEquals("13712340009", text(qr.getWindow().getDecorView(), R.id.my_name));
        Flow.click(qr.findViewById(R.id.button2));
        Intent toRecords = shadowOf(qr).getNextStartedActivity();
        // The invitee count reaches the records screen as the string extra countReg, zero here.
        assertEquals("0", toRecords.getStringExtra("countReg"));
        InvitationRecordActivity records = Flow.open(InvitationRecordActivity.class, toRecords);
        assertEquals("您还未成功邀请好友", text(records.getWindow().getDecorView(), R.id.activity_invitation_count_reg));
        ListView list = (ListView) records.findViewById(R.id.activity_invitation_record_list);
        // With no invitees the adapter is empty and the no_data view is shown in place of rows.
        assertTrue(list.getAdapter().isEmpty());
        assertEquals(View.VISIBLE, records.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void recordsThatFailOrHoldNoListEndTheRefresh() throws Exception {
        Flow.signIn();
        // One-element array so the lambda reads a reply the test changes later; while it is null
        // the handler throws a Failure with code 9999.
        String[] reply = {null};
        // Backend.action installs the handler and returns the previous one, which the finally
        // block puts back.
        Backend.Action real = Backend.action("getMyExtension.action", r -> {
            if (reply[0] == null) {
                throw new Backend.Failure("9999", "down");
            }
            return new JSONObject(reply[0]);
        });
        try {
            InvitationRecordActivity records = Flow.open(InvitationRecordActivity.class, new Intent(app, InvitationRecordActivity.class));
            ListView list = (ListView) records.findViewById(R.id.activity_invitation_record_list);
            // The first load fails, so the pull-to-refresh header read by Wallet.header ends in
            // its failure text and a network_failed toast is shown.
            Flow.until(() -> "刷新失败".equals(Wallet.header(list)));
            assertEquals(app.getString(R.string.network_failed), ShadowToast.getTextOfLatestToast());
            // A reply without a List key must still end the refresh with the success header
            // instead of leaving it spinning.
            reply[0] = "{\"note\": \"no List\"}";
            Wallet.pull(list);
            Flow.until(() -> "刷新成功".equals(Wallet.header(list)));
        } finally {
            Backend.action("getMyExtension.action", real);
        }
    }

    @Test
    public void paySuccessSharesTheLinkThroughTheShareBoard() throws Exception {
        // The payment-success screen takes the share link and the coupon count as string extras;
        // billCount 3 appears in the discount label.
        Intent paid = new Intent(app, PaySuccessActivity.class).putExtra("shareUrl", "http://www.clinic-share.example/bill/9002")
                .putExtra("billCount", "3");
        PaySuccessActivity success = Flow.open(PaySuccessActivity.class, paid);
        assertEquals("获得3张优惠券", text(success.getWindow().getDecorView(), R.id.discount_information));
        Flow.click(success.findViewById(R.id.share_button));
        // The share board is a PopupWindow, so it is fetched as the latest popup from the
        // application shadow.
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        // A target on the board goes through the same failing share path as the invite screen,
        // reported by a toast naming that platform.
        board.getContentView().findViewById(R.id.qzone).performClick();
        Flow.until(() -> "QZONE 分享失败啦".equals(ShadowToast.getTextOfLatestToast()));
    }
}
