/*
 * Drives one fixed Bluetooth device, found by its hard-coded MAC, as a ringer. connect registers
 * with the shared BeaconScanner to search for the device and starts a scan. foundSpecificDevice
 * stores the device and ends that search, after which startRinging opens a GATT connection and
 * stopRinging tears it down. The static helpers check the user profile and the hardcoded beacon
 * table to decide whether a call or a set of sightings should lead to ringing or connecting.
 */
package com.veldevel.Services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.veldevel.Common.App;
import com.veldevel.Entities.Call;
import com.veldevel.R;
import com.veldevel.Storage.HardcodedBeacons;
import com.veldevel.Storage.UserProfile;

import java.util.Set;

public class ClassicPhoneRinger implements BeaconScanner.FindSpecificDeviceCallback
{
    final static String classicPhoneMac = "CB:56:A1:DE:C7:0D";

    BluetoothGatt gatt;
    BluetoothDevice classicPhoneBtDevice;
    BeaconScanner findDeviceScanner;
    private boolean isRinging;

    static private ClassicPhoneRinger instance;

    public static ClassicPhoneRinger getInstance() {
        if (instance == null) {
            instance = new ClassicPhoneRinger();
        }
        return instance;
    }

    private ClassicPhoneRinger() {
    }

    public void connect() {
        // Does nothing once the device is known or while a search is under way, so repeated calls
        // on every scan cycle register only one search.
        if (classicPhoneBtDevice == null && findDeviceScanner == null) {
            findDeviceScanner = BeaconScanner.getInstance(this, classicPhoneMac);
            findDeviceScanner.startScan();
        }
    }

    public void startRinging() {
        // Needs the device from an earlier connect and no open connection; otherwise the call is
        // ignored.
        if (classicPhoneBtDevice != null && gatt == null) {
            // isRinging follows the link state: connected means ringing, disconnected means not.
            BluetoothGattCallback gattCallback =
                    new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                            int newState) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                isRinging = true;
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                isRinging = false;
                            }
                        }
                    };
            // autoConnect false asks Android for a direct connection now rather than waiting for
            // the device to become available.
            gatt = classicPhoneBtDevice.connectGatt(App.getContext(), false, gattCallback);
        }
    }

    public void stopRinging() {
        if (classicPhoneBtDevice != null && gatt != null) {
            // Disconnects before closing. Clearing gatt lets startRinging connect again. Closing
            // drops the callback before it hears of the disconnect, so the flag is reset here too.
            gatt.disconnect();
            gatt.close();
            gatt = null;
            isRinging = false;
        }
        else {
            isRinging = false;
        }
    }

    @Override
    public void foundSpecificDevice(BluetoothDevice btDevice) {
        classicPhoneBtDevice = btDevice;

        // stopScan first drops this client's share of the scan count, then release empties the
        // slot, and clearing findDeviceScanner marks the search as finished.
        findDeviceScanner.stopScan();
        BeaconScanner.release(this);
        findDeviceScanner = null;
    }

    /**
     * True only when the profile number contains "TBD", the call's destination is a beacon, and
     * that beacon's MAC equals the hardcoded table entry for the classic_phone string resource.
     */
    public static boolean shouldRingClassicPhone(Call incomingCall) {
        return
            UserProfile.getInstance().myNumber().contains("TBD") &&
            incomingCall.getDestination().getId().isBeacon() &&
            incomingCall.getDestination().getId().getMac().equals(
                    HardcodedBeacons.getDescriptionToMac().get(
                            App.getContext().getString(R.string.classic_phone)));
    }

    /**
     * Returns true as soon as any sighted MAC equals that same hardcoded entry, and only when the
     * profile number check passes; an empty set gives false.
     */
    public static boolean shouldConnectToClassicPhone(Set<String> beacons) {
        boolean ring = false;
        if (UserProfile.getInstance().myNumber().contains("TBD")) {
            for (String s : beacons) {
                if (s.equals(
                        HardcodedBeacons.getDescriptionToMac().get(
                                App.getContext().getString(R.string.classic_phone)))) {

                    ring = true;
                    break;
                }
            }
        }
        return ring;
    }
}
