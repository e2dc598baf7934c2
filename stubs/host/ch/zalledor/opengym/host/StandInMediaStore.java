/*
 * Stand-in for the system's media store, which Robolectric lacks: a content provider for the
 * "media" authority that keeps each inserted row's values and writes its bytes to a file.
 * A run registers it with Robolectric.setupContentProvider(StandInMediaStore.class, "media").
 */
package ch.zalledor.opengym.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class StandInMediaStore extends ContentProvider {
    /** The rows inserted and updated, by id (the row's index). */
    public static final List<ContentValues> ROWS = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ROWS.add(new ContentValues(values));
        return uri.buildUpon().appendPath(String.valueOf(ROWS.size() - 1)).build();
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        ROWS.get(Integer.parseInt(uri.getLastPathSegment())).putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        ROWS.set(Integer.parseInt(uri.getLastPathSegment()), new ContentValues());
        return 1;
    }

    /** The bytes written for a row. */
    public File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
}
