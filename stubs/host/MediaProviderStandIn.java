package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Host stand-in, not part of the app: the media provider that Android had before scoped storage,
 * for runs under Robolectric, whose own provider refuses the _data column. It keeps the audio rows
 * of content://media/external/audio/media in an in-memory SQLite table: insert with _data, query
 * with a selection and its args, update, and delete by id or by selection. Columns come into being
 * as they are first written or asked for. Registered for the authority "media" by the start
 * example and the tests.
 */
public class MediaProviderStandIn extends ContentProvider {
    private static final String TABLE = "audio";
    private SQLiteDatabase db;
    private final Set<String> columns = new HashSet<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        columns.add("_id");
        return true;
    }

    private void ensureColumns(Iterable<String> names) {
        if (names == null) {
            return;
        }
        for (String name : names) {
            if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && columns.add(name)) {
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + name);
            }
        }
    }

    /** The row id a uri names (…/media/7), or -1 for the whole table. */
    private static long rowId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String where(Uri uri, String selection) {
        long id = rowId(uri);
        if (id < 0) {
            return selection;
        }
        return selection == null ? "_id = " + id : "(" + selection + ") AND _id = " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection != null) {
            ensureColumns(java.util.Arrays.asList(projection));
        }
        return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureColumns(values.keySet());
        long id = db.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureColumns(values.keySet());
        return db.update(TABLE, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/audio";
    }
}
