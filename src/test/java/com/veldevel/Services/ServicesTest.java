/*
 * Checks two services under Robolectric. After BeaconScanner.release, a client's callback must not
 * be called, yet the scan still records the device's signal strength. Issuing a call notification
 * must post one whose text names the caller.
 */
package com.veldevel.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.veldevel.Entities.Call;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Services.Location.PlaceLocation;
import com.veldevel.Storage.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The other version's services: the shared beacon scan and the call notification. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void releasedFindDeviceClientIsNotCalledWhenItsDeviceIsSeenAgain() {
        BeaconScanner.FindSpecificDeviceCallback finder = btDevice -> { throw new AssertionError("released"); };
        // The address passed here is the one fed to getRemoteDevice below, so the scan sees the
        // device the finder asked for.
        BeaconScanner scanner = BeaconScanner.getInstance(finder, "CB:56:A1:DE:C7:0D");
        scanner.startScan();
        BeaconScanner.release(finder);
        // the device is seen while the scan goes on
        BluetoothAdapter adapter = scanner.bluetoothAdapter;
        // Every LE callback registered on the shadow adapter is called by hand, with RSSI -60 and
        // an empty scan record.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(adapter.getRemoteDevice("CB:56:A1:DE:C7:0D"), -60, new byte[0]);
        // The results still map the address to -60 after release, so releasing only detaches the
        // finder and leaves the scan running.
        assertEquals(Collections.singletonMap("CB:56:A1:DE:C7:0D", -60), scanner.stopScanAndFetchResults());
    }

    @Test
    public void incomingCallIsNotified() {
        UserProfile.createNewUser("5551234567", "Me", "myUuid", "myToken");
        Place place = new Place(new PlaceLocation(32.0853, 34.7818, "street", "city", "country"), "harbour", "placeUuid", "friendUuid", true);
        NotificationHelper.issueCallNotification(Call.makeNew(new User("5557654321", "Friend", "friendUuid"), place));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 expects this call's notification to be the only active one.
        assertEquals("from Friend", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
    }
}
