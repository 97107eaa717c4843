/*
 * Acts as the home screen. It wires tap handlers on a set of menu layouts and asks for storage
 * read and write permissions before opening most tool screens. It may also show a full-screen ad
 * between the tap and the screen it opens. The tap handler records the chosen screen in
 * pendingTarget, and the interstitial's dismiss callback reads that value to start the matching
 * screen, so both sides must agree on its codes. A native ad is rendered into a container once
 * loaded, and a list of other apps is fetched as JSON through Volley into a shared static list
 * that backs a horizontal RecyclerView. Back must be pressed twice within two seconds to leave.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.AppItem;
import com.MediaUtils;
import com.BaseActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.PermissionListener;
import com.AppListAdapter;
import com.PermissionHelper;
import com.FontHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Static, so the fetched list outlives this activity. onCreate fetches only when it is empty
     * and otherwise reuses what an earlier instance loaded; fetchApps clears it before refilling.
     */
    public static ArrayList<AppItem> apps=new ArrayList<>();
    public Toolbar toolbar;
    public RecyclerView rv;
    /**
     * No line in this class assigns it, so fetchApps queues its request with whatever it holds,
     * null by default.
     */
    public String REQ_TAG;
    public AppListAdapter adap;
    /**
     * Both storage permissions are requested together by PermissionHelper.check before a tool
     * screen opens.
     */
    public String perms[]={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public LinearLayout mergeSongLayout;
    public Button cutterButton, playerButton, mergeSongButton, aboutButton, savedFilesButton,tagEditorButton,mp3MixButton;
    public LinearLayout aboutLayout, songCutterLayout, songPlayerLayout, savedFilesLayout, tagEditorLayout,songMixerLayout;
    public InterstitialAd interstitialAd;
    public NativeAd nativeAd;
    /**
     * Code of the screen to open after the interstitial closes: 0 cutter, 1 merger, 2 tag editor,
     * 3 saved files. It is set in onClick just before show() and read in onInterstitialDismissed.
     */
    public int pendingTarget;
    /**
     * True for two seconds after a first back press; a second press inside that window exits.
     */
    public boolean exitPending = false;

    /**
     * Must run after setContentView and before applyFont and setClickListeners, which use these
     * fields. An id absent from the layout would leave its field null and make those later calls
     * throw.
     */
    public final void bindViews() {
        cutterButton = findViewById(R.id.cutterButton);
        playerButton = findViewById(R.id.playerButton);
        mergeSongButton = findViewById(R.id.mergeSongbutton);
        aboutButton = findViewById(R.id.aboutButton);
        savedFilesButton = findViewById(R.id.SavedFilesButton);
        tagEditorButton = findViewById(R.id.TagEditorbutton);
        mp3MixButton = findViewById(R.id.Mp3MixButton);
        songMixerLayout=findViewById(R.id.songMixerLayout);
        rv=findViewById(R.id.recyclerView1);
        //======Layouts=======
        mergeSongLayout = findViewById(R.id.MergeSongLayout);
        aboutLayout = findViewById(R.id.aboutLayout);
        songCutterLayout = findViewById(R.id.songcutterLayout);
        songPlayerLayout = findViewById(R.id.songPlayerLayout);
        savedFilesLayout = findViewById(R.id.SavedFilesLayout);
        tagEditorLayout = findViewById(R.id.TagEditorLayout);
    }

    /**
     * Creates a native ad with the placement id from string resources and loads it asynchronously;
     * the listener renders it only once it has loaded.
     */
    public final void loadNativeAd() {
        nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a callback for an ad that is not the current one, for example if
                // nativeAd was replaced by a later call to this method.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                renderNativeAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Inflates the ad layout into the container, fills its text from the ad metadata and registers
     * the title and call-to-action button as the views that react to taps.
     */
    public final void renderNativeAd(NativeAd ad) {
        // Clears any earlier view registration so the ad can be bound to the freshly inflated
        // layout.
        ad.unregisterView();
        NativeAdLayout adView = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(StartActivity.this);
        // attachToRoot is false, so inflate returns the inner LinearLayout itself, which is then
        // added to the container by hand.
        LinearLayout adLay = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, adView, false);
        adView.addView(adLay);
        LinearLayout adChoicesContainer = adLay.findViewById(R.id.ad_choices_container);
        // The options view is built against the outer container and placed first in its own slot,
        // after that slot is emptied.
        AdOptionsView adOptionsView = new AdOptionsView(StartActivity.this, ad, adView);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adLay.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adLay.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adLay.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adLay.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adLay.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adLay.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adLay.findViewById(R.id.native_ad_call_to_action);
        // Set the Text.
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdBodyText());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        sponsoredLabel.setText(ad.getSponsoredTranslation());
        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Register the Title and CTA button to listen for clicks.
        ad.registerViewForInteraction(
                adLay,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    /**
     * Creates the interstitial with the application context and starts loading it. When the user
     * closes the ad, the listener reloads it for the next tap and opens the screen chosen by
     * pendingTarget.
     */
    public void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getApplicationContext(), getString(R.string.fb_Interstitial));
// Load an ad
        interstitialAd.loadAd();
        interstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Starts loading the next ad. Until it has loaded, onClick's isAdLoaded check
                // sends the user straight to the screen without an ad.
                interstitialAd.loadAd();
                // Only codes 0 to 3 start a screen here. The player and mixer paths never show the
                // ad, so they have no code in this chain.
                if (pendingTarget == 0) {
                    startActivity(new Intent(StartActivity.this, Mp3Cutter.class));
                } else if (pendingTarget == 1) {
                    startActivity(new Intent(StartActivity.this, MergeMp3.class));
                } else if (pendingTarget == 2) {
                    startActivity(new Intent(StartActivity.this, TagEditorScreen.class));
                } else if (pendingTarget == 3) {
                    startActivity(new Intent(StartActivity.this, SavedFile.class));
                }

                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {

                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
    }

    /**
     * Applies one font asset to all seven buttons; it runs after bindViews, which fills the button
     * fields.
     */
    public final void applyFont() {
        FontHelper.applyFont(playerButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontHelper.applyFont(cutterButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontHelper.applyFont(mergeSongButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontHelper.applyFont(aboutButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontHelper.applyFont(savedFilesButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontHelper.applyFont(tagEditorButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontHelper.applyFont(mp3MixButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

    }

    /**
     * The activity itself is the listener for all seven layouts, and onClick tells them apart by
     * view id.
     */
    public final void setClickListeners() {
        mergeSongLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        songCutterLayout.setOnClickListener(this);
        songPlayerLayout.setOnClickListener(this);
        savedFilesLayout.setOnClickListener(this);
        tagEditorLayout.setOnClickListener(this);
        songMixerLayout.setOnClickListener(this);
    }

    /**
     * Order matters: content view first, then view binding, font, listeners and ads, then the
     * adapter. The adapter must exist before fetchApps, because the fetch response calls
     * adap.refresh().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_selection);
        // The ad SDK is initialised before either ad is created below.
        AudienceNetworkAds.initialize(this);
        toolbar=findViewById(R.id.toolbar);
        if(toolbar!=null){
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
        bindViews();
        applyFont();
        setClickListeners();
        loadNativeAd();
        // interstitialAd starts null in a new instance, so the ad is loaded here; the check keeps
        // an existing ad from being replaced.
        if (interstitialAd == null) {
            loadInterstitialAd();
        }
         adap=new AppListAdapter(this,apps);
         LinearLayoutManager llm=new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false);
         rv.setLayoutManager(llm);
         rv.setAdapter(adap);

        // Only an instance that finds the shared list empty goes to the network; later instances
        // reuse the static list and just redraw. If a fetch returned no usable entries, the list
        // stays empty and the next onCreate fetches again.
        if(apps.size()==0){
            fetchApps();
        }else {
            adap.refresh();
        }
        // On API 28 and above the player entry is hidden, so its tap path is reachable only on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            songPlayerLayout.setVisibility(View.GONE);
        } else {
            songPlayerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.selection_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings opens its own screen and Refresh calls MediaUtils.refresh with this activity;
        // any other item goes to the default handling.
        if (id == R.id.Setting) {
            startActivity(new Intent(this, Setting.class));
            return true;
        }
        else if (id == R.id.Refresh) {
            MediaUtils.refresh(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each ad is destroyed only if it was created, which releases the resources it holds.
        if (interstitialAd != null)
            interstitialAd.destroy();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch except About asks for both storage permissions first and shows a toast if
        // they are denied.
        switch (v.getId()) {

            case R.id.songcutterLayout:
                PermissionHelper.check(this,this.perms,null,null,new PermissionListener() {
                    @Override
                    public void onGranted() {
                        // pendingTarget must be set before show(), since the dismiss callback
                        // reads it to pick the screen. If no ad is loaded, the cutter opens at
                        // once.
                        pendingTarget = 0;
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        } else {
                            startActivity(new Intent(StartActivity.this, Mp3Cutter.class));
                        }
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> permArr) {
                        Toast.makeText(StartActivity.this, "Allow Permission First !", Toast.LENGTH_SHORT).show();
                    }

                });

                break;
            case R.id.MergeSongLayout:

                PermissionHelper.check(StartActivity.this,this.perms,null,null,new PermissionListener() {
                    @Override
                    public void onGranted() {
                        pendingTarget = 1;
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        } else {
                            startActivity(new Intent(StartActivity.this, MergeMp3.class));
                        }
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> permArr) {
                        Toast.makeText(StartActivity.this, "Allow Permission First !", Toast.LENGTH_SHORT).show();
                    }

                });

                break;
            // The player skips the interstitial and opens directly once permission is granted.
            case R.id.songPlayerLayout:
               PermissionHelper.check(StartActivity.this,this.perms,null,null,new PermissionListener() {
                   @Override
                   public void onGranted() {
                       startActivity(new Intent(StartActivity.this, MusicPlayer.class));
                   }

                   @Override
                   public void onDenied(Context context, ArrayList<String> permArr) {
                       Toast.makeText(StartActivity.this, "Allow Permission First !", Toast.LENGTH_SHORT).show();
                   }

               });

                break;

            // Opens this app's store page through the market scheme. If no installed app handles
            // that scheme, ActivityNotFoundException is caught and the store's web page opens
            // instead.
            case R.id.aboutLayout:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.SavedFilesLayout:
                PermissionHelper.check(StartActivity.this,this.perms,null,null,new PermissionListener() {
                    @Override
                    public void onGranted() {
                        // Saved files use code 3 and the tag editor uses 2, matching the codes
                        // checked in onInterstitialDismissed.
                        pendingTarget = 3;
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        } else {
                            startActivity(new Intent(StartActivity.this, SavedFile.class));
                        }
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> permArr) {
                        Toast.makeText(StartActivity.this, "Allow Permission First !", Toast.LENGTH_SHORT).show();
                    }

                });
                break;
            case R.id.TagEditorLayout:
                PermissionHelper.check(StartActivity.this,this.perms,null,null,new PermissionListener() {
                    @Override
                    public void onGranted() {
                        pendingTarget = 2;
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        } else {
                            startActivity(new Intent(StartActivity.this, TagEditorScreen.class));
                        }
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> permArr) {
                        Toast.makeText(StartActivity.this, "Allow Permission First !", Toast.LENGTH_SHORT).show();
                    }

                });

                break;
            // Like the player, the mixer opens without an interstitial.
            case R.id.songMixerLayout:
                PermissionHelper.check(StartActivity.this,this.perms,null,null,new PermissionListener() {
                    @Override
                    public void onGranted() {

                        startActivity(new Intent(StartActivity.this, AudioMixer.class));
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> permArr) {
                        Toast.makeText(StartActivity.this, "Allow Permission First !", Toast.LENGTH_SHORT).show();
                    }

                });

                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Requests a JSON array of app entries through the application's shared Volley queue. On
     * success it clears the static list and builds an AppItem from each object's name, icon and
     * link. It skips any entry whose link contains this package name, so the app does not list
     * itself. The adapter is refreshed only after the whole array parses, so a JSONException
     * partway leaves the list partly filled and not redrawn; network errors are only logged.
     */
    public final void fetchApps(){
        JsonArrayRequest req=new JsonArrayRequest("http://apps.example/api/applist.php", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                apps.clear();
                Log.d("DD",response.toString());
                System.out.println("DDDD-"+response);
                try {
                    for(int i=0;i<response.length();i++){
                        AppItem it=new AppItem();
                        JSONObject ob=response.getJSONObject(i);
                        String name=ob.getString("apps_name");
                        String icon=ob.getString("app_icon");
                        String links=ob.getString("app_links");
                        it.setIcon(icon);
                        it.setName(name);
                        it.setLink(links);
                        // Example: an entry whose link carries this app's package id is dropped,
                        // while every other entry is added.
                        if(!links.contains(getPackageName())){
                            apps.add(it);
                        }
                    }
                    adap.refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DD","Error: " + error.getMessage());
                VolleyLog.d("DD","Error: " + error.getMessage());
            }
        });

        MyApplication.getInstance().addToRequestQueue(req, REQ_TAG);
    }

    /**
     * The first press sets exitPending and shows a hint, and a Handler clears the flag after 2000
     * ms. A second press inside that window falls through to the default back handling, which
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {

        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(StartActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
