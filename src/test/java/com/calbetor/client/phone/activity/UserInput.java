package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.zenmebex.common.devicelayer.DeviceLayer;

import kankan.wheel.widget.WheelView;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** How a user fills the profile screens' dialogs, wheels, photos and swipe lists (tests' helper). */
final class UserInput {

    private UserInput() {
    }

    /** Taps a row and types into the text or number dialog it opens, then confirms. */
    static void type(Activity screen, int row, String text) throws InterruptedException {
        Flow.click(screen.findViewById(row));
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean number = dialog.findViewById(R.id.dialog_input_data_content) != null;
        ((TextView) dialog.findViewById(number ? R.id.dialog_input_data_content : R.id.dialog_input_text_content)).setText(text);
        dialog.findViewById(number ? R.id.dialog_input_data_ok : R.id.dialog_input_text_ok).performClick();
    }

    /** Taps a row and picks an item of the list it opens, confirming a single choice. */
    static void choose(Activity screen, int row, int item) throws InterruptedException {
        Flow.click(screen.findViewById(row));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (dialog.isShowing() && ok != null) {
            ok.performClick();
        }
        Flow.idle(100);
    }

    /** Taps a row and sets the date picker it opens (month 1-12). */
    static void date(Activity screen, int row, int year, int month, int day) throws InterruptedException {
        Flow.click(screen.findViewById(row));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(100);
    }

    /** Taps a row and turns the province, city and district wheels, then confirms. */
    static void place(Activity screen, int row, int province, int city, int area) throws InterruptedException {
        Flow.click(screen.findViewById(row));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.id_province)).setCurrentItem(province);
        ((WheelView) dialog.findViewById(R.id.id_city)).setCurrentItem(city);
        ((WheelView) dialog.findViewById(R.id.id_area)).setCurrentItem(area);
        dialog.findViewById(R.id.yes).performClick();
    }

    /** Taps the street row and turns its wheel, then confirms. */
    static void street(Activity screen, int item) throws InterruptedException {
        Flow.click(screen.findViewById(R.id.member_stree_ll));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.id_street)).setCurrentItem(item);
        dialog.findViewById(R.id.street_yes).performClick();
    }

    /** Taps the head, picks a gallery photo and hands back the square the cropper makes of it; returns the crop. */
    static Intent photo(Activity screen, int head) throws InterruptedException {
        Flow.click(screen.findViewById(head));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        DeviceLayer.getInstance().onActivityResult(DeviceLayer.PICTURE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(DeviceLayer.RESULT_KEY, new String[] {"/sdcard/DCIM/head.jpg"}));
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square));
        return crop.intent;
    }

    /** The list row showing this text in the view textId, or null. */
    static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Swipes the history row showing this name open to the left and taps its delete. */
    static void swipeDelete(ListView list, String name) {
        View row = row(list, R.id.activity_allergic_drug_name, name);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 10, 0));
        assertTrue("the row opens", row.getScrollX() > 0);
        row.findViewById(R.id.activity_allergic_drug_delete).performClick();
    }
}
