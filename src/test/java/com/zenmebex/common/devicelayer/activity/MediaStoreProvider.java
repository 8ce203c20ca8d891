/*
 * Keeps image paths in the order it was told of them, and an image's id is its position plus one.
 * That keeps insert, query and openFile in step: the first path inserted gets the uri ending in 1,
 * and openFile on that uri opens paths.get(0). query lists the images from the highest id down,
 * and call inserts its arg as one more path.
 */
package com.zenmebex.common.devicelayer.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's media store (the provider "media") in tests: the images it was told
 * of (by insert, or by scanning a file, as Android does with a camera's output file), listed
 * newest first with their folder as bucket, and their files to write to.
 */
public class MediaStoreProvider extends ContentProvider {

    private final List<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only DATA is kept; other values are ignored.
        paths.add(values.getAsString(Media.DATA));
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, paths.size());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        ContentValues values = new ContentValues();
        values.put(Media.DATA, arg);
        Bundle out = new Bundle();
        // method is ignored. Any call inserts arg as an image path and returns its new uri under
        // EXTRA_STREAM.
        out.putParcelable(Intent.EXTRA_STREAM, insert(Media.EXTERNAL_CONTENT_URI, values));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any uri other than the external images uri gets null.
        if (!Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME});
        for (int i = paths.size(); i > 0; i--) {
            File file = new File(paths.get(i - 1));
            // The bucket id is the hash of the parent folder's path, so images in one folder share
            // a bucket; the bucket's name is the folder's name.
            cursor.addRow(new Object[]{i, file.getPath(), file.getParent().hashCode(), file.getParentFile().getName()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id past the end of the list throws IndexOutOfBoundsException, not
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
