/*
 * Reads every image row of external MediaStore, newest modification first, and groups the rows
 * into ImageBucket objects keyed by bucket id. Each bucket lists its ImageItem entries with their
 * paths and, where one is found, a thumbnail path. The grouping is cached in the single shared
 * instance until a refresh is asked for, and init must supply a ContentResolver before the first
 * query.
 */
package com.zenmebex.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册帮助类: groups the images of MediaStore into buckets (one per folder), newest first, with
 * each image's thumbnail path where the system has one.
 */
public class AlbumHelper {

    private static AlbumHelper instance;

    private ContentResolver contentResolver;

    /**
     * A LinkedHashMap keeps buckets in the order first met; since rows arrive newest first,
     * buckets are ordered by their newest image.
     */
    private final Map<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();

    /**
     * Set after a build even when the query returned no cursor, so an empty result is reused until
     * a refresh.
     */
    private boolean hasBuildImagesBucketList = false;

    private AlbumHelper() {
    }

    public static synchronized AlbumHelper getInstance() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * @param refresh true reads MediaStore again; false reuses the last result if there is one
     */
    public List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || !hasBuildImagesBucketList) {
            buildImagesBucketList();
        }
        // Returns a new list on each call, but its buckets are the cached objects themselves until
        // the next rebuild replaces them.
        return new ArrayList<ImageBucket>(bucketList.values());
    }

    private void buildImagesBucketList() {
        // Cleared so that a refresh builds fresh buckets rather than adding the rows twice.
        bucketList.clear();
        Map<String, String> thumbnails = getThumbnails();
        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cur = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cur != null) {
            try {
                int idColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int dataColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int bucketIdColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                while (cur.moveToNext()) {
                    String path = cur.getString(dataColumn);
                    // Rows without a file path are dropped and counted in no bucket.
                    if (path == null) {
                        continue;
                    }
                    String bucketId = cur.getString(bucketIdColumn);
                    // Rows with the same bucket id share one bucket, whose name comes from the
                    // first such row.
                    ImageBucket bucket = bucketList.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        // An ArrayList, because the list is passed on as a Serializable extra.
                        bucket.imageList = new ArrayList<ImageItem>();
                        bucket.bucketName = cur.getString(bucketNameColumn);
                        bucketList.put(bucketId, bucket);
                    }
                    ImageItem item = new ImageItem();
                    item.imageId = cur.getString(idColumn);
                    item.imagePath = path;
                    item.thumbnailPath = thumbnails.get(item.imageId);
                    bucket.imageList.add(item);
                    // Rises with each item added here, so it tracks how many entries this build
                    // put into imageList.
                    bucket.count++;
                }
            } finally {
                cur.close();
            }
        }
        hasBuildImagesBucketList = true;
    }

    /**
     * 缩略图: image id to thumbnail file path.
     */
    private Map<String, String> getThumbnails() {
        Map<String, String> thumbnails = new HashMap<String, String>();
        String[] columns = new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor cur = null;
        try {
            cur = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    // If several thumbnail rows name the same image, the last one read is kept.
                    thumbnails.put(cur.getString(0), cur.getString(1));
                }
            }
        } catch (RuntimeException e) {
            // Newer systems may keep no thumbnail table; the images are then shown from their
            // own files.
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return thumbnails;
    }
}
