/*
 * A library screen with four swipeable tabs (all songs, artists, albums, folders), each backed by
 * a fragment in a ViewPager that is linked to a TabLayout. onCreate sets up the toolbar, calls
 * MediaUtils.refresh, then setupTabs, then addTabIcons. That order matters because the tabs only
 * exist after setupWithViewPager, and addTabIcons fetches them by position. The screen registers
 * itself with MediaUtils as a DataChangeListener in onResume and unregisters in onPause. The menu
 * opens song search, triggers another refresh, or returns to StartActivity.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.AlbumsFragment;
import com.ArtistsFragment;
import com.AllSongsFragment;
import com.BaseActivity;
import com.DataChangeListener;
import com.FoldersFragment;
import com.MediaUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayer extends BaseActivity implements DataChangeListener {

     public Toolbar toolbar;
     public TabLayout tabLayout;
     public ViewPager viewPager;
    /**
     * Replaces each tab's view with an inflated custom_tab TextView that shows its icon above the
     * label. Positions 0 to 3 must match the order of addFragment calls in setupTabs. If this ran
     * before setupTabs, getTabAt would have no tab to return.
     */
    public final void addTabIcons() {
        TextView allTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        allTab.setText("All");
        allTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.all, 0, 0);
        this.tabLayout.getTabAt(0).setCustomView(allTab);
        TextView artistsTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        artistsTab.setText("Artists");
        artistsTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.artist, 0, 0);
        this.tabLayout.getTabAt(1).setCustomView(artistsTab);
        TextView albumTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        albumTab.setText("Album");
        albumTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.songalbum, 0, 0);
        this.tabLayout.getTabAt(2).setCustomView(albumTab);
        TextView folderTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        folderTab.setText("Folder");
        folderTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.musicfolder, 0, 0);
        this.tabLayout.getTabAt(3).setCustomView(folderTab);
    }

    /**
     * The order of the addFragment calls fixes each page's tab position and title.
     */
    public final void setupTabs() {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new AllSongsFragment(), "All");
        pagerAdapter.addFragment(new ArtistsFragment(), "Artists");
        pagerAdapter.addFragment(new AlbumsFragment(), "Album");
        pagerAdapter.addFragment(new FoldersFragment(), "Folder");
        viewPager.setAdapter(pagerAdapter);
        // Creates one tab per pager page, titled from getPageTitle, and moves the tab indicator as
        // the user swipes.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // This covers the tab-to-page direction: tapping a tab switches the pager to that
                // page.
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager  = (ViewPager)findViewById(R.id.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Music Player");
            setSupportActionBar(toolbar);
            // The back arrow drawable is tinted opaque black with SRC_ATOP before it becomes the
            // up indicator.
            final Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
            upArrow.setColorFilter(Color.parseColor("#ff000000"), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);

            }
        }

        // Runs before the fragments are created, so the media data refresh starts first.
        MediaUtils.refresh(this);
        setupTabs();
        addTabIcons();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_musicplayer, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.search:
                startActivity(new Intent(MusicPlayer.this, SongSearchActivity.class));
                return true;
            case R.id.Refresh:
                MediaUtils.refresh(this);
                return true;
            case android.R.id.home:
                final Intent intent = new Intent(MusicPlayer.this, StartActivity.class);
                // With CLEAR_TOP, if StartActivity is already in the task, the screens above it
                // are closed instead of a new copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume, so callbacks arrive only while this screen is
        // resumed.
        MediaUtils.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is balanced by the unregister in onPause.
        MediaUtils.register(this);
        onDataChanged();
    }


    /**
     * Holds the pages as two parallel lists, where index i of fragments goes with index i of
     * titles. addFragment keeps the two lists the same length. The lists must be filled before
     * setAdapter, because getCount reads their size.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {



        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Equals the number of addFragment calls, which is four as setupTabs builds it.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {


            fragments.add(fragment);
            titles.add(title);

        }
    }

}
