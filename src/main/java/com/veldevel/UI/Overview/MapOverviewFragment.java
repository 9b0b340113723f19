/*
 * Shows the user's geotagged photos on a map held in a child CustomMapFragment, with floating
 * action buttons around it for camera, home, my location, playback, presentation and rating. While
 * the fragment is resumed, a 5-second timer posts to a handler that calls update. update pulls the
 * filtered photo list from PhotoFetcher and pushes it to the map, or in playback mode flies to a
 * random photo instead. The map reports camera moves and preview mode back through MapCallbacks.
 * Sharing and album creation collect the photos in the current view and pass them to
 * PhotoGalleryOverlayActivity through its static items field before starting it.
 */
package com.veldevel.UI.Overview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.UserData;
import com.veldevel.Cloud.PersistedConfig;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.BaseActivityUtils;
import com.veldevel.Common.DialogCallback;
import com.veldevel.Common.EngagementScore;
import com.veldevel.Common.FbApiWrapper;
import com.veldevel.Common.PhotoUtils.CameraIntentHandlers;
import com.veldevel.Common.PhotoUtils.PhotoFetcher;
import com.veldevel.Common.PhotoUtils.PhotosFilter;
import com.veldevel.Common.PhotoWithoutLocation;
import com.veldevel.Common.SystemChecks;
import com.veldevel.Common.Utils;
import com.veldevel.Location.CachedFusedLocationProvider;
import com.veldevel.R;
import com.veldevel.UI.Actions.Call.Dialer;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Dialogs.Item;
import com.veldevel.UI.Dialogs.ItemPicker;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Maps.CustomClusterItem;
import com.veldevel.UI.Maps.CustomMapFragment;
import com.veldevel.UI.Photos.PhotoGalleryOverlayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements MapCallbacks so the map fragment set up in onCreateView can call cameraUpdated,
 * startPreviewMode and finishPreviewMode on this fragment.
 */
public class MapOverviewFragment extends Fragment implements CustomMapFragment.MapCallbacks {

    static final String TAG = MapOverviewFragment.class.getName();

    /**
     * Request code sent with the camera intent. onActivityResult handles only this code itself and
     * passes every other code on to the Facebook callback manager.
     */
    protected static final int TAKE_PHOTO_FROM_MAP_INTENT = 3;

    /**
     * STOP is normal browsing. PLAY flies to a random photo on timer ticks. PAUSE keeps the
     * playback layout but skips the flights. Any state other than STOP makes update skip fetching
     * photos.
     */
    enum PlaybackState {PLAY, PAUSE, STOP};
    private PlaybackState playbackState = PlaybackState.STOP;

    protected CustomMapFragment mapFragment;
    /**
     * Latest list from PhotoFetcher, replaced on each update outside playback and indexed through
     * the shuffled order in animateToRandomPhoto. It stays null until update has run past its
     * early returns.
     */
    List<ClickablePhotoWithCaption> photosToShow;

    private BaseActivityUtils bau;

    protected FrameLayout cameraActionButton;
    protected ImageView cameraActionButtonIcon;
    protected FrameLayout playActionButton;
    protected ImageView playActionButtonIcon;
    protected FrameLayout presentActionButton;
    protected ImageView presentActionButtonIcon;
    protected FrameLayout homeActionBtn;
    protected ImageView homeActionBtnIcon;
    protected FrameLayout myLocationActionButton;
    protected ImageView myLocationActionButtonIcon;
    protected FrameLayout rateActionButton;
    protected ImageView rateActionButtonIcon;
    /**
     * True when the full set of buttons is shown. When false, the play button acts as an overflow
     * button that expands the others, which playActionButtonClicked checks first.
     */
    private boolean actionButtonsExpanded;

    private LinearLayout rateAppPanel;
    private Button typeMapBtn;
    private Button typeEarthBtn;

    /**
     * Time of the last timer-driven flight during playback. update waits at least 7 seconds from
     * it before the next flight.
     */
    private long lastAnimationTimeStamp;

    /**
     * Created in onResume and cancelled in onPause, so the periodic refresh runs only while the
     * fragment is resumed.
     */
    private Timer timer;
    private FbApiWrapper fbApi;

    /**
     * Created at most once per fragment, and only on the first app launch. Later updates refresh
     * its message while it is showing and dismiss it when fetching ends.
     */
    ProgressDialog fetchingPhotosDialog;
    /**
     * Limits the no-geotags alert to one showing per fragment instance.
     */
    boolean noGeotagsMsgSeen;

    public BaseActivityUtils getBau() {
        return bau;
    }

    @Override
    public void onResume() {
        super.onResume();

        // trigger data update:
        timer = new Timer();
        // Fires immediately and then every 5000 ms on the timer's own thread. It only posts a
        // message, so update runs through updateHandler rather than on that thread. The
        // update(true) call below also runs right away with a forced refresh, while the ticks use
        // update(false).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 5000);

        update(true);
    }

    @Override
    public void onPause() {
        // A cancelled Timer cannot be rescheduled, so it is dropped here and onResume always
        // builds a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_overview, container, false);

        bau = new BaseActivityUtils(getActivity());

        this.homeActionBtn = (FrameLayout)view.findViewById(R.id.moHomeActionButton);
        homeActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActionButtonClicked();
            }
        });
        this.homeActionBtnIcon = (ImageView) homeActionBtn.findViewById(R.id.labIcon);


        this.cameraActionButton = (FrameLayout)view.findViewById(R.id.moCameraActionButton);
        cameraActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult needs a live location to place the new photo, so with location
                // off the user gets the enable-location dialog instead of the camera. The camera
                // result comes back to onActivityResult tagged with TAKE_PHOTO_FROM_MAP_INTENT.
                if (!SystemChecks.isLocationEnabled()) {
                    CloudLogger.logImportantActivity("Camera clicked", "LocationDisabled");
                    SystemChecks.showEnableLocationDialog(getActivity());
                }
                else {
                    CloudLogger.logImportantActivity("Camera clicked", "LocationEnabled");
                    CameraIntentHandlers.dispatchTakeAndSavePictureIntent(getActivity(), TAKE_PHOTO_FROM_MAP_INTENT);
                }
                EngagementScore.incEngagementScore(EngagementScore.BUTTON_CLICK);
            }
        });
        this.cameraActionButtonIcon = (ImageView) cameraActionButton.findViewById(R.id.labIcon);


        this.presentActionButton = (FrameLayout)view.findViewById(R.id.moPresentActionButton);
        presentActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragment.startPresentMode();
                EngagementScore.incEngagementScore(EngagementScore.BUTTON_CLICK);
            }
        });

        this.presentActionButtonIcon = (ImageView) presentActionButton.findViewById(R.id.labIcon);


        myLocationActionButton = (FrameLayout)view.findViewById(R.id.moMyLocationActionButton);
        myLocationActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragment.animateToMyLocation();
            }
        });


        // A long press on the location button opens the share menu when sharing is available,
        // meaning the user has a token and the config allows it. Otherwise the call falls through
        // to the collection or album branches of shareActionButtonClicked.
        myLocationActionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareActionButtonClicked( !sharingDisabled() );
                return true;
            }
        });
        myLocationActionButtonIcon = (ImageView) myLocationActionButton.findViewById(R.id.labIcon);

        this.playActionButton = (FrameLayout)view.findViewById(R.id.moPlayActionButton);
        playActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playActionButtonClicked();
            }
        });
        this.playActionButtonIcon = (ImageView) playActionButton.findViewById(R.id.labIcon);


        rateActionButton = (FrameLayout)view.findViewById(R.id.moRateActionButton);
        rateActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateActionButtonClicked();
            }
        });
        rateActionButtonIcon = (ImageView) rateActionButton.findViewById(R.id.labIcon);


        // The initial layout depends on the photo count: more than one photo starts collapsed,
        // otherwise expanded. The rating panel stays hidden until askToRateApp shows it.
        configureButtonIconsAndVisibility();
        configureBottomPanel(view);
        rateAppPanel = (LinearLayout)view.findViewById(R.id.pfRateAppPanel);
        rateAppPanel.setVisibility(View.GONE);

        // Set up map fragment (after a rotation the child fragment manager has restored it):
        mapFragment = (CustomMapFragment) getChildFragmentManager().findFragmentById(R.id.moMapFragment);
        if (mapFragment == null) {
            mapFragment = new CustomMapFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.moMapFragment, mapFragment).commit();
        }
        // Callbacks are set before the transaction runs, and the map is a child fragment tied to
        // this fragment's lifecycle.
        mapFragment.mapCallbacks = this;

        Log.i(TAG, "Checking if location is on...");
        // Checked at view creation so a user who opens the map with location off is prompted at
        // once, before pressing any button.
        if (!SystemChecks.isLocationEnabled()) {
            Log.i(TAG, "Location is off");
            CloudLogger.logInfo(this, "LocationDisabled");
            SystemChecks.showEnableLocationDialog(getActivity());

        }
        else {
            Log.i(TAG, "Location is on");
            CloudLogger.logInfo(this, "LocationEnabled");
        }
        return view;
    }

    /**
     * Sharing counts as disabled when the current user has no token or the persisted config turns
     * sharing off.
     */
    private boolean sharingDisabled() {
        return !UserData.getInstance().getUser().hasToken() ||
                PersistedConfig.getOrCreateDefault().getParams().getShareDisabled();
    }

    /**
     * More than one photo starts collapsed. Zero or one photo starts expanded, and in that case
     * expandActionButtons still hides play and present.
     */
    protected void configureButtonIconsAndVisibility() {
        if (EngagementScore.getNumPhotos() > 1) {
            collapseActionButtons();
        }
        else {
            expandActionButtons();
        }
    }

    /**
     * Does nothing with one photo or fewer, so those users keep the expanded buttons. Otherwise
     * only the play button stays visible, restyled as a red overflow button, and its next click
     * expands the rest instead of starting playback.
     */
    protected void collapseActionButtons() {
        if (EngagementScore.getNumPhotos() > 1) {
            homeActionBtn.setVisibility(View.GONE);
            cameraActionButton.setVisibility(View.GONE);
            presentActionButton.setVisibility(View.GONE);
            myLocationActionButton.setVisibility(View.GONE);
            rateActionButton.setVisibility(View.GONE);

            playActionButton.setVisibility(View.VISIBLE);
            playActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_overflow));
            ImageView fab = (ImageView) playActionButton.findViewById(R.id.labBtn);
            fab.setImageDrawable(getResources().getDrawable(R.drawable.red_round_button));

            actionButtonsExpanded = false;
        }
    }

    /**
     * Resets every icon, because playback and collapsing swap the play and home icons. Play and
     * present appear only with more than one photo, and the rate button only for a good ranking
     * candidate.
     */
    protected void expandActionButtons() {
        cameraActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_photo));
        presentActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_present));
        playActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_schuffle));
        homeActionBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));
        rateActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_heart));

        myLocationActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location_2));

        if (EngagementScore.getNumPhotos() <= 1) {
            playActionButton.setVisibility(View.GONE);
            presentActionButton.setVisibility(View.GONE);
        } else {
            playActionButton.setVisibility(View.VISIBLE);
            presentActionButton.setVisibility(View.VISIBLE);
        }
        homeActionBtn.setVisibility(View.VISIBLE);
        myLocationActionButton.setVisibility(View.VISIBLE);
        cameraActionButton.setVisibility(View.VISIBLE);
        if (EngagementScore.isGoodRankingCandidate()) {
            rateActionButton.setVisibility(View.VISIBLE);
        }
        else {
            rateActionButton.setVisibility(View.GONE);
        }
        actionButtonsExpanded = true;
    }


    /**
     * Passes sharingDisabled() as showMenu, so the share menu opens only when sharing is disabled.
     * Otherwise the call goes to the collection-sharing or album-creation branch.
     */
    public void createCollection() {
        shareActionButtonClicked(sharingDisabled());
    }

    /**
     * During playback the home icon shows a stop symbol, so a click ends playback and forces a
     * refresh, because update skipped fetching while playing. Otherwise it fits the map to all
     * photos. Only if the view was already fitted (focusAll returns false) does it collapse the
     * buttons.
     */
    protected void homeActionButtonClicked() {
        // cancel playback mode or just show all results:
        if (playbackState != PlaybackState.STOP) {
            cancelPlaybackMode();
            update(true);
        }
        else {
            CloudLogger.logInfo(this, "FocusHome");
            boolean viewChanged = mapFragment.focusAll(true);
            if (!viewChanged) {
                // collapse action buttons only if nothing else has changed
                CloudLogger.logInfo(this, "CollapseActionButtons");
                collapseActionButtons();
            }
        }
    }

    /**
     * On a collapsed bar, the first click only expands it and hides the rating panel. When
     * expanded, clicks cycle from STOP to PLAY (entering playback and flying to a first photo),
     * from PLAY to PAUSE, and from PAUSE back to PLAY. The icon shows the action the next click
     * will take: pause while playing, shuffle while paused.
     */
    protected synchronized void playActionButtonClicked() {
        if (!actionButtonsExpanded) {
            // collapsed: expand action buttons first
            expandActionButtons();
            CloudLogger.logInfo(this, "ExpandActionButtons");
            if (rateAppPanel.getVisibility() == View.VISIBLE) {
                CloudLogger.logInfo(this, "AskRateApp:ExpandHide");
                rateAppPanel.setVisibility(View.GONE);
            }
        } else {
            if (playbackState == PlaybackState.PLAY) {
                playActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_schuffle));
                playbackState = PlaybackState.PAUSE;
            } else if (playbackState == PlaybackState.PAUSE) {
                playActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_pause));
                playbackState = PlaybackState.PLAY;
            } else {
                startPlaybackMode();
                animateToRandomPhoto();
            }
            CloudLogger.logImportantActivity("PlayPause", ""+playbackState);
        }
        EngagementScore.incEngagementScore(EngagementScore.BUTTON_CLICK);
    }


    /**
     * Rechecks the ranking state at click time. If it no longer holds, the click just hides the
     * button.
     */
    protected void rateActionButtonClicked() {
        if (EngagementScore.isGoodRankingCandidate()) {
            askToRateApp();
        }
        else {
            rateActionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes startPlaybackMode: restores the buttons, icons and top bar, leaves large-icons mode
     * and lets the screen sleep again. Does nothing when already stopped.
     */
    protected synchronized void cancelPlaybackMode() {
        if (playbackState != PlaybackState.STOP) {

            myLocationActionButton.setVisibility(View.VISIBLE);
            cameraActionButton.setVisibility(View.VISIBLE);
            presentActionButton.setVisibility(View.VISIBLE);
            homeActionBtn.setVisibility(View.VISIBLE);
            rateActionButton.setVisibility(EngagementScore.isGoodRankingCandidate() ? View.VISIBLE : View.GONE);

            playActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_schuffle));

            homeActionBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));

            ((MainActivity)getActivity()).showTopBar(true);

            mapFragment.setLargeIconsMode(false);

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            playbackState = PlaybackState.STOP;
        }
    }

    /**
     * Hides everything except play and home, turns home into a stop button and play into pause,
     * hides the top bar, enlarges the map icons and keeps the screen on for the slideshow. The !=
     * PLAY guard stops repeated calls from redoing the layout.
     */
    protected synchronized void startPlaybackMode() {
        if (playbackState != PlaybackState.PLAY) {
            myLocationActionButton.setVisibility(View.GONE);
            cameraActionButton.setVisibility(View.GONE);
            presentActionButton.setVisibility(View.GONE);
            rateActionButton.setVisibility(View.GONE);

            playActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_pause));

            homeActionBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playback_stop));
            ((MainActivity)getActivity()).showTopBar(false);
            mapFragment.setLargeIconsMode(true);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            playbackState = PlaybackState.PLAY;
        }
    }


    /**
     * Shuffled permutation of indexes into photosToShow, plus the position of the current photo
     * within it. The permutation is redrawn only when the photo count changes.
     */
    List<Integer> randomOrder = null;
    int nextRandIdx = 0;
    /**
     * Example with 3 photos and a drawn order of [2, 0, 1]: the first call shows photo 2 and the
     * next calls show photos 0 and 1. The index then wraps to 0 and the same order repeats. With
     * fewer than two photos it only shows a toast and leaves the playback state as it is.
     */
    private void animateToRandomPhoto() {
        int numPhotos = photosToShow.size();

        if (numPhotos < 2) {
            Toast.makeText(getActivity(), "Not enough geo-tagged photos to shuffle", Toast.LENGTH_LONG).show();
            return;
        }

        // A size mismatch means the list changed, so the old permutation could point past its end.
        // A fresh permutation starts at index 0.
        if (randomOrder == null || randomOrder.size() != numPhotos) {
            drawRandomOrder(numPhotos);
            nextRandIdx = 0;
        } else {
            nextRandIdx = (nextRandIdx + 1) % numPhotos;
        }

        ClickablePhotoWithCaption nextTarget = photosToShow.get(randomOrder.get(nextRandIdx));

        if (nextTarget != null) {
            nextTarget.getCaption();
            mapFragment.animateToSingleEvent(nextTarget);
            EngagementScore.incEngagementScore(EngagementScore.ANIMATE_TO_PHOTO);
        }
        else {
            Assertions.failed("Null photo event in container!");
        }
    }

    /**
     * Fills 0..length-1 and shuffles it with Collections.shuffle, so each photo gets exactly one
     * slot per round.
     */
    private void drawRandomOrder(int length) {
        randomOrder = new ArrayList<Integer>(length);
        for (int i = 0; i < length; ++i) {
            randomOrder.add(i);
        }

        Collections.shuffle(randomOrder);
    }

    /**
     * Four paths. Offline shows a toast and stops. showMenu opens the share picker. A collection
     * filter shares that collection's web link. Anything else starts album creation, optionally
     * after an explanation dialog.
     */
    protected void shareActionButtonClicked(final boolean showMenu) {
        if (!Utils.isOnline()) {
            getBau().toast("No internet connection");
            return;
        }
        if (showMenu) {
            // launching a sharing options menu:
            CloudLogger.logImportantActivity("Share", "initial button click (long)");
            // Any earlier picker registered under TAG is removed in the same transaction before
            // the new one is shown. The back-stack entry lets Back dismiss the dialog.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            List<Item> shareTargets = new ArrayList<>();
            shareTargets.add(new Item(getResources().getString(R.string.post_photos_via_fb), "", getResources().getDrawable(R.drawable.ic_action_facebook)));
            shareTargets.add(new Item(getResources().getString(R.string.post_link_via_fb), "", getResources().getDrawable(R.drawable.ic_action_facebook)));
            shareTargets.add(new Item(getResources().getString(R.string.invite_via_email), "", getResources().getDrawable(R.drawable.ic_action_gmail)));
            shareTargets.add(new Item(getResources().getString(R.string.invite_via_sms), "", getResources().getDrawable(R.drawable.ic_action_sms)));
            ItemPicker.ItemPickerCallback cb = new ItemPicker.ItemPickerCallback() {
                @Override
                public void positiveClick(Item item, String msg) {
                    Log.i(TAG, item.name + msg);
                    // The picked item is identified by comparing its name with the string
                    // resources used to build the list, so labels and branches must stay in sync.
                    // An unmatched name falls through to the failure toast.
                    if (item.name.equals(getResources().getString(R.string.post_photos_via_fb))) {
                        CloudLogger.logSharing("Share option picked: post photos on fb");
                        sharePhotosWithFb();
                    } else if (item.name.equals(getResources().getString(R.string.post_link_via_fb))) {
                        CloudLogger.logSharing("Share option picked: recommend to friends on fb");
                        Toast.makeText(getActivity(), "Launching Facebook...", Toast.LENGTH_LONG).show();
                        getFbApi().fbPostLink();
                    } else if (item.name.equals(getResources().getString(R.string.invite_via_email))) {
                        CloudLogger.logSharing("Share option picked: send invite email");
                        shareWithEmail();
                    } else if (item.name.equals(getResources().getString(R.string.invite_via_sms))) {
                        CloudLogger.logSharing("Share option picked: send invite sms");
                        shareWithSms();
                    } else {
                        Toast.makeText(getActivity(), "Share failed: " + item.detail + ", " + msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void cancelClick() {
                    CloudLogger.logSharing("Canceled share");
                    Toast.makeText(getActivity(), getResources().getString(R.string.share_cancelled), Toast.LENGTH_LONG).show();
                }
            };

            DialogFragment newFragment = ItemPicker.getInstance(
                    getResources().getString(R.string.app_name),
                    "Share", shareTargets, false,
                    "Ok", cb);

            newFragment.show(ft, TAG);
            EngagementScore.incEngagementScore(EngagementScore.BUTTON_CLICK);
        } else if (PhotoFetcher.getFilter() != null &&
                PhotoFetcher.getFilter().getType() == PhotosFilter.Type.COLLECTION) {
            Collection collection = UserData.getInstance().lookupCollectionByCaptionAndCreatedByUser(
                    PhotoFetcher.getFilter().getFilterCaption(), true);
            if (collection != null) {
                CloudLogger.logSharing("Share album: " + collection.getWebServingLink());
                Utils.fireShareCollectionIntent(collection.getCaption(), collection.getWebServingLink());
            }
            else {
                getBau().toast("This collection can't be shared again - please create a new one.");
                CloudLogger.logError(this, "Collection for sharing not found");
            }
        } else {
            CloudLogger.logImportantActivity("Create album", "initial button click");
            // quick share button click - trying to create a collection

            EngagementScore.incEngagementScore(EngagementScore.BUTTON_CLICK);
            // The explanation dialog appears only while EngagementScore allows it. Ok uploads.
            // Don't show again also turns the dialog off for the future before uploading. Cancel
            // does nothing.
            if (EngagementScore.canShowShareExplanation()) {
                getBau().alertDialogWithTwoOptions(
                        "Creating albums is easy!",
                        "1 Select photos\n" +
                        "2 Get your private website \n" +
                        "3 Share it anyway you like (sms, email or social)",
                        new DialogCallback() {
                            @Override
                            public void onPositiveButtonClick() {
                                uploadCollection();
                            }

                            @Override
                            public void onNegativeButtonClick() {

                            }

                            @Override
                            public void onNeutralButtonClick() {
                                EngagementScore.neverShowShareExplanation();
                                uploadCollection();
                            }

                            @Override
                            public String getPositiveButtonCaption() {
                                return "Ok";
                            }

                            @Override
                            public String getNegativeButtonCaption() {
                                return "Cancel";
                            }

                            @Override
                            public String getNeutralButtonCaption() {
                                return "Don't show again";
                            }
                        });
            }
            else {
                uploadCollection();
            }
        }
    }

    /**
     * Sends the invitation text through Dialer and counts it as a picked share option, as
     * shareWithEmail does for email.
     */
    private void shareWithSms() {
        Dialer.sendSms(
                getResources().getString(R.string.invitation_to_get_polo_photos_content),
                getActivity());
        CloudLogger.logInfo(this, "SmsShare");
        EngagementScore.incEngagementScore(EngagementScore.SHARE_OPTION_PICKED);
    }

    private void shareWithEmail() {
        Utils.sendEmailWithoutDestination(
                getResources().getString(R.string.invitation_to_get_polo_photos_title),
                getResources().getString(R.string.invitation_to_get_polo_photos_content));
        CloudLogger.logInfo(this, "EmailShare");
        EngagementScore.incEngagementScore(EngagementScore.SHARE_OPTION_PICKED);
    }

    /**
     * Only photos in the current map view are offered. The list is handed over through the static
     * PhotoGalleryOverlayActivity.items, so it must be set before startActivity. The
     * UPLOAD_COLLECTION extra selects the upload flow.
     */
    protected void uploadCollection() {
        List<CustomClusterItem> clusterItemsInView = mapFragment.getItemsInCurrentView();

        // Launch a photo gallery to select items for uploading:
        List<ClickablePhotoWithCaption> viewItems = new ArrayList<ClickablePhotoWithCaption>();
        for (CustomClusterItem ci : clusterItemsInView) {
            viewItems.add(ci.getItem());
        }
        PhotoGalleryOverlayActivity.items = viewItems;
        Intent intent = new Intent(getActivity(), PhotoGalleryOverlayActivity.class);
        intent.putExtra(PhotoGalleryOverlayActivity.UPLOAD_COLLECTION, true);
        startActivity(intent);
    }

    public void createOrShareAlbum() {
        shareActionButtonClicked(sharingDisabled());
    }

    /**
     * The snapshot arrives asynchronously, so the rest of the share flow continues in
     * saveScreenshotAndProceedToShare once the bitmap is ready. The engagement score is raised
     * right away.
     */
    protected void sharePhotosWithFb() {
        GoogleMap.SnapshotReadyCallback cb = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                saveScreenshotAndProceedToShare(bitmap);
            }
        };

        mapFragment.getMapSnapshot(cb);
        EngagementScore.incEngagementScore(EngagementScore.SHARE_OPTION_PICKED);
    }

    /**
     * Same hand-off as uploadCollection, but the saved map screenshot goes first in the list as a
     * photo without location. The FB_SELECTION_TASK extra selects the Facebook flow.
     */
    private void saveScreenshotAndProceedToShare(Bitmap screenshot) {
        Uri screenshotUri = saveScreenshotToFile(screenshot);

        List<CustomClusterItem> clusterItemsInView = mapFragment.getItemsInCurrentView();

        // Launch a photo gallery to select items for sharing (with a screenshot photo):
        List<ClickablePhotoWithCaption> viewItems = new ArrayList<ClickablePhotoWithCaption>();
        viewItems.add(new PhotoWithoutLocation(screenshotUri, "Map screenshot", Utils.currentTimestamp()));
        for (CustomClusterItem ci : clusterItemsInView) {
            viewItems.add(ci.getItem());
        }
        PhotoGalleryOverlayActivity.items = viewItems;
        Intent intent = new Intent(getActivity(), PhotoGalleryOverlayActivity.class);
        intent.putExtra(PhotoGalleryOverlayActivity.FB_SELECTION_TASK, true);
        startActivity(intent);

    }

    /**
     * Counts only the items inside the current camera view, not all fetched photos.
     */
    private String actionBarCaption() {
        return mapFragment.getItemsInCurrentView().size() + " photos";
    }

    /**
     * Height of the glyph bounds of the text, used to stack the two caption lines inside the
     * margin.
     */
    private int getTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    private Paint getTextPaint(int textSize) {
        Paint p = new Paint();
        p.setTextSize(textSize);
        p.setColor(getResources().getColor(R.color.transparentBlack));
        p.setStrokeWidth(26);
        return p;
    }

    private void addTextOnMargin(Canvas canvas, int marginWidth, int imageHeight) {
        Paint p1 = getTextPaint((int)getResources().getDimension(R.dimen.screenshotCaptionText));
        Paint p2 = getTextPaint((int)getResources().getDimension(R.dimen.screenshotCaptionText) / 2);
        String s1 = getResources().getString(R.string.app_name).toUpperCase();
        String s2 = getResources().getString(R.string.play_call_for_download).toUpperCase();
        final float fraction1 = 0.4f;
        final float fraction2 = 0.6f;

        final int h1 = getTextHeight(s1, p1);
        final int h2 = getTextHeight(s2, p2);
        final int h = h1 + h2;

        // Margin width left over after both text heights, split so the lines sit 40% and 60% of it
        // past their heights. Example: margin 100, h1 30 and h2 15 give marginH0 55, with
        // baselines at 30 + 22 = 52 and 45 + 33 = 78 pixels from the left edge.
        final int marginH0 = marginWidth - h;

        // save and restore keep the rotation to the two drawText calls, so the divider line drawn
        // afterwards uses normal coordinates.
        canvas.save();
        canvas.rotate(270);
        canvas.drawText(s1, -imageHeight * 0.8f, h1 + fraction1 * marginH0, p1);
        canvas.drawText(s2, -imageHeight * 0.8f, h1 + h2 + fraction2 * marginH0, p2);
        canvas.restore();
    }

    /**
     * Builds a copy that is marginWidth wider: white background, the screenshot shifted right by
     * the margin, captions in the white strip on the left and a 5-pixel black line at the seam.
     * The result is saved under .screenshots with a timestamped name, and its Uri becomes the
     * first gallery item.
     */
    private Uri saveScreenshotToFile(Bitmap screenshot) {
        int marginWidth = (int)getResources().getDimension(R.dimen.white_strip_width);
        Bitmap bitmapWithMargin = Bitmap.createBitmap(screenshot.getWidth() + marginWidth,
                screenshot.getHeight(),
                Bitmap.Config.ARGB_8888);

        bitmapWithMargin.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmapWithMargin);
        canvas.drawBitmap(screenshot, marginWidth, 0, null);

        addTextOnMargin(canvas, marginWidth, screenshot.getHeight());

        Paint p = new Paint();

        p.setColor(Color.BLACK);
        p.setStrokeWidth(5);

        int h = bitmapWithMargin.getHeight();

        canvas.drawLine(marginWidth, 0, marginWidth, h, p);

        return Utils.saveToFile(bitmapWithMargin, ".screenshots", "Screenshot_" + Utils.currentTimestamp());
    }

    /**
     * Created lazily on first use, including by onActivityResult for any request code other than
     * the camera one.
     */
    private FbApiWrapper getFbApi() {
        if (fbApi == null) {
            fbApi = new FbApiWrapper(getActivity());
        }

        return fbApi;
    }


    /**
     * Created with the fragment, so it runs update(false) on the looper of the thread that
     * constructed the fragment, not on the timer thread.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            update(false);
        }
    };


    /**
     * Forces a fresh fetch and then fits the camera to all photos.
     */
    public synchronized void forceUpdateAndFocus() {
        update(true);
        mapFragment.focusAll(true);
    }

    /**
     * Both the timer ticks and user actions come through here. It returns early when the fragment
     * is detached or the map cannot update yet. During playback it never refetches and only
     * advances the slideshow.
     */
    public synchronized void update(boolean forceRefresh) {
        if (!isAdded()) {
            // fragment not attached, yet update has been called - failure case
            Assertions.checkState(false, "MapOverviewFragment not attached, yet update has been called.");
            return;
        }

        if (!mapFragment.canUpdateMap()) {
            return;
        }

        if (playbackState != PlaybackState.STOP) {
            // Ticks come every 5 seconds and a flight needs 7 seconds since the last one. So after
            // a tick that animates, the next tick is skipped and the one after animates, giving a
            // new photo about every 10 seconds. Paused playback returns without moving.
            if (playbackState == PlaybackState.PLAY &&
                    Utils.timePastSince(lastAnimationTimeStamp) >= TimeUnit.SECONDS.toMillis(7)) {

                animateToRandomPhoto();
                lastAnimationTimeStamp = Utils.currentTimestamp();
            }
            return;
        }


        // forceRefresh is passed on to PhotoFetcher and to the map. Timer ticks pass false.
        photosToShow = PhotoFetcher.getFilteredPhotos(forceRefresh);

        boolean stillFetchingPhotos = PhotoFetcher.currentlyFetchingPhotos();

        // Keeps the screen on while importing. The progress dialog exists only if an update sees
        // fetching on launch number 1. Later ticks refresh its message with PhotoFetcher.progress
        // while it shows.
        if (stillFetchingPhotos) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (fetchingPhotosDialog == null) {
                int numLaunches = EngagementScore.getNumLaunches();
                if (numLaunches == 1) {
                    // show on first time launching the app only
                    fetchingPhotosDialog = new ProgressDialog(getActivity());
                    fetchingPhotosDialog.setMessage("Importing new photos...");
                    fetchingPhotosDialog.show();
                }

            } else if (fetchingPhotosDialog.isShowing()) {
                fetchingPhotosDialog.setMessage("Importing new photos... \nlocation data yes/no: " + PhotoFetcher.progress());
                fetchingPhotosDialog.show();
            }
        } else {
            // Once fetching is over, the screen may sleep again and the dialog closes. Only at
            // this point does an empty result trigger the no-geotags alert, so the alert does not
            // appear mid-import.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (fetchingPhotosDialog != null && fetchingPhotosDialog.isShowing()) {
                fetchingPhotosDialog.dismiss();
            }
            if (photosToShow.isEmpty()) {
                showNoGeotagsMsg();
            }
        }

        // Reveals play and present once the fetched list has more than one photo, because the
        // photo-count check in expandActionButtons may have hidden them.
        if (actionButtonsExpanded && photosToShow.size() > 1) {
            playActionButton.setVisibility(View.VISIBLE);
            presentActionButton.setVisibility(View.VISIBLE);
        }

        mapFragment.update(photosToShow, forceRefresh);
    }

    /**
     * The Map and Earth buttons call setMapType with false and true. The panel itself is made
     * visible here.
     */
    private void configureBottomPanel(View view) {
        view.findViewById(R.id.mapTypePanel).setVisibility(View.VISIBLE);
        typeMapBtn = (Button)view.findViewById(R.id.mapTypeMap);
        typeEarthBtn = (Button)view.findViewById(R.id.mapTypeEarth);

        typeMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMapType(false);
            }
        });

        typeEarthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMapType(true);
            }
        });
    }

    /**
     * Returns whether Back was used by this fragment, trying in order: leave playback with a
     * forced refresh, close an open preview, fit the map to all photos. False means the view was
     * already in its home state.
     */
    public boolean onBackPressed() {
        boolean viewChanged = false;

        if (playbackState != PlaybackState.STOP) {
            cancelPlaybackMode();
            update(true);
            viewChanged = true;

        } else if (mapFragment.closePreview()) {
            viewChanged = true;
        }
        else {
            viewChanged = mapFragment.focusAll(true);
        }

        return viewChanged;
    }

    /**
     * Without a rate-app intent, the prompt is turned off for good and the user is thanked.
     * Otherwise the buttons collapse, the top bar hides and the panel shows. The panel's listeners
     * are set on each call, replacing earlier ones.
     */
    private void askToRateApp() {
        CloudLogger.logInfo(this, "AskRateApp");
        final Intent rateAppIntent = Utils.getRateAppIntent();
        if (rateAppIntent == null) {
            hideRatingPanel(true);
            CloudLogger.logError(this, "RateAppIntentNull");
            Toast.makeText(getActivity(), "Thank you!", Toast.LENGTH_LONG).show();
            return;
        }

        ((MainActivity)getActivity()).showTopBar(false);
        collapseActionButtons();
        rateAppPanel.setVisibility(View.VISIBLE);
        // Ok and Never both stop future prompts. Later hides the panel but leaves prompting on.
        rateAppPanel.findViewById(R.id.rateAppOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRatingPanel(true);
                CloudLogger.logImportantActivity("AskRateApp", "responded OK");
                startActivity(rateAppIntent);
            }
        });

        rateAppPanel.findViewById(R.id.rateAppNever).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRatingPanel(true);
                CloudLogger.logImportantActivity("AskRateApp", "responded Never");
            }
        });

        rateAppPanel.findViewById(R.id.rateAppLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRatingPanel(false);
                CloudLogger.logImportantActivity("AskRateApp", "responded Later");
            }
        });
    }

    /**
     * Always restores the top bar and expands the buttons, undoing what askToRateApp did.
     */
    private void hideRatingPanel(boolean neverShowAgain) {
        rateAppPanel.setVisibility(View.GONE);
        ((MainActivity)getActivity()).showTopBar(true);
        if (neverShowAgain) {
            EngagementScore.neverAskRatingApp();
        }
        expandActionButtons();
    }

    /**
     * Shown at most once per fragment instance, and only when EngagementScore counts no photos at
     * all. The OK button just closes it.
     */
    private void showNoGeotagsMsg() {
        if (!noGeotagsMsgSeen && EngagementScore.getNumPhotos() <= 0) {
            noGeotagsMsgSeen = true;
            new AlertDialog.Builder(getActivity())
            .setTitle("No Geo-Tagged photos")
            .setMessage("It seems that there are no photos with location data (geo-tags) on your device. Make sure you have enabled Location/GeoTagging in camera settings, and try again after taking new photos.")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
             })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);

        // The scaled bitmap only serves as a check that the capture worked. The photo is processed
        // from its Uri together with a fresh location. galleryAddPic runs whenever the image is
        // valid, even if the location or processing failed. Results other than RESULT_OK are
        // ignored.
        if (requestCode == TAKE_PHOTO_FROM_MAP_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap image = CameraIntentHandlers.getImageFromActivityResult(800, 800);
                Uri capturedImageUri = CameraIntentHandlers.getImageUri();
                if (image != null && capturedImageUri != null) {
                    // use a real-time location instead of just the best known location:
                    Location currentLocation = CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();

                    if (currentLocation != null) {
                        ClickablePhotoWithCaption newPhoto = PhotoFetcher.processNewPhoto(
                                capturedImageUri,
                                currentLocation);
                        if (newPhoto != null) {
                            // refresh the map with the new photo
                            update(true);
                        } else {
                            Toast.makeText(getActivity(), "Could not save the image", Toast.LENGTH_LONG).show();
                            EngagementScore.reportError();
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), "Couldn't fetch your location", Toast.LENGTH_LONG).show();
                        EngagementScore.reportError();
                    }

                    CameraIntentHandlers.galleryAddPic(getActivity());

                } else {
                    Toast.makeText(getActivity(), "Invalid image", Toast.LENGTH_LONG).show();
                    EngagementScore.reportError();
                }
            }
        } else {
            // Other request codes get the default handling and then go to the Facebook callback
            // manager, which creates the wrapper if it does not exist yet.
            super.onActivityResult(requestCode, resultCode, data);

            getFbApi().callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by the map on camera changes. Once the camera stops, expanded buttons collapse. Any
     * camera change hides the rating panel. The visible and total counts are forwarded only when
     * the host is a MainActivity.
     */
    @Override
    public void cameraUpdated(boolean cameraStill, int numPhotosVisible, int numPhotosTotal) {
        if (actionButtonsExpanded && cameraStill) {
            // get the screen to a neutral (un-distracted) state:
            collapseActionButtons();
        }


        rateAppPanel.setVisibility(View.GONE);

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).visibleImagesCountUpdate(numPhotosVisible, numPhotosTotal);
        }

    }

    /**
     * Looks the panels up in the activity's view hierarchy and hides them, along with the top bar,
     * so a preview gets the whole screen. finishPreviewMode reverses all three.
     */
    @Override
    public void startPreviewMode() {
        getActivity().findViewById(R.id.mapTypePanel).setVisibility(View.GONE);
        getActivity().findViewById(R.id.moActionButtons).setVisibility(View.GONE);
        ((MainActivity)getActivity()).showTopBar(false);
    }

    @Override
    public void finishPreviewMode() {
        getActivity().findViewById(R.id.mapTypePanel).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.moActionButtons).setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).showTopBar(true);
    }

    /**
     * Does nothing before the map fragment exists. The two buttons' styles are swapped only when
     * the map reports an actual change, so pressing the already selected type leaves them as they
     * are. d and c hold the Earth button's look during the swap.
     */
    public void setMapType(boolean earth) {
        if (mapFragment != null) {
            boolean typeChanged = mapFragment.setMapType(earth);
            if (typeChanged) {
                // swap background and text color of map and earth buttons
                Drawable d = typeEarthBtn.getBackground();
                int c = typeEarthBtn.getCurrentTextColor();

                typeEarthBtn.setBackground(typeMapBtn.getBackground());
                typeEarthBtn.setTextColor(typeMapBtn.getCurrentTextColor());

                typeMapBtn.setBackground(d);
                typeMapBtn.setTextColor(c);

                CloudLogger.logActivity(this, "ChangeMapType:" + (earth ? "Earth" : "Normal"));
            }
        }
    }
}
