/*
 * Queries each contact's id and display name, sorted by name regardless of case, and shows the
 * names through a cursor adapter. A tap writes the "songuri" extra into the tapped contact's
 * custom ringtone, shows a toast saying whether any row was updated, and closes the screen. The
 * adapter's cursor is let go when the screen is destroyed.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.BaseActivity;

/**
 * Lists the contacts by name. Picking one sets that contact's ringtone to the song given as the
 * "songuri" extra, says so, and closes the screen.
 */
public class ChooseContactActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public ListView contactListView;
    public SimpleCursorAdapter contactAdapter;
    public String songUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        songUri = getIntent().getStringExtra("songuri");
        contactListView = findViewById(R.id.contactListView);
        // The projection must include _ID, because the cursor adapter requires that column and
        // passes its value to onItemClick as id.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
        contactAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Column 1 is DISPLAY_NAME, following the projection's order in onCreate.
        String name = ((Cursor) parent.getItemAtPosition(position)).getString(1);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, songUri);
        // The update targets the single contact URI built from id and returns the number of rows
        // changed, so 0 means no ringtone was set.
        int updated = getContentResolver().update(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), values, null, null);
        Toast.makeText(this, updated > 0 ? "Ringtone assigned to " + name : "Could not assign the ringtone to " + name,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the contacts cursor.
        contactAdapter.changeCursor(null);
    }
}
