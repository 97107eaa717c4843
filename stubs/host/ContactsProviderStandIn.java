package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Host stand-in, not part of the app: the contacts provider of Android, which Robolectric lacks.
 * It keeps the rows of ContactsContract.Contacts (content://com.android.contacts/contacts and
 * …/contacts/7) in an in-memory SQLite table with the columns _id, display_name and
 * custom_ringtone: query with a projection, selection and args, insert (how a host's contacts
 * come to be), and update, e.g. of CUSTOM_RINGTONE. Registered for the authority
 * "com.android.contacts" by the start example and the tests.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final String TABLE = "contacts";
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + ContactsContract.Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ContactsContract.Contacts.DISPLAY_NAME + " TEXT, " + ContactsContract.Contacts.CUSTOM_RINGTONE + " TEXT)");
        return true;
    }

    /** The selection narrowed to the contact a …/contacts/7 uri names. */
    private String where(Uri uri, String selection) {
        switch (matcher.match(uri)) {
            case CONTACTS:
                return selection;
            case CONTACT:
                String byId = ContactsContract.Contacts._ID + " = " + ContentUris.parseId(uri);
                return selection == null ? byId : "(" + selection + ") AND " + byId;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        long id = db.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == CONTACT ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : ContactsContract.Contacts.CONTENT_TYPE;
    }
}
