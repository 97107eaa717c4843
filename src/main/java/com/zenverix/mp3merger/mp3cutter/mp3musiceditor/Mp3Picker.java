/*
 * A folder browser screen for choosing one file, which hands back the chosen file's absolute path
 * as the activity result. onCreate reads the optional "file_path", "show_hidden_files" and
 * "accepted_file_extensions" extras, binds an adapter to fileList, and calls refreshList.
 * refreshList fills fileList from currentDir through ExtensionFileFilter and sorts it with
 * FileComparator. Tapping a folder moves currentDir into it and refreshes the list. Tapping a file
 * sets RESULT_OK and finishes. Back and the toolbar up arrow climb to the parent folder, and the
 * screen closes once it reaches the external storage root or the filesystem root.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.BaseActivity;
import com.FontHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Mp3Picker extends BaseActivity implements AdapterView.OnItemClickListener {
    public Toolbar toolbar;
    /**
     * The adapter holds this same list object, so refreshList changes it in place rather than
     * replacing it. A new list would no longer be shown.
     */
    public ArrayList<File> fileList;

    public File currentDir;
    public FileListAdapter adapter;

    /**
     * Set from the "show_hidden_files" extra. Hidden entries are dropped in refreshList unless
     * this is true.
     */
    public boolean showHiddenFiles = false;
    /**
     * Suffixes passed to ExtensionFileFilter. An empty array lets every file through.
     */
    public String[] acceptedExtensions;
    public ListView listView;
    public TextView emptyView;

    /**
     * Rebuilds fileList for currentDir. listFiles returns null when currentDir isn't a readable
     * directory, and that case shows the empty view. The empty check runs before hidden files are
     * dropped, so a folder holding only hidden files shows an empty list instead of the empty
     * view.
     */
    public void refreshList() {
        fileList.clear();

        File[] files = currentDir.listFiles(new ExtensionFileFilter(acceptedExtensions));
        if (files != null && files.length > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            for (File file : files) {
                if (!file.isHidden() || showHiddenFiles) {
                    fileList.add(file);
                }
            }

            // Folders come first, then names in case-insensitive order.
            Collections.sort(fileList, new FileComparator());
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Runs in both branches because the list was cleared at the start, even when nothing was
        // added.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Stops climbing at the external storage path or at a folder with no parent, and the
        // default back action then closes the screen. For example, "/" has no parent, so back
        // finishes at once.
        if (!currentDir.getPath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                && currentDir.getParentFile() != null) {
            currentDir = currentDir.getParentFile();
            refreshList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3_picker);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = ((ListView)findViewById(R.id.FileListView));

        if (toolbar != null) {
            toolbar.setTitle("Pick Mp3");
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);

            }
        }

        // The default start folder when the caller passes no "file_path" extra.
        currentDir = new File("/");

        acceptedExtensions = new String[]{};

        emptyView = (TextView)findViewById(R.id.NoDataTextView);
        FontHelper.applyFont(emptyView, "Raleway-Regular.ttf");
        Intent intent = getIntent();
        if (intent.hasExtra("file_path")) {
            currentDir = new File(intent.getStringExtra("file_path"));
        }
        if (intent.hasExtra("show_hidden_files")) {
            showHiddenFiles = intent.getBooleanExtra("show_hidden_files", false);
        }
        if (intent.hasExtra("accepted_file_extensions")) {
            ArrayList<String> collection = intent.getStringArrayListExtra("accepted_file_extensions");
            // The filter takes an array, so the caller's list is copied into one.
            acceptedExtensions = collection.toArray(new String[collection.size()]);
        }

        // This must exist before refreshList runs, because refreshList clears it.
        fileList = new ArrayList<>();
        adapter = new FileListAdapter(this, fileList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is backed by fileList, so this is the File shown at that row.
        final File file = (File) parent.getItemAtPosition(position);

        if (file.isFile()) {
            Intent intent = new Intent();
            // The caller reads the chosen file back under the same "file_path" key that this
            // screen accepts as its start folder.
            intent.putExtra("file_path", file.getAbsolutePath());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            currentDir = file;
            refreshList();
        }
    }

    /**
     * An ArrayAdapter over the shared fileList that draws each row as an icon and a one-line name.
     * items is the same list handed to super, so the row count and the rows it draws stay in step.
     */
    public class FileListAdapter extends ArrayAdapter<File> {
        public List<File> items;

        public FileListAdapter(Context context, List<File> files) {
            super(context, R.layout.file_picker_list_item, android.R.id.text1, files);

            items = files;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused, and a new one is inflated only when none is offered.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.file_picker_list_item, parent, false);
            }

            File file = items.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.file_picker_image);
            TextView text = (TextView) view.findViewById(R.id.file_picker_text);
            text.setSingleLine(true);
            text.setText(file.getName());
            // Files get the tune icon and everything else gets the folder icon.
            icon.setImageResource(file.isFile() ? R.drawable.ic_tune : R.drawable.ic_folder_icon);

            return view;
        }
    }

    /**
     * Sorts folders before files, then by name ignoring case. For example, folder "b" against file
     * "A.mp3" returns -1, so the folder comes first. Two files "song.mp3" and "Alpha.mp3" compare
     * by name, which gives a positive result, so "Alpha.mp3" comes first.
     */
    public class FileComparator implements Comparator<File> {

        public FileComparator() {
        }

        @Override
        public int compare(final File f1, final File f2) {
            if (f1 == f2) {
                return 0;
            }
            if (f1.isDirectory() && f2.isFile()) {
                return -1;
            }
            if (f1.isFile() && f2.isDirectory()) {
                return 1;
            }
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    /**
     * Folders always pass so the user can still move through them. Files pass when their name ends
     * with any listed suffix, or when the list is null or empty. The match is case-sensitive, so
     * ".mp3" rejects "TRACK.MP3".
     */
    public class ExtensionFileFilter implements FilenameFilter {

        public String[] extensions;

        public ExtensionFileFilter(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File dir, String filename) {
            File pickedFile = new File(dir, filename);
            if (pickedFile.isDirectory()) {
                return true;
            }
            if (extensions != null && extensions.length > 0) {
                for (String extension : extensions) {
                    if (filename.endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves the same as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
