/*
 * Shows the photos in the static items list as a grid of tiles and runs in one of three modes set
 * by intent extras: plain browsing, where a tile opens its photo and can be deleted; Facebook
 * selection, capped at six photos; and collection upload, where the first nine tiles start
 * selected with no cap. Tiles call back into the activity to check the quota, refresh captions and
 * delete themselves. The Done button then posts to Facebook, asks for an album name and uploads,
 * or just closes, and tapping the layout behind the grid closes the activity.
 */
package com.veldevel.UI.Photos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.BaseActivityUtils;
import com.veldevel.Common.CollectTextCallback;
import com.veldevel.Common.FbApiWrapper;
import com.veldevel.Common.PhotoUtils.BlacklistedPhotos;
import com.veldevel.Common.PhotoUtils.CollectionCreatorController;
import com.veldevel.Common.TaskCallback;
import com.veldevel.Common.Utils;
import com.veldevel.R;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;
import com.veldevel.UI.Overview.PhotoTile;
import com.veldevel.UI.Overview.PhotoTileAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoGalleryOverlayActivity extends Activity {

    static final String TAG = PhotoGalleryOverlayActivity.class.getName();
    public static final String FB_SELECTION_TASK = TAG + ".FB_SELECTION_TASK";
    public static final String UPLOAD_COLLECTION = TAG + ".UPLOAD_COLLECTION";
    public static final String JUMP_TO_IDX = TAG + ".JUMP_TO_IDX";

    protected GridView gridView;
    protected PhotoTileAdapter tileAdapter;
    protected ArrayList<PhotoTile> tilesArray;
    /**
     * Facebook selection mode; onCreate requires it and uploadCollection not to be both set.
     */
    private boolean fbSelectionTask;
    /**
     * Kept after a post is started so onActivityResult can forward the returned result to its
     * callback manager.
     */
    private FbApiWrapper fbApi;
    private boolean uploadCollection;
    /**
     * Index into the list after sorting, not into the order the caller supplied.
     */
    private int startIdx;
    private TextView actionBarCaptionTv;
    /**
     * Read in onCreate and shared with every tile; its size is the total shown in the top caption,
     * and deleteItem removes from it as well.
     */
    public static List<ClickablePhotoWithCaption> items = null;
    private BaseActivityUtils bau;
    public BaseActivityUtils getBau() {
        return bau;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bau = new BaseActivityUtils(this);
        setContentView(R.layout.gallery_overlay);
        Utils.hideActionAndStatusBars(this);
        actionBarCaptionTv = (TextView)findViewById(R.id.goActionBarCaption);

        tilesArray = new ArrayList<>();

        gridView = (GridView)findViewById(R.id.goGridView);
        tileAdapter = new PhotoTileAdapter(this, tilesArray);
        gridView.setAdapter(tileAdapter);
        findViewById(R.id.goLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An empty list still asks to finish but carries on with setup, building no tiles; only
        // null returns early because the code below calls items.size().
        if (items == null || items.size() == 0) {
            finish();
            if (items == null) {
                return;
            }
        }

        fbSelectionTask = getIntent().getBooleanExtra(FB_SELECTION_TASK, false);
        uploadCollection = getIntent().getBooleanExtra(UPLOAD_COLLECTION, false);
        startIdx = getIntent().getIntExtra(JUMP_TO_IDX, 0);

        Assertions.checkState(!fbSelectionTask || !uploadCollection, "");

        if (fbSelectionTask) {
            findViewById(R.id.goSelectPanel).setVisibility(View.VISIBLE);
        }

        tileAdapter.clear();
        // Sorted before tiles are built, so tile order, startIdx and the six-photo cutoff all
        // follow the most recent first ordering.
        Collections.sort(items, ClickablePhotoWithCaption.RECENT_FIRST_COMPARATOR);

        // Both modes make tiles selectable and hide their delete button and caption.
        boolean selectionTask = fbSelectionTask || uploadCollection;

        for (ClickablePhotoWithCaption item : items) {
            tileAdapter.add(new PhotoTile(item, selectionTask, this));
        }

        update();
        tileAdapter.notifyDataSetChanged();

        if (startIdx >= 0 && startIdx < items.size()) {
            gridView.smoothScrollToPosition(startIdx);
        }

        // Preselects the first nine tiles, or all if fewer; the caption refresh at the end of
        // onCreate runs after this, so its count includes them.
        if (uploadCollection) {
            int preselected = 0;
            for (PhotoTile t : tilesArray) {
                t.setSelected(true);
                if (++preselected >= 9) {
                    break;
                }
            }
        }

        if (uploadCollection || fbSelectionTask) {
            CloudLogger.logSharing("Entering share gallery");
        }

        updateTopBarCaption();
    }

    private void updateTopBarCaption() {
        actionBarCaptionTv.setText(countSelectedItems() + " / " + items.size());
    }

    @Override
    public void onBackPressed() {
        if (uploadCollection || fbSelectionTask) {
            CloudLogger.logSharing("Leaving share gallery - back pressed");
        }
        super.onBackPressed();
    }

    // At most 6 images can be selected; returns -1 when uploading a collection
    public int numberOfImagesLeftToSelect() {
        if (uploadCollection) return -1;

        int total = Math.min(items.size(), 6);
        int result = total;
        for (PhotoTile tile : tilesArray) {
            if (tile.isSelected()) {
                result--;
            }
            if (result == 0) {
                break;
            }
        }
        if (result == total) {
            findViewById(R.id.actionBarDoneLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.actionBarDoneLayout).setVisibility(View.VISIBLE);
        }
        return result;
    }

    public void update() {
        updateTopBarCaption();
        if (fbSelectionTask) {
            TextView caption = ((TextView)findViewById(R.id.goSelectCaption));
            int left = numberOfImagesLeftToSelect();
            // With fewer than six photos the cap is not reached by selecting everything, so a
            // plain prompt is shown instead of a count.
            if (items.size() < 6) {
                caption.setText("Select images");
            } else {
                if (left > 0) {
                    caption.setText("Select up to " + left + " more images");
                } else {
                    caption.setText("Max Images Selected (6)");
                }
            }
        }
    }

    /**
     * Tiles are walked in grid order, so when more than six are selected only the first six in
     * sorted order are posted.
     */
    private void shareSelectedImagesOnFacebook() {
        List<Uri> uris = new ArrayList<>();

        // At most 6 photos are shared
        for (PhotoTile tile : tilesArray) {
            if (tile.isSelected()) {
                uris.add(tile.getItem().uri());
            }
            if (uris.size() == 6) {
                break;
            }
        }

        Toast.makeText(this, "Preparing a Facebook post with "+ uris.size() +" photos...", Toast.LENGTH_LONG).show();
        fbApi = new FbApiWrapper(this);
        fbApi.fbPostImages(uris);
    }

    private List<ClickablePhotoWithCaption> getSelectedItems() {
        List<ClickablePhotoWithCaption> result = new ArrayList<>();
        for (PhotoTile tile : tilesArray) {
            if (tile.isSelected()) {
                result.add(tile.getItem());
            }
        }
        return result;
    }

    private int countSelectedItems() {
        int res = 0;
        for (PhotoTile tile : tilesArray) {
            if (tile.isSelected()) {
                res++;
            }
        }
        return res;
    }

    private void uploadSelectedImagesToCollection() {
        // This local list shadows the static items field and holds only the selected photos.
        final List<ClickablePhotoWithCaption> items = getSelectedItems();

        if (items != null && !items.isEmpty()) {
            getBau().collectTextDialog(
                    "Album name",
                    generateCollectionName(items),
                    null,
                    new CollectTextCallback() {
                        @Override
                        public void onCancel() {
                            CloudLogger.logSharing("Collection creation (name dialog) cancelled");
                        }

                        @Override
                        public void onTextEntered(String text) {
                            // An empty entry falls back to the generated name, the same one
                            // offered as the dialog's default.
                            String s = Utils.empty(text) ?
                                    generateCollectionName(items) : text;
                            CloudLogger.logSharing("Collection creation started: " + items.size() + " items");
                            createAndUploadCollection(s, items);
                            Utils.hideSoftKeyboard(PhotoGalleryOverlayActivity.this);
                        }
                    }
            );
        } else {
            getBau().toast("No photos selected");
        }
    }

    private void createAndUploadCollection(
            final String caption, List<ClickablePhotoWithCaption> items) {

        // Progress messages show a progress dialog that either finished call hides; success shares
        // the returned URL and closes the activity, failure shows the message and stays open. The
        // one-argument finished passes "Done" as the message.
        new CollectionCreatorController(caption, true, items, new TaskCallback() {
            @Override
            public void finished(boolean ok) {
                finished(ok, "Done");
            }

            @Override
            public void finished(boolean ok, String messageOrUrl) {
                getBau().hideProgressDialog();
                if (ok) {
                    getBau().toast("Done!");
                    Utils.fireShareCollectionIntent(caption, messageOrUrl);
                    PhotoGalleryOverlayActivity.this.finish();
                } else {
                    getBau().toast(messageOrUrl + " - Failed...");
                }
            }

            @Override
            public void progress(String message) {
                getBau().showProgressDialog(message);
            }
        }).execute();
    }

    /**
     * Builds "places | dates" from the distinct non-empty location strings of the items; with
     * three or more places only two are kept plus "and more", so places A, B, C give "A, B, and
     * more | " followed by the date range. The two kept places depend on HashSet iteration order.
     * Without any place the fixed album prefix and today's date are used.
     */
    private String generateCollectionName(List<ClickablePhotoWithCaption> items) {
        if (items == null || items.isEmpty()) {
            return "Polo Album | " + Utils.dateNowCaption();
        }

        Set<String> places = new HashSet<>();
        List<Long> timestamps = new ArrayList<>();

        for (ClickablePhotoWithCaption i : items) {
            String place = i.getLocationInfo(false);
            if (Utils.nonEmpty(place)) {
                places.add(place);
            }
            timestamps.add(i.getTimestampMillis());
        }

        List<String> placesList = new ArrayList<>(places);

        if (!placesList.isEmpty()) {
            if (placesList.size() > 2) {
                placesList = placesList.subList(0, 2);
                placesList.add("and more");
            }
            return Utils.joinToString(placesList, ", ", null, null) + " | " + datesCaption(timestamps);

        } else {
            return "Polo Album | " + Utils.dateNowCaption();
        }
    }

    /**
     * Sorts the timestamps and compares only the earliest and latest: same day gives one full
     * date, same month gives a day range such as "Mar 3 - 7" before the comma and year, same year
     * gives "Mar - Jun" and the year, and different years give just the two years.
     */
    private String datesCaption(List<Long> timestamps) {
        if (timestamps == null || timestamps.isEmpty()) {
            return Utils.dateNowCaption();
        }

        Collections.sort(timestamps);
        Date from = new Date(timestamps.get(0));
        Date to = new Date(timestamps.get(timestamps.size() - 1));

        if (from.getYear() == to.getYear()) {
            if (from.getMonth() == to.getMonth()) {
                if (from.getDate() == to.getDate()) {
                    return new SimpleDateFormat("MMM d, yyyy").format(from);
                } else {
                    String res = new SimpleDateFormat("MMM d, yyyy").format(from);
                    // Only the first comma of the formatted date is replaced, splicing the end day
                    // between the start day and the year.
                    return res.replaceFirst(",", " - " + to.getDate() + ",");
                }

            } else {
                String fromStr = new SimpleDateFormat("MMM").format(from);
                String toStr = new SimpleDateFormat("MMM, yyyy").format(to);
                return fromStr + " - " + toStr;
            }

        } else {
            // Date.getYear() counts from 1900
            return (from.getYear() + 1900) + " - " + (to.getYear() + 1900);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes for any result, including when no Facebook post was started and fbApi is still
        // null.
        if (fbApi != null) {
            fbApi.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }

    /**
     * Blacklists the photo by its key, then removes it from both the tile list and the static
     * items so the caption's total stays in step; removing the last tile closes the activity
     * instead of refreshing.
     */
    public void deleteItem(PhotoTile photoTile) {
        BlacklistedPhotos bl = BlacklistedPhotos.getInstance();
        bl.delete(photoTile.getItem().key());

        Toast.makeText(this,
                "Removed from " + getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();

        tilesArray.remove(photoTile);
        items.remove(photoTile.getItem());

        if (tilesArray.isEmpty()) {
            finish();
        } else {
            tileAdapter.notifyDataSetChanged();
            update();
        }
    }

    /**
     * Done acts by mode: post the selection to Facebook, ask for an album name and upload, or
     * simply close when browsing.
     */
    public void actionBarDoneClicked(View view) {
        if (fbSelectionTask) {
            shareSelectedImagesOnFacebook();
        } else if (uploadCollection) {
            uploadSelectedImagesToCollection();
        } else {
            finish();
        }
    }
}
