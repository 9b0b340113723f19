/*
 * Shares one Bluetooth LE scan among several users of a process-wide instance. Clients that need
 * raw sightings call startScan and stopScan in pairs. These calls are reference-counted, so the
 * radio scan starts with the first client and stops with the last. Each strong enough sighting
 * goes into a MAC-to-RSSI map that stopScanAndFetchResults drains. Alongside, three single-slot
 * callbacks are registered through the getInstance overloads and cleared through the matching
 * release; onLeScan fires each one at most once and then empties its slot, so a caller must
 * register again for another match.
 */
package com.veldevel.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.UsageStats.UsageStats;

import java.util.HashMap;
import java.util.Map;

public class BeaconScanner implements BluetoothAdapter.LeScanCallback
{
    public interface AutoAnswerCallback {
        void autoAnswer();
    }
    AutoAnswerCallback autoAnswerCallback;
    String autoAnswerMac;

    public interface FindSpecificDeviceCallback {
        void foundSpecificDevice(BluetoothDevice btDevice);
    }
    FindSpecificDeviceCallback findSpecificDeviceCallback;
    String findSpecificDeviceMac;

    public interface FindRegistrationCandidateCallback {
        void candidateFound(BluetoothDevice btDevice);
    }
    FindRegistrationCandidateCallback findRegistrationCandidateCallback;

    private int numClients = 0;
    private static BeaconScanner instance;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Last RSSI seen per MAC since the previous fetch; a repeat sighting overwrites the earlier
     * value.
     */
    Map<String, Integer> macToRssi= new HashMap<>();

    /**
     * Lazily creates the single instance; synchronized so two threads can't each build one.
     */
    public static synchronized BeaconScanner getInstance() {
        if (instance == null) {
            instance = new BeaconScanner();
        }
        return instance;
    }

    /**
     * Fills the auto-answer slot, asserting first that it is empty so a second registration
     * without release is caught; it does not start scanning, which the caller does with startScan.
     */
    public static BeaconScanner getInstance(AutoAnswerCallback autoAnswerCallback,
                                            String mac) {
        Assertions.assertNull(getInstance().autoAnswerCallback, "autoAnswerCallback");
        getInstance().autoAnswerCallback = autoAnswerCallback;
        getInstance().autoAnswerMac = mac;
        return getInstance();
    }

    /**
     * Clears the slot only if it still holds this same callback, so releasing a different client
     * leaves the current one in place.
     */
    public static void release(AutoAnswerCallback autoAnswerCallback) {
        if (autoAnswerCallback.equals(getInstance().autoAnswerCallback)) {
            getInstance().autoAnswerCallback = null;
            getInstance().autoAnswerMac = null;
        }
    }

    public static BeaconScanner getInstance(FindSpecificDeviceCallback findSpecificDeviceCallback,
                                            String mac)
    {
        Assertions.assertNull(getInstance().findSpecificDeviceCallback, "findDeviceCallback");
        getInstance().findSpecificDeviceCallback = findSpecificDeviceCallback;
        getInstance().findSpecificDeviceMac = mac;
        return getInstance();
    }

    public static void release(FindSpecificDeviceCallback findSpecificDeviceCallback) {
        if (findSpecificDeviceCallback.equals(getInstance().findSpecificDeviceCallback)) {
            getInstance().findSpecificDeviceCallback = null;
            getInstance().findSpecificDeviceMac = null;
        }
    }

    /**
     * Registers for the first device seen above the -45 RSSI threshold, whatever its MAC.
     */
    public static BeaconScanner getInstance(FindRegistrationCandidateCallback findRegistrationCandidateCallback)
    {
        Assertions.assertNull(getInstance().findRegistrationCandidateCallback, "findRegistrationCandidateCallback");
        getInstance().findRegistrationCandidateCallback = findRegistrationCandidateCallback;
        return getInstance();
    }

    public static void release(FindRegistrationCandidateCallback findRegistrationCandidateCallback) {
        if (findRegistrationCandidateCallback.equals(getInstance().findRegistrationCandidateCallback)) {
            getInstance().findRegistrationCandidateCallback = null;
        }
    }

    public static int getNumClients() {
        return getInstance().numClients;
    }

    /**
     * Private so the only instance comes from getInstance; the adapter is fetched once here from
     * the app context.
     */
    private BeaconScanner() {
        setBtAdapter();
    }

    private void setBtAdapter() {
        BluetoothManager btManager = (BluetoothManager) App.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();
    }

    public synchronized void startScan() {
        // Allows at most four clients at once: the check runs before the increment, so a fifth
        // start fails it.
        Assertions.checkState(numClients < 4, "numClients = " + numClients);
        // Only the first client starts the radio scan; later ones just add to the count.
        if (numClients == 0) {
            UsageStats.getInstance().incEvent(UsageStats.Event.START_SCAN);
            bluetoothAdapter.startLeScan(BeaconScanner.this);
        }
        ++numClients;
    }

    public synchronized void stopScan() {
        Assertions.checkState(numClients > 0, "numClients = " + numClients);
        --numClients;
        if (numClients == 0) {
            UsageStats.getInstance().incEvent(UsageStats.Event.STOP_SCAN);
            bluetoothAdapter.stopLeScan(BeaconScanner.this);
        }
    }

    /**
     * Copies and clears the shared map even while other clients keep scanning, so each sighting
     * goes to whichever client fetches first.
     */
    public synchronized Map<String, Integer> stopScanAndFetchResults() {
        Assertions.checkState(numClients > 0, "numClients = " + numClients);
        --numClients;
        if (numClients == 0) {
            UsageStats.getInstance().incEvent(UsageStats.Event.STOP_SCAN);
            bluetoothAdapter.stopLeScan(BeaconScanner.this);
        }
        Map<String, Integer> res = new HashMap<>(macToRssi);
        macToRssi.clear();
        return res;
    }

    @Override
    public void onLeScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
        UsageStats.getInstance().incEvent(UsageStats.Event.SCAN_RESULT);
        String mac = btDevice.getAddress();
        // Sightings at -95 or weaker are not stored but still reach the callback checks below; for
        // example, -96 stays out of the map yet can still match a specific-device search.
        int MIN_RSSI = -95;
        if (rssi > MIN_RSSI) {
            // Scan results arrive on the Bluetooth thread; stopScanAndFetchResults copies and clears
            // the map under the same lock.
            synchronized (this) {
                macToRssi.put(mac, rssi);
            }
        }

        if (autoAnswerMac != null && autoAnswerMac.equals(mac)) {
            // Auto-answer needs a strong signal: -40 fires it, while -50 leaves it waiting for a
            // later sighting.
            if (rssi > -45) {
                autoAnswerCallback.autoAnswer();
                autoAnswerMac = null;
                autoAnswerCallback = null;
            }
        }

        // Matches on MAC alone, with no RSSI limit.
        if (findSpecificDeviceMac != null && findSpecificDeviceMac.equals(mac)) {
            findSpecificDeviceCallback.foundSpecificDevice(btDevice);
            findSpecificDeviceMac = null;
            findSpecificDeviceCallback = null;
        }

        // Takes the first device above -45 with any MAC, then clears the slot.
        if (findRegistrationCandidateCallback != null && rssi > -45) {
            findRegistrationCandidateCallback.candidateFound(btDevice);
            findRegistrationCandidateCallback = null;
        }
    }
}
