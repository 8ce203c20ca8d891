package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest;
import com.calbetor.client.phone.fragment.DoctorCollectionFragment;
import com.calbetor.client.phone.fragment.DoctorTabTest;
import com.zenmebex.common.net.NetAccess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** D6 my favourite doctors. */
@RunWith(RobolectricTestRunner.class)
public class DoctorCollectionTest {

    /** Whether a pull-to-refresh list's header shows its line: while a refresh runs, and briefly after. */
    static boolean refreshing(ListView list) {
        return ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    /** A reply made from the action it stands in for. */
    public interface Reply {
        Object run(Backend.Action real, Backend.Request request) throws Exception;
    }

    /**
     * Serves the action by reply, but fails its first request for page 2 as a network error would,
     * and adds the pageNo of each request to pages; returns the action it replaced.
     */
    public static Backend.Action failingPage2Once(String action, List<Integer> pages, Reply reply) {
        Backend.Action[] real = new Backend.Action[1];
        real[0] = Backend.action(action, r -> {
            pages.add(r.params.optInt("pageNo"));
            if (pages.indexOf(2) == pages.size() - 1) {
                throw new Backend.Failure("9999", "网络繁忙");
            }
            return reply.run(real[0], r);
        });
        return real[0];
    }

    /** Once page 2 has failed, the end of the list comes into view again: page 2 is asked for again. */
    static void asksForPage2Again(zrc.widget.ZrcListView list, List<Integer> pages) throws InterruptedException {
        Flow.until(() -> pages.size() == 2 && !DoctorTabTest.loading(list));
        list.startLoadMore();
        Flow.until(() -> pages.size() == 3);
        Flow.idle(500);
        assertEquals(Arrays.asList(1, 2, 2), pages);
        assertFalse(DoctorTabTest.loading(list));
    }

    @Test
    public void noFavouritesShowTheEmptyImageThenTheyRefreshAndPage() throws Exception {
        Backend.start();
        ServerLayerTest.Outcome login = new ServerLayerTest.Outcome();
        ServerLayer.getInstance().login("13900000002", "abc12345", login);
        assertTrue(login.await().message, login.success);
        DoctorCollectionActivity favourites = Flow.open(DoctorCollectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DoctorCollectionActivity.class));
        ListView list = (ListView) favourites.findViewById(R.id.all_collection_list);
        Flow.idle(1000);
        assertEquals(0, DoctorTabTest.rows(list).getCount());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.collection_image).getVisibility());

        // Eleven doctors collected (from their details), then the list is pulled down.
        for (int id = 20001; id <= 20011; id++) {
            ServerLayerTest.Outcome saved = new ServerLayerTest.Outcome();
            NetAccess.postForJSONResult("saveUserFavoritesDoctor.action",
                    Collections.singletonMap("doctorId", String.valueOf(id)), saved, true);
            assertTrue(saved.await().message, saved.success);
        }
        list.setSelection(0);
        ((zrc.widget.ZrcListView) list).refresh();
        Flow.until(() -> DoctorTabTest.rows(list).getCount() == 10);
        list.smoothScrollToPosition(list.getCount() - 1);
        Flow.until(() -> DoctorTabTest.rows(list).getCount() == 11);
        assertEquals(View.GONE, favourites.findViewById(R.id.collection_image).getVisibility());
    }

    @Test
    public void aFailedOrOddPageEndsItsLoadAndTheFailedPageIsAskedAgain() throws Exception {
        Flow.signIn();
        Backend.Action[] real = new Backend.Action[1];
        int[] failures = {0};
        JSONObject[] odd = {null};
        real[0] = Backend.action("queryDoctorList.action", r -> {
            JSONObject once = odd[0];
            odd[0] = null;
            if (once == null && r.params.optInt("pageNo") == 2 && failures[0]-- > 0) {
                throw new Backend.Failure("9999", "服务器忙");
            }
            // Every doctor counts as collected: ten on page 1, two on page 2.
            r.params.remove("flag");
            return once != null ? once : real[0].run(r);
        });
        try {
            // The favourites as a fragment (nothing shows it yet).
            Activity favourites = Robolectric.buildActivity(Activity.class).setup().get();
            favourites.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DoctorCollectionFragment()).commitNow();
            zrc.widget.ZrcListView list = (zrc.widget.ZrcListView) favourites.findViewById(R.id.all_collection_list);
            Flow.until(() -> DoctorTabTest.rows(list).getCount() == 10);

            // Page 2 comes with a doctors value that is no list: the load ends.
            odd[0] = new JSONObject().put("doctors", JSONObject.NULL);
            list.smoothScrollToPosition(list.getCount() - 1);
            Flow.until(() -> odd[0] == null && !DoctorTabTest.loading(list));

            // Page 2 fails once: the next load asks for page 2 again.
            failures[0] = 1;
            list.setSelection(0);
            list.refresh();
            Flow.until(() -> DoctorTabTest.rows(list).getCount() == 10);
            list.smoothScrollToPosition(list.getCount() - 1);
            Flow.until(() -> failures[0] == 0 && !DoctorTabTest.loading(list));
            DoctorTabTest.scrollToEndAgain(list);
            Flow.until(() -> DoctorTabTest.rows(list).getCount() == 12);

            // A refresh whose doctors value is no list ends with the empty image.
            odd[0] = new JSONObject().put("doctors", JSONObject.NULL);
            list.setSelection(0);
            list.refresh();
            Flow.until(() -> favourites.findViewById(R.id.collection_image).getVisibility() == View.VISIBLE);
        } finally {
            Backend.action("queryDoctorList.action", real[0]);
        }
    }

    @Test
    public void aFailedPageIsAskedForAgainAndRepliesWithoutDoctorsEndTheList() throws Exception {
        Flow.signIn();
        boolean[] none = {false};
        List<Integer> pages = new CopyOnWriteArrayList<Integer>();
        // Every doctor counts as collected; page 3, and then all, come without a doctors array.
        Backend.Action real = failingPage2Once("queryDoctorList.action", pages, (doctors, r) -> {
            if (none[0] || r.params.optInt("pageNo") >= 3) {
                return new JSONObject().put("doctors", JSONObject.NULL);
            }
            r.params.remove("flag");
            return doctors.run(r);
        });
        try {
            DoctorCollectionActivity favourites = Flow.open(DoctorCollectionActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), DoctorCollectionActivity.class));
            zrc.widget.ZrcListView list = (zrc.widget.ZrcListView) favourites.findViewById(R.id.all_collection_list);
            Flow.until(() -> DoctorTabTest.rows(list).getCount() == 10);
            list.smoothScrollToPosition(list.getCount() - 1);
            Flow.until(() -> pages.size() == 2 && !DoctorTabTest.loading(list));
            DoctorTabTest.scrollToEndAgain(list);
            Flow.until(() -> DoctorTabTest.rows(list).getCount() == 12);
            assertEquals(Arrays.asList(1, 2, 2), pages.subList(0, 3));
            list.smoothScrollToPosition(list.getCount() - 1);
            Flow.until(() -> pages.contains(3));
            Flow.idle(500);
            assertFalse(DoctorTabTest.loading(list));

            none[0] = true;
            list.setSelection(0);
            list.refresh();
            Flow.until(() -> favourites.findViewById(R.id.collection_image).getVisibility() == View.VISIBLE);
        } finally {
            Backend.action("queryDoctorList.action", real);
        }
    }
}
