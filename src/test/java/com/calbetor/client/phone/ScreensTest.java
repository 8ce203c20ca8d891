/*
 * Walks every activity the app's package declares and opens each one with an explicit intent
 * carrying the extras that extras() adds for it. Every failure is recorded instead of stopping at
 * the first, and one assertion at the end lists them all. Signing in first gives the screens a
 * current user, and a system property can narrow the run to chosen screens. A screen fails when
 * opening it throws, when it is neither shown nor finishing, or, for the app's own com.calbetor
 * classes, when its toolbar title shows the app name.
 */
package com.calbetor.client.phone;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** B3: every activity the manifest declares opens, signed in, with the extras its callers pass. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The extras that the screen's callers put, with values of the seed data. */
    private static void extras(String screen, Intent i) {
        // Cases match the simple class name; a screen with a bare break, or with no case at all,
        // gets no extras. Keys and value types follow the callers, odd spellings included, because
        // an extra read under another key or as another type comes back as the getter's default.
        switch (screen) {
            case "StartActivity": break;
            case "AccountDetailsActivity": break;
            case "AccountRechargeActivity": break;
            case "AddDrugActivity": break;
            case "AddFamilyActivity": break;
            case "AddMedicalHistoryActivity": break;
            case "AddMedicalRecordsActivity": break;
            case "AddMemberActivity": break;
            case "AddTagActivity": break;
            case "AllergicDrugActivity": break;
            case "AvailableBalanceActivity": break;
            case "BaiduPoiSearchActivity": break;
            case "BalanceOfCashActivity": break;
            case "BasicInformationActivity": break;
            // seqId and payId are ints here, while the no-pay variant below passes both as
            // strings; each follows its own screen's callers.
            case "BillDetailsActivity": i.putExtra("fee", "30").putExtra("createDate", "2016-06-01 10:00:00").putExtra("payId", 1).putExtra("balance", "0").putExtra("trsMessage", "").putExtra("seqId", 1).putExtra("payStauts", "2").putExtra("billAmount", "10").putExtra("payFeepayFee", "0").putExtra("payReplaceFee", "0").putExtra("payOnlineFee", "20").putExtra("payType", "payment").putExtra("payChannelCN", "支付宝"); break;
            case "BillDetailsNoPayActivity": i.putExtra("fee", "30").putExtra("seqId", "1").putExtra("createDate", "2016-06-01 10:00:00").putExtra("payId", "1").putExtra("payStauts", "1"); break;
            case "BillListActivity": break;
            case "BrowserActivity": break;
            case "ChangePasswordActivity": break;
            // userId 10001 is the seed user that Flow.signIn logs in as; 20001 is the doctor id
            // used by the other doctor screens here.
            case "ChannelActivity": i.putExtra("EXTRA_CALLING_TYPE", 256).putExtra("EXTRA_VENDOR_KEY", "media-key").putExtra("userid", "20001").putExtra("EXTRA_CHANNEL_ID", "room-10001").putExtra("userId", "10001"); break;
            case "ConfirmOrderActivity": break;
            // The voucher comes from voucher(), the same kind of object VoucherDetailsActivity
            // receives below.
            case "DetailsDescriptionActivity": i.putExtra("color", "blue").putExtra("DiscountVouchers", voucher()); break;
            case "DiscountVouchersActivity": break;
            case "DoctorCollectionActivity": break;
            // flag is put as a float (0f), price and onlineStatus as strings, and userId as an
            // int.
            case "DoctorDetailsActivity": i.putExtra("userId", 20001).putExtra("realName", "王建国").putExtra("flag", 0f).putExtra("EvaluationValueSum", "9.0").putExtra("headImage", "http://www.clinic-portal.example/app/v1/android/images/doctor_20001.png").putExtra("onlineStatus", "1").putExtra("price", "30"); break;
            case "DoctorEvaluateActivity": i.putExtra("doctor_id", "20001").putExtra("videoId", "1"); break;
            case "DoctorListActivity": break;
            case "DoctorMessageActivity": break;
            case "EnlargeImageActivity": break;
            case "ExaminationInformationActivity": break;
            case "ExpiredDiscountVouchersActivity": break;
            case "FamilyArchivesActivity": break;
            case "FamilyHistoryActivity": break;
            case "FamilyMembersActivity": break;
            case "FeeSettlementActivity": i.putExtra("fee", "30"); break;
            case "FeedbackActivity": break;
            case "GuideActivity": i.putExtra("whether", "success"); break;
            case "HintActivity": break;
            case "HistoryOfPayeeActivity": break;
            case "HospitalDetailsActivity": break;
            case "InvitationRecordActivity": break;
            case "KindlyReminderActivity": break;
            case "ListShowActivity": break;
            case "LocalDoctorListActivity": break;
            case "LoginActivity": break;
            case "MainActivity": break;
            case "MessageCenterActivity": break;
            case "MessageDetailsActivity": break;
            case "MipcaCaptureActivity": break;
            case "MyAccoutActivity": break;
            case "MyMedicalRecordActivity": break;
            case "OtherRechargeActivity": break;
            case "PastMedicalHistoryActivity": break;
            case "PaySuccessActivity": break;
            case "PersonBasicInformationActivity": break;
            case "PersonCenterActivity": break;
            case "PharmacyDetailsActivity": break;
            case "PurchaseDetailsActivity": break;
            case "QrCodeInvitationActivity": break;
            case "ReceiptAddressActivity": break;
            // seqId goes in as the string "1", unlike the int seqId of BillDetailsActivity.
            case "RecordDetailsActivity": i.putExtra("seqId", "1"); break;
            case "RegisterActivity": break;
            case "SearchRecordActivity": break;
            case "SearchRecordsActivity": break;
            case "SeeRecordActivity": i.putExtra("seqId", "1"); break;
            case "SelectAccountActivity": break;
            case "SelectBankActivity": break;
            case "SelectPurchaseActivity": break;
            // areaString is a JSON array of cities, each with an id, a city name and an "araes"
            // list of areas with id and area; the key is kept as spelled.
            case "SelectRegionActivity": i.putExtra("areaString", "[{\"id\":\"350100\",\"city\":\"福州市\",\"araes\":[{\"id\":\"350102\",\"area\":\"鼓楼区\"},{\"id\":\"350103\",\"area\":\"台江区\"}]}]"); break;
            case "SettingActivity": break;
            case "SysMessageActivity": i.putExtra("content", "系统维护通知").putExtra("time", "2016-06-01 10:00:00"); break;
            case "TabMainActivity": i.putExtra("whether", "success"); break;
            // An empty UserRecords bean is passed under the screen's own key constant.
            case "UserRecordActivity": i.putExtra(com.calbetor.client.phone.activity.UserRecordActivity.USER_RECORD_KEY, new com.calbetor.client.bussiness.bean.UserRecords()); break;
            case "VideoActivity": break;
            // Robolectric's media player shadow rejects a data source it has no info for, so the
            // raw music resource is registered before the screen opens.
            case "VideoWaitActivity": org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.music), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo()); i.putExtra("doctor_id", "20001").putExtra("doctorName", "王建国").putExtra("doctorHead", "http://www.clinic-portal.example/app/v1/android/images/doctor_20001.png").putExtra("doctorDept", "内科").putExtra("doctorTitle", "主任医师"); break;
            case "VoucherDetailsActivity": i.putExtra("color", "blue").putExtra("DiscountVouchers", voucher()).putExtra("Status", "未消费"); break;
            case "WBShareActivity": break;
            case "addAddressActivity": break;
            // The generic host is told which fragment class to show; LookupFragment gives it a
            // page.
            case "FragmentActivity": i.putExtra(com.zenmebex.common.activity.FragmentActivity.FRAGMENT_CLASS, com.calbetor.client.phone.fragment.LookupFragment.class.getName()); break;
            case "DeviceLayerActivity": i.setAction(com.zenmebex.common.devicelayer.DeviceLayer.PICTURE).putExtra(com.zenmebex.common.devicelayer.DeviceLayer.PICTURE_NUM_KEY, 3); break;
            case "DeviceLayerGalleryActivity": break;
            case "DeviceLayerGalleryListActivity": break;
            // Any other declared screen lands here and opens without extras.
            default:
        }
    }

    /** A voucher as DiscountVouchersActivity builds it from a getUserBillInfo.action row. */
    private static com.calbetor.client.bussiness.bean.DiscountVouchers voucher() {
        try {
            return new com.calbetor.client.bussiness.bean.DiscountVouchers(new org.json.JSONObject("{\"ubillId\": 1, \"billName\": \"药房代金券\", \"statusCN\": \"未消费\", \"conditionAmount\": \"0\", \"discountAmount\": \"5\", \"endDate\": \"2016-12-31 23:59:59\", \"billMode\": \"1\", \"createDate\": \"2016-06-01 00:00:00\"}"));
        } catch (org.json.JSONException e) {
            // JSONException is checked; rethrowing it unchecked makes a malformed literal fail the
            // test at once.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        // Signed in before any screen opens, so screens that read the current user find one.
        Flow.signIn();
        // Optional -Dscreens filter, tested with contains on the whole property:
        // -Dscreens=TabMainActivity also runs MainActivity, whose name is a substring of it.
        String only = System.getProperty("screens");
        List<String> failed = new ArrayList<String>();
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // The simple name after the last dot is the key used by extras() and in the failure
            // messages.
            String screen = info.name.substring(info.name.lastIndexOf('.') + 1);
            if (only != null && !only.contains(screen)) {
                continue;
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(info.name));
            extras(screen, intent);
            try {
                // Flow.open runs create, start and resume, then idles 500 ms so the first replies
                // arrive.
                Activity activity = Flow.open(Class.forName(info.name).asSubclass(Activity.class), intent);
                // A screen that finishes itself during setup counts as opened.
                assertTrue(screen + " did not show", activity.getWindow().getDecorView().isShown() || activity.isFinishing());
                // The common layer's FragmentActivity is a generic host: its fragment is the page.
                TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
                // Only classes under com.calbetor. are checked, so the common layer's
                // FragmentActivity is exempt; a title left at app_name is recorded as a failure.
                if (title != null && title.isShown() && info.name.startsWith("com.calbetor.") && title.getText().toString().equals(activity.getString(R.string.app_name))) {
                    failed.add(screen + ": toolbar title shows the app name");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(screen + ": " + e);
            }
        }
        // One assertion reports every failed screen, one per line.
        assertTrue("screens that fail to open:\n" + String.join("\n", failed), failed.isEmpty());
    }
}
