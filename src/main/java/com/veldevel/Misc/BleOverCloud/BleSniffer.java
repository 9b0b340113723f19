/*
 * Scans for BLE advertisements and, for each one whose address contains the filter text, pushes
 * "rssi=" plus the signal strength to the channel "rssi-relay:" plus that full address, then shows
 * the same string. The match is a substring test, so a filter such as "AB:CD" passes every address
 * containing it and several devices may feed their own channels at once. BleReceiver reads these
 * channels. Scanning runs from the start button until the stop button or onStop.
 */
package com.veldevel.Misc.BleOverCloud;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevel.Common.Assertions;
import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.NetWork.AppEngine.NetworkWrapperImpl;
import com.veldevel.R;

public class BleSniffer extends Activity implements BluetoothAdapter.LeScanCallback {

    BluetoothAdapter bluetoothAdapter;
    NetworkWrapper networkWrapper;
    Context context;
    String macFilter = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_sniffer);

        context = this;

        // The adapter is fetched once here and used by both startSniffing and stopSniffing.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        findViewById(R.id.startSniffingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSniffing();
            }
        });

        findViewById(R.id.stopSniffingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSniffing();
            }
        });


        findViewById(R.id.setMacFilterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMacFilter();
            }
        });

        networkWrapper = NetworkWrapperImpl.getInstance(context);
        networkWrapper.connect();
    }


    @Override
    protected void onStop() {
        stopSniffing();
        super.onStop();
    }


    private void startSniffing() {
        // This activity is the scan callback, and stopLeScan must be given the same object to end
        // this scan.
        bluetoothAdapter.startLeScan(this);
    }


    private void stopSniffing() {
        bluetoothAdapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        final String remoteMac = device.getAddress();
        if (remoteMac.contains(macFilter)) {
            // For example, a signal of -67 gives "rssi=-67".
            final String rssiStr = "rssi=" + rssi;
            // The channel uses the full address, not the filter text, so each matching device gets
            // its own channel.
            String channel = "rssi-relay:" + device.getAddress();

            try {
                // One push happens for every advertisement received, so a device advertising often
                // produces many pushes.
                networkWrapper.pushStr(rssiStr, channel);
            } catch (NetworkErrorException e) {
                Assertions.failed(e.toString());
            }

            // The view is updated even when the push failed, since the failure is only reported.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tv = (TextView) findViewById(R.id.textView);
                    tv.setText(rssiStr);
                }
            });
        }
    }

    private void setMacFilter() {
        EditText et = (EditText) findViewById(R.id.editText);
        // The new filter applies to the next callbacks without restarting the scan.
        macFilter = et.getText().toString();
        TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(macFilter);
    }
}
