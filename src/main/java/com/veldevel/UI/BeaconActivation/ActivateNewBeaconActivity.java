/*
 * Guides the user through registering a freshly found beacon. While the activity is started it
 * scans, and the first candidate reported through candidateFound stops the scan, stores the device
 * address and reveals the two activation buttons. Pressing either button runs activateBeacon,
 * which rejects beacons already in the personal directory. It then checks the backend on a worker
 * thread, creates the beacon there, saves it locally, pushes its full JSON and opens
 * ForkingActivity for it. Every failure shows a toast and closes the activity.
 */
package com.veldevel.UI.BeaconActivation;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.REST.RestResponse;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.R;
import com.veldevel.Services.BeaconScanner;
import com.veldevel.UI.Forking.ForkingActivity;
import com.veldevel.UberController.Controller;

// Indented for activating a new beacon - NOT for activating an existing beacon in a new device
public class ActivateNewBeaconActivity extends Activity implements BeaconScanner.FindRegistrationCandidateCallback {

  /**
   * Non-null only between onStart and the first candidate or onStop; candidateFound sets it to
   * null so onStop does not release it a second time.
   */
  private BeaconScanner bs;
  /**
   * Address of the detected beacon; it is null until candidateFound runs, and activateBeacon
   * asserts that it is set.
   */
  private String foundBeaconMac;
  private TextView infoTxt;
  private Button activatePublicBtn;
  private Button activatePrivateBtn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activate_new_beacon);

    infoTxt = (TextView) findViewById(R.id.activateNewBeaconInstructions);
    infoTxt.setText("" +
      "To activate a new beacon:\n" +
      " 1. Place it next to your phone\n"+
      " 2. Click \"Activate\" once it's detected");

    activatePrivateBtn = (Button) findViewById(R.id.activatePrivateBeaconButton);
    activatePrivateBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activateBeacon(false);
      }
    });
    // Both buttons stay hidden until a beacon is found, so activateBeacon is not reachable without
    // a MAC.
    activatePrivateBtn.setVisibility(View.GONE);

    activatePublicBtn = (Button) findViewById(R.id.activatePublicBeaconButton);
    activatePublicBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activateBeacon(true);
      }
    });
    activatePublicBtn.setVisibility(View.GONE);
  }

  /**
   * publicBeacon is passed unchanged to createBeacon, to the Beacon constructor and to
   * updateBeacon.
   */
  private void activateBeacon(final boolean publicBeacon) {
    Assertions.assertNotNull((Object) foundBeaconMac, "foundBEaconMac");
    // Disabling both buttons keeps a second tap from starting another registration thread for the
    // same beacon.
    activatePrivateBtn.setEnabled(false);
    activatePublicBtn.setEnabled(false);
    final PubId beaconId = PubId.makeBeaconId(foundBeaconMac);
    // A local copy means this beacon was activated before, so nothing is sent to the server.
    if (Controller.api().lookupPersonalPubById(beaconId, true) != null) {
      Toast.makeText(App.getContext(), "Error: Local client thinks beacon " + beaconId.getMac() + " was already activated.\n" +
        "Use a new one.", Toast.LENGTH_LONG).show();
      finish();
    } else {
      // The network calls block, so they run off the UI thread; every UI effect here goes through
      // toastOnUiThread, startActivity or finish.
      new Thread(new Runnable() {
        @Override
        public void run() {
          UberCloudAdapter cloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
          if (cloudAdapter == null) {
            toastOnUiThread("Error: Network not available");
            finish();
            return;
          }
          RestApi rest = cloudAdapter.getLoggedInConnectedRestApi();
          // Any non-null response means the backend already has a record for this MAC, so creation
          // is refused.
          RestResponse rr = rest.lookupBeacon(foundBeaconMac);
          if (rr != null) {
            toastOnUiThread(
              "Error: Backend thinks that beacon " + beaconId.getMac() + " was already activated.\n" +
                "Use a new one.");
            finish();
            return;
          }
          // The entry is first created with placeholder content, because its returned UUID is
          // needed to build the real Beacon.
          String beaconUuid = rest.createBeacon(foundBeaconMac, publicBeacon, Utils.makePlaceHolderBeacon().toJson());
          if (beaconUuid == null) {
            toastOnUiThread(
              "Error: Could not create entry for " + beaconId.getMac() + " on the server.\n" +
                "Try again or use another beacon.");
            finish();
            return;
          }
          Beacon newBeacon = new Beacon(beaconId.getMac(), "New beacon (" + beaconId.getMac() + ")", beaconUuid,
            cloudAdapter.getMyUuid(), publicBeacon);
          // The beacon is saved locally before the server update, so the local directory has it
          // even if updateBeacon fails; that call's result is not checked.
          Controller.api().addToPersonalDirectory(newBeacon);
          rest.updateBeacon(beaconUuid, publicBeacon, newBeacon.toJson());
          Intent intent = new Intent(App.getContext(), ForkingActivity.class);
          // ForkingActivity rebuilds the pub from this JSON extra.
          intent.putExtra(ForkingActivity.PUB, newBeacon.toJson());
          startActivity(intent);
          finish();
        }
      }).start();
    }
  }

  // Toasts can only be shown from a thread with a looper
  private void toastOnUiThread(final String msg) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The scanner is re-acquired on each start, so returning to the activity resumes the search
    // for a candidate.
    bs = BeaconScanner.getInstance(this);
    bs.startScan();
  }

  @Override
  protected void onStop() {
    // bs is null here if a candidate was already found, since candidateFound released it.
    if (bs != null) {
      bs.stopScan();
      bs.release(this);
    }
    super.onStop();
  }

  /**
   * The scanner may call this off the UI thread, which is why the view updates are posted with
   * runOnUiThread.
   */
  @Override
  public void candidateFound(final BluetoothDevice device) {
    // stop scanner and unregister;
    bs.stopScan();
    bs.release(this);
    bs = null;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        infoTxt.setText("Beacon found!");
        // The address is assigned on the UI thread, the same thread whose click handlers read it
        // in activateBeacon.
        foundBeaconMac = device.getAddress();
        activatePrivateBtn.setVisibility(View.VISIBLE);
        activatePublicBtn.setVisibility(View.VISIBLE);
      }
    });
  }
}
