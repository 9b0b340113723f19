/*
 * Hosts the main screen: a one-page pager holding the map fragment, a navigation drawer with four
 * sections of photo entries, and a top bar caption. Drawer callbacks set a global filter on
 * PhotoFetcher, store the filter's label in topBarCaption and ask the map fragment to refresh and
 * refocus. The map fragment then reports photo counts back through visibleImagesCountUpdate, which
 * rebuilds the bar text from that stored caption. onResume and onPause switch the app's
 * interaction state, and for developers onResume starts a one-second timer that onPause cancels.
 */
package com.veldevel.UI.Main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Cloud.PersistedConfig;
import com.veldevel.Common.App;
import com.veldevel.Common.BaseActivityUtils;
import com.veldevel.Common.EngagementScore;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.PhotoUtils.PhotosFilter;
import com.veldevel.Common.Utils;
import com.veldevel.Location.CachedFusedLocationProvider;
import com.veldevel.R;
import com.veldevel.UI.Overview.MapOverviewFragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements DrawerCallbacks so the items built by DrawerContent can call the switchTo methods and
 * createNewAlbum below.
 */
public class MainActivity extends FragmentActivity implements DrawerContent.DrawerCallbacks {
    public static final String TAG = MainActivity.class.getName();

    // used in order to show an engagement score
    private TextView engagementScoreDbgView = null;

    /**
     * Created in each onResume and cancelled and cleared in onPause, so at most one refresh timer
     * runs while the screen is in front.
     */
    private Timer timer = null;

    private TextView topBarTv;
    private ImageView createOrShareAlbumIv;
    /**
     * The current filter's label without any count prefix; visibleImagesCountUpdate rebuilds the
     * bar text from it, so each switch method sets both this and topBarTv.
     */
    private String topBarCaption;
    private BaseActivityUtils bau;

    public BaseActivityUtils getBau(){
        return bau;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because updateDrawerItems hands getBau() to DrawerContent.
        bau = new BaseActivityUtils(this);

        setContentView(R.layout.activity_main_no_tabs);
        topBarTv = (TextView)findViewById(R.id.topBarTv);
        createOrShareAlbumIv = (ImageView)findViewById(R.id.topBarCreateOrShareAlbumIv);
        topBarCaption = getString(R.string.All_Photos);

        // Only developers get the view looked up; for everyone else it stays null, which
        // showEngagementScore checks before writing.
        if (Utils.isDeveloper()){
            engagementScoreDbgView = (TextView)findViewById(R.id.engagementScore);
            engagementScoreDbgView.setVisibility(View.VISIBLE);
        }

        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        // The adapter reports one page, so the pager shows a single MapOverviewFragment.
        MainPagerAdapter adapter = new MainPagerAdapter(this);
        pager.setAdapter(adapter);

        Utils.hideActionAndStatusBars(this);

        // connect to the location provider
        CachedFusedLocationProvider.getInstance().connect();
        
        AppEventsLogger.activateApp(this);

        // Counted every time onCreate runs.
        EngagementScore.incNumLaunches();

        // Must follow setContentView, since configureDrawer looks up the drawer views in this
        // layout.
        configureDrawer();
    }

    // returns the first added map fragment, or null if there is none
    private MapOverviewFragment getMapFragment(){
        MapOverviewFragment mapFragment=null;
        // Skips null entries and fragments not currently added, so only a live map fragment is
        // returned.
        for (Fragment mapFragAttempt : getSupportFragmentManager().getFragments()){
            if (mapFragAttempt==null) continue;
            if (mapFragAttempt.isAdded()==false) continue;
            if (mapFragAttempt instanceof MapOverviewFragment){
                mapFragment = (MapOverviewFragment)mapFragAttempt;
                break;
            }
        }
        return mapFragment;
    }

    private DrawerLayout drawerLayout;
    private View drawerFrame;


    private LinearLayout allPhotosDrawerContainer;
    private LinearLayout placesDrawerContainer;
    private LinearLayout chronicleDrawerContainer;
    private LinearLayout albumsDrawerContainer;


    private void configureDrawer(){
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });



        drawerFrame = findViewById(R.id.drawerFrame);

        allPhotosDrawerContainer=(LinearLayout)findViewById(R.id.allPhotosDrawerContainer);
        placesDrawerContainer=(LinearLayout)findViewById(R.id.placesDrawerContainer);
        chronicleDrawerContainer=(LinearLayout)findViewById(R.id.chronicleDrawerContainer);
        albumsDrawerContainer=(LinearLayout)findViewById(R.id.albumsDrawerContainer);

        // Fills the four sections once at startup; openDrawer refills them on every open.
        updateDrawerItems();
        drawerLayout.closeDrawers();
    }

    private void updateDrawerItems(){
        // A fresh DrawerContent is built from the photo list on every call, so the sections match
        // the photos at the time the drawer opens.
        DrawerContent drawerContent = new DrawerContent(PhotoFetcher.getAllPhotos(false), this, drawerLayout, getBau());

        setDrawerItems(allPhotosDrawerContainer, drawerContent.getAllPhotoItems());

        setDrawerItems(placesDrawerContainer, drawerContent.getPlaceItems());

        setDrawerItems(chronicleDrawerContainer , drawerContent.getChronicleItems());

        setDrawerItems(albumsDrawerContainer , drawerContent.getAlbumItems());
    }

    private void setDrawerItems (LinearLayout drawerContainer ,List<DrawerItem> drawerItems ){
        // Old rows are removed first so repeated refreshes replace the section instead of
        // appending; an empty list leaves the section empty.
        drawerContainer.removeAllViews();
        for (DrawerItem di : drawerItems) {
            // One inflated row per item, filled by the item itself, then added in list order.
            View view = getLayoutInflater().inflate(R.layout.drawer_list_item, null);
            di.populate(view);
            drawerContainer.addView(view);
        }
    }

    /**
     * Click handler taking the tapped View; the items are rebuilt right after opening so the
     * drawer shows current photos.
     */
    public void openDrawer(View view) {
        drawerLayout.openDrawer(drawerFrame);
        updateDrawerItems();
    }


    @Override
    protected void onDestroy() {
        // Balances the activateApp call made in onCreate.
        AppEventsLogger.deactivateApp(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to every added fragment, so a fragment receives results whichever
        // component started the request and has to ignore request codes that are not its own.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment!=null && fragment.isAdded()) fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The map fragment gets the back press first; only when it returns false does the default
        // behaviour run.
        if (!getMapFragment().onBackPressed()) super.onBackPressed();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // update interaction state
        App.setCurrentInteractionState(App.InteractionState.FOREGROUND);    
        
        // logging
        CloudLogger.logInfo(MainActivity.this, "MainOnResume:" + Utils.getVersionStr(MainActivity.this));
        
        if (Utils.isDeveloper()) {
            // update UI every second
            timer = new Timer();
            // Timer tasks run on the timer's own thread, so the view update is posted to the UI
            // thread.
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showEngagementScore();
                        }
                    });
                }
            };
        
            // First run after 1000 ms, then every 1000 ms until cancelled.
            timer.schedule(tt, 1000, 1000);
        }
    }
    
    @Override
    public void onPause() {
        // update interaction state
        App.setCurrentInteractionState(App.InteractionState.BACKGROUND);
        
        CloudLogger.logInfo(MainActivity.this, "MainOnPause");
        // cancel the timer if it's running
        if (timer != null) {
            // A cancelled Timer cannot take new tasks, so the field is cleared and the next
            // onResume builds a new one.
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    public void showTopBar(boolean val){
        // GONE also frees the bar's layout space, unlike INVISIBLE.
        findViewById(R.id.topBarLayout).setVisibility(val ? View.VISIBLE : View.GONE);
    }

    public void showEngagementScore() {
        if (engagementScoreDbgView != null) {
            if (Utils.isDeveloper()) engagementScoreDbgView.setText(EngagementScore.summarize());
        }
    }




    // called from the drawer
    @Override
    public void switchToAlbum(String albumName) {
        // The album name becomes both the filter and the caption; the map fragment then reloads
        // under the new filter.
        PhotosFilter photosFilter = PhotosFilter.ofCollection(albumName);
        PhotoFetcher.setFilter(photosFilter);

        topBarTv.setText(albumName);
        topBarCaption = albumName;
        getMapFragment().forceUpdateAndFocus();

        // Album view shows the share icon, picked from the persisted UI config for the user's mod
        // value; the other views restore the plus icon.
        createOrShareAlbumIv.setImageResource(PersistedConfig.getOrCreateDefault().getUi().getShareIconRid(UserData.getInstance().getMod(),true));

    }

    @Override
    public void createNewAlbum(){
        getMapFragment().createCollection();
    }

    // called from the drawer
    @Override
    public void switchToAllPhotos() {

        // Removes any filter, resets the caption to the All Photos string and closes the drawer.
        PhotoFetcher.setFilter(PhotosFilter.ofEverything());

        topBarTv.setText(getString(R.string.All_Photos));
        topBarCaption = getString(R.string.All_Photos);
        getMapFragment().forceUpdateAndFocus();

        drawerLayout.closeDrawers();

        createOrShareAlbumIv.setImageResource(R.drawable.ic_plus);
    }

    @Override
    public void switchToPlace(String placeGeo) {

        // The place string drives a coarse-location filter and is also shown as the caption.
        PhotosFilter photosFilter = PhotosFilter.ofCoarseLocation(placeGeo);
        PhotoFetcher.setFilter(photosFilter);

        topBarTv.setText(placeGeo);
        topBarCaption = placeGeo;
        getMapFragment().forceUpdateAndFocus();

        createOrShareAlbumIv.setImageResource(R.drawable.ic_plus);


    }

    @Override
    public void switchToChronicle(String timeCaption) {

        // The time caption is used both as the filter key and as the shown caption.
        PhotosFilter photosFilter = PhotosFilter.ofTimeCaption(timeCaption);
        PhotoFetcher.setFilter(photosFilter);

        topBarTv.setText(timeCaption);
        topBarCaption = timeCaption;
        getMapFragment().forceUpdateAndFocus();

        createOrShareAlbumIv.setImageResource(R.drawable.ic_plus);


    }





    public void createOrShareAlbum(View view) {
        // The map fragment decides whether this creates an album or shares the current one.
        getMapFragment().createOrShareAlbum();
    }

    public void sendFeedback(View view){
        // this is quite the feedback action
        EngagementScore.incEngagementScore(EngagementScore.SEND_FEEDBACK);
        String emailSubject= "Feedback on Polo Photomaps";
        String emailMessage = "Please write your comments/questions below. Thanks!\n\n";
        Utils.sendEmailToPoloTeam(emailSubject, emailMessage);
    }

    /**
     * Called after MainPagerAdapter.setTabLabel. This screen's layout (activity_main_no_tabs) has
     * no tab strip for the one page, so no title is on show to refresh.
     */
    public void updateTabTitles() {
    }

    public void visibleImagesCountUpdate(int numPhotosDisplayed, int numTotalPhotos) {
        if (topBarTv != null) {
            // Example: 12 of 40 shown with caption "Paris" gives "12 / Paris"; 0 of 40 or 40 of 40
            // shows just "Paris".
            if (numPhotosDisplayed > 0 && numPhotosDisplayed < numTotalPhotos) {
                topBarTv.setText(numPhotosDisplayed + " / " + topBarCaption);
            } else {
                topBarTv.setText(topBarCaption);
            }
        }
    }

}
