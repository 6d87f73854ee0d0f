package com.peltetro.kidssecure;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's device for tests and the start command (robolectric.properties names it): the app's own
 * Application, on a device whose media store gives this targetSdk-28 app legacy storage, as devices do.
 * Robolectric's media provider follows scoped storage and refuses the file path that legacy apps register.
 */
public class TestRurKidsSecure extends RurKidsSecure {
    /** Rows the app registered with the media store. */
    public static final List<ContentValues> media = new ArrayList<>();

    @Override
    public void onCreate() {
        media.clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Uri insert(Uri uri, ContentValues values) {
                media.add(values);
                return ContentUris.withAppendedId(uri, media.size());
            }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return null; }
            public int delete(Uri uri, String s, String[] a) {
                int before = media.size();
                media.removeIf(v -> a[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
                return before - media.size();
            }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        super.onCreate();
    }
}
