/*
 * In-memory ContentProvider that the gallery test registers under the MediaStore authority. Each
 * inserted row's values are kept in the static ITEMS map, keyed by the item Uri. Its bytes go in a
 * file named after the item id, inside a cache folder. update merges values into a known row,
 * delete removes both the file and the row, and query and getType return null.
 */
package com.jaldemex.rscom.chat.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the host's media provider: keeps each inserted item's values in memory and
 * its bytes in a file of its own folder in the app's cache.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Static so a test can read rows inserted through the app's resolver. It is cleared each time
     * a provider is created.
     */
    static final Map<Uri, ContentValues> ITEMS = new ConcurrentHashMap<>();
    private static File directory;
    /**
     * Ids count from 1 for each provider instance and are appended to the collection Uri passed to
     * insert.
     */
    private long nextId = 1;

    /**
     * The last path segment is the appended id, so each item gets its own file.
     */
    static File fileOf(Uri item) {
        return new File(directory, item.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        ITEMS.clear();
        directory = new File(getContext().getCacheDir(), "media-store");
        return directory.mkdirs();
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        Uri item = ContentUris.withAppendedId(collection, nextId++);
        // Stores a copy, so later changes to the caller's ContentValues do not alter the row.
        ITEMS.put(item, new ContentValues(values));
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri item, String mode) throws FileNotFoundException {
        // Only inserted items can be opened. The mode string is parsed, so a write mode such as
        // "w" creates the file.
        if (!ITEMS.containsKey(item)) throw new FileNotFoundException(item.toString());
        return ParcelFileDescriptor.open(fileOf(item), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri item, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues current = ITEMS.get(item);
        if (current == null) return 0;
        // Merges into the stored row; for example, IS_PENDING set to 0 after writing replaces the
        // earlier value.
        current.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri item, String selection, String[] selectionArgs) {
        fileOf(item).delete();
        // The file is deleted even for an unknown item. The return value counts the rows removed,
        // 0 or 1.
        return ITEMS.remove(item) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
