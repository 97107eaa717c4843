/*
 * Builds a saved-files screen with a toolbar, whose black-tinted back arrow finishes the activity,
 * and a ViewPager of three fragment pages tied to a TabLayout. onCreate calls MediaUtils.refresh
 * before setupTabs fills the adapter. onResume and onPause register and unregister this activity
 * with MediaUtils as its DataChangeListener.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.BaseActivity;
import com.DataChangeListener;
import com.MediaUtils;
import com.TrimmedSongFragment;
import com.TrimmedSongsFragment;
import com.TrimmedSongsFragment2;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows saved output files in three tabs. It receives song-library reloads only while resumed.
 */
public class SavedFile extends BaseActivity implements DataChangeListener {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public Toolbar toolbar;

    /**
     * Static accessor the tab listener uses to reach this activity's pager.
     */
    public static ViewPager getViewPager(SavedFile savedFile) {
        return savedFile.viewPager;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_saved_file);
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.pager);

        toolbar = findViewById(R.id.toolbar);
        // Action bar setup runs only when the layout has a toolbar view; the tabs are built either
        // way.
        if (toolbar != null) {
            toolbar.setTitle("Saved Files");
            setSupportActionBar(toolbar);

            Drawable backArrow = getResources().getDrawable(R.drawable.ic_back);
            // SRC_ATOP keeps the arrow's shape from its alpha and paints it opaque black.
            backArrow.setColorFilter(Color.parseColor("#ff000000"), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
        }

        MediaUtils.refresh(this);
        setupTabs();

    }

    public final void setupTabs() {
        // Pages follow addFragment order: indexes 0, 1 and 2 get the titles in the same order.
        // setupWithViewPager reads those titles through getPageTitle to label the tabs.
        FilePagerAdapter adapter = new FilePagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TrimmedSongsFragment2(), "Trimmed Song");
        adapter.addFragment(new TrimmedSongFragment(), "Merged Song");
        adapter.addFragment(new TrimmedSongsFragment(), "Mixed Song");
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Selecting a tab moves the pager to the same index; unselect and reselect do nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                SavedFile.getViewPager(SavedFile.this).setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onDataChanged() {

    }

    /**
     * fragments and titles are parallel lists. addFragment appends to both, so one index names
     * both a page and its title. getCount is their size, and a position outside 0 to size minus
     * one throws from the list get.
     */
    public class FilePagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public FilePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance added in setupTabs rather than creating a new one.
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar's up button arrives as android.R.id.home and closes the screen; other
            // items go to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so callbacks stop while the screen is not in front.
        MediaUtils.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaUtils.register(this);
        // Called once right after registering, so any handler work happens on resume without
        // waiting for a MediaUtils callback.
        onDataChanged();
    }

}
