/*
 * Screen that lists public places near the device, opened with the MODE extra set to
 * NEARBY_PLACES. onCreate shows a progress dialog and starts a background thread that fetches the
 * current location and downloads places. The thread hands the result back to the UI thread, where
 * updateGrid dismisses the dialog and refills the adapter. Any other mode only shows a toast and
 * leaves the grid empty.
 */
package com.veldevel.UI.Overview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.Toast;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.R;
import com.veldevel.Services.Location.CachedFusedLocationProvider;
import com.veldevel.UI.Common.ClickableIconWithLocation;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.List;

public class TileGallery extends Activity
{
    private static final String TAG = TileGallery.class.getName();
    static final String MODE = TAG + ".MODE";
    static final String NEARBY_PLACES = MODE + ".NEARBY_PLACES";

    protected ProgressDialog dialog;
    protected ArrayList<Tile> tilesArray;
    protected TileAdapter tileAdapter;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        setContentView(R.layout.tile_gallery);
        Utils.styleActionAndStatusBars(this, getString(R.string.add_place_from_global_directory), getResources().getDrawable(R.drawable.ic_action_book));

        String mode = getIntent().getStringExtra(MODE);
        if (NEARBY_PLACES.equals(mode)) {
            dialog = new ProgressDialog(this);
            dialog.setMessage("Searching public places near you...");
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread because both the location fetch and the download
                    // block.
                    final List<Pub> nearbyPlaces = Controller.api().downloadNearbyPlaces(CachedFusedLocationProvider.getInstance().fetchRealTimeLocation(), 1.0, true);
                    // Called from the worker thread, runOnUiThread posts the update; onCreate is
                    // still running on the UI thread, so the post runs only after tileAdapter
                    // below is assigned.
                    TileGallery.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateGrid(nearbyPlaces);
                        }
                    });
                }
            }).start();

            tilesArray = new ArrayList<Tile>();

            GridView pubsView = (GridView) findViewById(R.id.tgGridView);
            tileAdapter = new TileAdapter(this, tilesArray);
            pubsView.setAdapter(tileAdapter);
        } else {
            Toast.makeText(this, "Unknown mode", Toast.LENGTH_LONG).show();
        }


    }

    @Override
    protected void onDestroy() {
        // The download may still run: its dialog goes with the screen, and the late updateGrid
        // finds it no longer showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void updateGrid(List<Pub> nearbyPlaces) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Toast.makeText(TileGallery.this, "Found "+nearbyPlaces.size()+" places nearby", Toast.LENGTH_LONG).show();
        tileAdapter.clear();
        // Each Pub is used as a ClickableIconWithLocation here, which compiles only because Pub is
        // of that type.
        for (ClickableIconWithLocation item : nearbyPlaces) {
            tileAdapter.add(new Tile(item));
        }
        // Two placeholder tiles follow the real ones; for example, 3 places give 5 adapter
        // entries, and the last two are drawn with hidden backgrounds.
        tileAdapter.add(new Tile(null));
        tileAdapter.add(new Tile(null));
        tileAdapter.notifyDataSetChanged();
    }
}
