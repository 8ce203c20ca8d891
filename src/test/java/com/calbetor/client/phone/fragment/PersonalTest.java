/*
 * Checks the personal tab of TabMainActivity. openPersonal opens the tab screen, switches to the
 * personal tab and keeps the PersonalFragment's view, which text and opens then read. The first
 * two tests sign in different accounts and compare their headers and where the family archive
 * shortcut leads. The third swaps Backend's family-list action for one that answers an empty list
 * and counts its calls, then puts the old action back.
 */
package com.calbetor.client.phone.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.AccountDetailsActivity;
import com.calbetor.client.phone.activity.AddMemberActivity;
import com.calbetor.client.phone.activity.DiscountVouchersActivity;
import com.calbetor.client.phone.activity.DoctorCollectionActivity;
import com.calbetor.client.phone.activity.FamilyArchivesActivity;
import com.calbetor.client.phone.activity.FamilyMembersActivity;
import com.calbetor.client.phone.activity.MyAccoutActivity;
import com.calbetor.client.phone.activity.QrCodeInvitationActivity;
import com.calbetor.client.phone.activity.ReceiptAddressActivity;
import com.calbetor.client.phone.activity.SettingActivity;
import com.calbetor.client.phone.activity.TabMainActivity;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest;
import com.zenmebex.common.utils.PrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** E9: the personal tab's header and its shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    private Context app;
    private TabMainActivity tabs;
    private View page;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Both preferences are stored before any screen opens, so the tab screen finds them
        // already set.
        PrefUtil.putString(app, "dialog_register", "dialog_register");
        PrefUtil.putString(app, "guidePerson", "guidePerson");
    }

    private void openPersonal() throws InterruptedException {
        tabs = Flow.open(TabMainActivity.class, new Intent(app, TabMainActivity.class));
        tabs.findViewById(R.id.personal_ll).performClick();
        // If no fragment is a PersonalFragment, page keeps its old value.
        for (Fragment fragment : tabs.getFragmentManager().getFragments()) {
            if (fragment instanceof PersonalFragment) {
                page = fragment.getView();
            }
        }
        // Gives the tab's first requests time to answer.
        Flow.idle(500);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the screen it opens. */
    private String opens(int id) throws InterruptedException {
        Flow.click(page.findViewById(id));
        // The class name of the screen the tap started, as Flow.next reports it for the tab
        // screen.
        return Flow.next(tabs).getComponent().getClassName();
    }

    @Test
    public void headerAndShortcutsOfTheSignedInUser() throws Exception {
        Flow.signIn();
        openPersonal();
        assertEquals("张明", text(R.id.name));
        assertEquals("(健康ID:350102198506150011)", text(R.id.fragment_health_id));
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_age).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_age_other).getVisibility());
        // The points figure is filled in after the page opens, so the test waits for it rather
        // than reading it once.
        Flow.until(() -> text(R.id.integral_tt).equals("12"));

        assertEquals(DoctorCollectionActivity.class.getName(), opens(R.id.myDoctor));
        assertEquals(MyAccoutActivity.class.getName(), opens(R.id.myAccount));
        assertEquals(DiscountVouchersActivity.class.getName(), opens(R.id.myCoupon));
        assertEquals(AccountDetailsActivity.class.getName(), opens(R.id.accountList));
        assertEquals(ReceiptAddressActivity.class.getName(), opens(R.id.address));
        assertEquals(SettingActivity.class.getName(), opens(R.id.setting));
        assertEquals(QrCodeInvitationActivity.class.getName(), opens(R.id.invite_qr));
        // Two family members: the members' list.
        assertEquals(FamilyMembersActivity.class.getName(), opens(R.id.family_archives));
        // The avatar is clicked directly and its intent is taken from the shadow. It opens
        // AddMemberActivity in "personal" mode for the signed-in user 10001.
        page.findViewById(R.id.head).performClick();
        Intent head = shadowOf(tabs).getNextStartedActivity();
        assertEquals(AddMemberActivity.class.getName(), head.getComponent().getClassName());
        assertEquals("personal", head.getStringExtra("change"));
        assertEquals("10001", head.getStringExtra("userId"));
    }

    @Test
    public void userWithoutIdentityCardOrFamilyGetsTheOtherHeaderAndOwnArchive() throws Exception {
        // Signs in the second account through ServerLayer; per the test's name it has no identity
        // card and no family.
        ServerLayerTest.Outcome login = new ServerLayerTest.Outcome();
        ServerLayer.getInstance().login("13900000002", "abc12345", login);
        assertEquals(true, login.await().success);
        openPersonal();
        assertEquals("李华", text(R.id.name));
        // Without a health id, the id line is hidden and the other age line shows.
        assertEquals(View.GONE, page.findViewById(R.id.fragment_health_id).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_age_other).getVisibility());
        Flow.until(() -> text(R.id.integral_tt).equals("0"));
        // With no family, the shortcut opens the user's own archive instead of the members' list.
        assertEquals(FamilyArchivesActivity.class.getName(), opens(R.id.family_archives));
    }

    @Test
    public void anEmptyFamilyListOpensNothingAndAsksOnce() throws Exception {
        Flow.signIn();
        openPersonal();
        // A one-element array, so the lambda below can count calls while the captured variable
        // stays effectively final.
        int[] asked = {0};
        // Backend.action returns the action it replaces. It is kept in real and put back in
        // finally, so the empty reply does not reach later tests.
        Backend.Action real = Backend.action("findUserFamilyList.action", r -> {
            asked[0]++;
            return new JSONObject().put("List", new JSONArray());
        });
        try {
            Flow.click(page.findViewById(R.id.family_archives));
            // Waits for the first request, then idles another 1.5 s, so a second request or a
            // started screen would have time to appear.
            Flow.until(() -> asked[0] > 0);
            Flow.idle(1500);
            assertEquals(1, asked[0]);
            assertNull(shadowOf(tabs).getNextStartedActivity());
        } finally {
            Backend.action("findUserFamilyList.action", real);
        }
    }
}
