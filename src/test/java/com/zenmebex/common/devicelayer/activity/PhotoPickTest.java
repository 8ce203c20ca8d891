/*
 * Exercises the photo tile of AddMedicalRecordsActivity, with MediaStoreProvider registered for
 * the media authority. A photo passes through a chain of screens. The record form starts
 * DeviceLayerActivity, which either asks a camera for a picture or starts the bucket list, and the
 * bucket list starts the image grid. Results are handed back by hand with back, innermost screen
 * first. Pick holds that chain open so a test can tap images and confirm or cancel. image puts a
 * picture file in the camera folder and tells the media store of it, which is what the gallery
 * lists.
 */
package com.zenmebex.common.devicelayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.AddMedicalRecordsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** R9: a photo from the camera app, photos picked from the media store. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

    @Before
    public void setUp() throws Exception {
        Flow.signIn();
        // Registers the provider under MediaStore.AUTHORITY, so the app's queries and inserts
        // through the content resolver reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** A small picture, as a camera leaves it in the camera folder, known to the media store. */
    public static String image(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Creates the folder on the first call; later calls find it already there.
        dir.mkdirs();
        File file = new File(dir, name);
        write(new FileOutputStream(file), name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The insert makes this file the newest entry, so the gallery lists it first.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    private static void write(OutputStream out, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The red channel follows the name's length: "x.png" has 5 characters and gives 100.
        // Pictures whose names differ in length therefore differ in colour.
        bitmap.eraseColor(Color.rgb(name.length() * 20, 120, 200));
        // Only a .png name gets PNG data. Any other name, .gif included, gets JPEG data at quality
        // 90.
        bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Taps the add tile of the record form and chooses the camera (0) or the gallery (1). */
    static DeviceLayerActivity addPhoto(AddMedicalRecordsActivity add, int source) throws Exception {
        GridView grid = (GridView) add.findViewById(R.id.gridView1);
        // Lets the grid lay out its children before the last one, the add tile, is clicked.
        Flow.idle(200);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.imageView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return Flow.open(DeviceLayerActivity.class, Flow.next(add));
    }

    /** Hands what a finished screen set as its result to the screen that started it. */
    static void back(Activity finished, Activity caller, Intent started) {
        assertTrue(finished.isFinishing());
        // receiveResult takes the intent the caller started, so the result is matched to that
        // request. The assertion before it checks that the screen did finish.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The gallery opened from the record form, on its first bucket. */
    static final class Pick {
        final DeviceLayerActivity layer;
        final Intent listIntent;
        final DeviceLayerGalleryListActivity buckets;
        final Intent gridIntent;
        final DeviceLayerGalleryActivity images;

        Pick(AddMedicalRecordsActivity add) throws Exception {
            // Chooses the gallery, and the layer then starts the bucket list.
            layer = addPhoto(add, 1);
            listIntent = Flow.next(layer);
            buckets = Flow.open(DeviceLayerGalleryListActivity.class, listIntent);
            GridView bucketGrid = (GridView) buckets.findViewById(R.id.gridview);
            // Opens the first bucket; pictures made by image all sit in one camera folder and so
            // share that bucket.
            bucketGrid.performItemClick(bucketGrid.getChildAt(0), 0, 0);
            gridIntent = Flow.next(buckets);
            images = Flow.open(DeviceLayerGalleryActivity.class, gridIntent);
        }

        /**
         * Clicks the i-th laid-out cell, so i counts from the newest picture.
         */
        void tap(int i) {
            ((GridView) images.findViewById(R.id.gridview)).getChildAt(i).performClick();
        }

        void ok() throws InterruptedException {
            images.findViewById(R.id.activity_image_grid_ok).performClick();
            // Results go back in reverse start order: the grid answers the bucket list, then the
            // bucket list answers the layer.
            back(images, buckets, gridIntent);
            back(buckets, layer, listIntent);
            // Lets the form take in the picked paths.
            Flow.idle(200);
        }
    }

    /** Picks the newest pictures of the camera folder from the gallery for the record form. */
    public static void pickFromGallery(AddMedicalRecordsActivity add, int count) throws Exception {
        Pick pick = new Pick(add);
        // The provider lists newest first, so taps 0 to count-1 pick the count newest pictures.
        for (int i = 0; i < count; i++) {
            pick.tap(i);
        }
        pick.ok();
    }

    @Test
    public void cameraPictureComesBackToTheRecordForm() throws Exception {
        AddMedicalRecordsActivity add = Flow.open(AddMedicalRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddMedicalRecordsActivity.class));
        DeviceLayerActivity layer = addPhoto(add, 0);
        Intent camera = Flow.next(layer);
        // The layer asks a camera app with ACTION_IMAGE_CAPTURE and names the output file in
        // EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the picture where it was asked to and answers OK without data.
        write(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), "shot.jpg");
        // The reply carries only RESULT_OK and no data, so the picture is found at the output uri.
        shadowOf(layer).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(layer.isFinishing());
        Flow.idle(200);
        GridView grid = (GridView) add.findViewById(R.id.gridView1);
        // One picture plus the add tile makes 2.
        assertEquals(2, grid.getAdapter().getCount());
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        // Tapping the picture starts an intent whose "photos" list holds the saved path.
        String shot = Flow.next(add).getStringArrayListExtra("photos").get(0);
        assertTrue(shot, shot.endsWith(".jpg") && new File(shot).length() > 0);

        // The camera app answers OK but leaves the file empty: the picture comes back as it is.
        DeviceLayerActivity again = addPhoto(add, 0);
        Intent empty = Flow.next(again);
        // Opening and closing the stream leaves an empty file at the output uri.
        RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(
                (Uri) empty.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
        shadowOf(again).receiveResult(empty, Activity.RESULT_OK, null);
        // The layer still finishes when the file is empty.
        assertTrue(again.isFinishing());
    }

    @Test
    public void pickedPngAndGifComeBackAsJpgBesideThem() throws Exception {
        AddMedicalRecordsActivity add = Flow.open(AddMedicalRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddMedicalRecordsActivity.class));
        // y.gif is made after x.png, so it is the newest.
        String png = image("x.png");
        String gif = image("y.gif");
        pickFromGallery(add, 2);
        GridView grid = (GridView) add.findViewById(R.id.gridView1);
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        List<String> photos = Flow.next(add).getStringArrayListExtra("photos");
        // Each picture comes back under its own name with .jpg, in the same folder.
        assertTrue(photos.toString(), photos.contains(png.replace(".png", ".jpg")) && photos.contains(gif.replace(".gif", ".jpg")));
        // The .jpg written beside the gif has data, and the picked file itself is left in place.
        assertTrue(new File(gif.replace(".gif", ".jpg")).length() > 0 && new File(gif).length() > 0);
    }

    @Test
    public void cancelledPickReturnsNothingAndBucketListStaysAfterBack() throws Exception {
        AddMedicalRecordsActivity add = Flow.open(AddMedicalRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddMedicalRecordsActivity.class));
        image("x.jpg");
        Pick pick = new Pick(add);
        // Going back from the image grid returns to the bucket list without closing it.
        pick.images.findViewById(R.id.activity_image_grid_back).performClick();
        back(pick.images, pick.buckets, pick.gridIntent);
        assertFalse(pick.buckets.isFinishing());

        // Cancel on the bucket list then ends the layer as well.
        pick.buckets.findViewById(R.id.activity_image_bucket_cancel).performClick();
        back(pick.buckets, pick.layer, pick.listIntent);
        assertTrue(pick.layer.isFinishing());
        Flow.idle(200);
        // Only the add tile remains, so nothing was added.
        assertEquals(1, ((GridView) add.findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void pickIsLimitedToNinePhotos() throws Exception {
        AddMedicalRecordsActivity add = Flow.open(AddMedicalRecordsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddMedicalRecordsActivity.class));
        for (int i = 0; i < 10; i++) {
            // Ten pictures, more than the form can take.
            image("p" + i + ".jpg");
        }
        // The first pick takes 8, leaving room for 9 - 8 = 1.
        pickFromGallery(add, 8);
        Pick pick = new Pick(add);
        pick.tap(0);
        // The second tap goes past that one free place and is refused with a toast naming the 1.
        pick.tap(1);
        Flow.idle(100);
        assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
        pick.ok();
        GridView grid = (GridView) add.findViewById(R.id.gridView1);
        // 9 pictures plus the add tile make 10; the refused tap added nothing.
        assertEquals(10, grid.getAdapter().getCount());
        Flow.idle(200);
        // On a full form the add tile toasts the nine-picture limit.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.imageView).performClick();
        assertEquals("图片已满9张,如需再次添加,长按删除。", ShadowToast.getTextOfLatestToast());
    }
}
