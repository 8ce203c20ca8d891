/*
 * Covers the receipt-address screens: the list's first load when nothing is stored, and the add
 * form rejecting one detail line and accepting another. It also checks that a reopened list shows
 * the saved entry, and that the place picker handles a city with a single district. Name and phone
 * are entered through the text dialog each field opens. List rows are read through the Wallet
 * helpers.
 */
package com.calbetor.client.phone.activity;

import static com.calbetor.client.phone.activity.Wallet.is;
import static com.calbetor.client.phone.activity.Wallet.row;
import static com.calbetor.client.phone.activity.Wallet.rows;
import static com.calbetor.client.phone.activity.Wallet.tap;
import static com.calbetor.client.phone.activity.Wallet.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** W10 receipt addresses: a saved one is listed, a bad one refused. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    /**
     * Taken in a field initialiser; unlike the other tests here, this class does not sign in
     * first.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Types into the text dialog the field opens and confirms. */
    private static void enter(addAddressActivity screen, int field, String text) throws InterruptedException {
        // Clicking the field opens a text dialog, which is the latest dialog shown. After
        // confirming, a short idle lets the text settle before the next field is clicked.
        Flow.click(screen.findViewById(field));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_text_content)).setText(text);
        Flow.click(dialog.findViewById(R.id.dialog_input_text_ok));
        Flow.idle(100);
    }

    @Test
    public void savedAddressIsListedAndABadOneRefused() throws Exception {
        ReceiptAddressActivity addresses = Flow.open(ReceiptAddressActivity.class, new Intent(app, ReceiptAddressActivity.class));
        // With none stored, the opening refresh ends too: the header's line goes.
        Flow.idle(1000);
        assertFalse(DoctorCollectionTest.refreshing((ListView) addresses.findViewById(R.id.receipt_address_list)));
        // tap returns the intent the click started, which is checked before it is opened.
        Intent add = tap(addresses, addresses.findViewById(R.id.address_add_punch));
        assertTrue(is(add, addAddressActivity.class));
        addAddressActivity form = Flow.open(addAddressActivity.class, add);
        enter(form, R.id.consignee_name, "张明");
        enter(form, R.id.consignee_phone, "13800000001");
        Flow.click(form.findViewById(R.id.address_place));
        // Place and street are both confirmed on the wheels' initial items, without moving them.
        Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
        Flow.click(form.findViewById(R.id.street_address));
        Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.street_yes));
        ((EditText) form.findViewById(R.id.details_address)).setText("5号");
        // The first detail line is refused with a failure toast.
        shadowOf(form).clickMenuItem(R.id.information_menu);
        assertEquals("失败", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.details_address)).setText("东街88号3栋");
        // The toast is cleared before the second save, so a null afterwards means that save raised
        // no toast.
        ShadowToast.reset();
        shadowOf(form).clickMenuItem(R.id.information_menu);
        assertNull(ShadowToast.getTextOfLatestToast());

        // The screen lists the saved address as soon as it opens.
        ReceiptAddressActivity again = Flow.open(ReceiptAddressActivity.class, new Intent(app, ReceiptAddressActivity.class));
        ListView list = (ListView) again.findViewById(R.id.receipt_address_list);
        Flow.until(() -> rows(list) == 1);
        assertEquals("收货人：张明", text(row(list, 0), R.id.receipt_name));
        // The listed address is the place text with its tabs removed, followed by the street and
        // then the detail line.
        String place = text(form, R.id.address_place).replace("\t", "") + text(form, R.id.street_address) + "东街88号3栋";
        assertEquals(place, text(row(list, 0), R.id.address_tv));
    }

    @Test
    public void aCityWithOneDistrictTakesThatDistrict() throws Exception {
        addAddressActivity form = Flow.open(addAddressActivity.class, new Intent(app, addAddressActivity.class));
        Flow.click(form.findViewById(R.id.address_place));
        Dialog place = ShadowDialog.getLatestDialog();
        ((WheelView) place.findViewById(R.id.id_province)).setCurrentItem(5);
        Flow.click(place.findViewById(R.id.yes));
        assertEquals("台湾\t台北市\t中正区", text(form, R.id.address_place));
    }
}
