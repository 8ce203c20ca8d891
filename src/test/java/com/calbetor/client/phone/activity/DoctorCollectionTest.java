package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest;
import com.calbetor.client.phone.fragment.DoctorTabTest;
import com.zenmebex.common.net.NetAccess;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** D6 my favourite doctors. */
@RunWith(RobolectricTestRunner.class)
public class DoctorCollectionTest {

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
}
