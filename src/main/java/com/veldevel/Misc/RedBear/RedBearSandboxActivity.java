/*
 * Bridges cloud commands to a BLE device whose name starts with "Blend". From onStart to onStop it
 * polls "cloudBleControlChannel" every 300 ms and, on each new string, runs scan, connect, on or
 * off; the same four actions also have buttons. A scan keeps the last discovered "Blend" device;
 * connect hands its address to the bound RBLService, whose services-discovered broadcast stores
 * the TX characteristic; on and off write to that characteristic. The needed order is scan,
 * connect, wait for "Connected!", then on or off, because without a stored characteristic turnOn
 * only shows a prompt and turnOff does nothing.
 */
package com.veldevel.Misc.RedBear;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldevel.Common.Assertions;
import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.NetWork.AppEngine.NetworkWrapperImpl;
import com.veldevel.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RedBearSandboxActivity extends Activity {

    private static final String TAG = RedBearSandboxActivity.class.getName();
    private Context context = this;
    /**
     * Non-null only while polling is scheduled; read and written only inside the synchronized
     * start and stop methods.
     */
    private Timer cloudListener;
    // Set by onStop, so a start whose channel clear finishes after the stop does not poll.
    private boolean cloudListenerStopped;
    /**
     * Highest channel index already acted on; onStart resets it to 0 after clearing the channel.
     */
    int lastFetchedIdx = 0;
    NetworkWrapper networkWrapper;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private RBLService mBluetoothLeService;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The service lookup result may be null, and getGattService handles that case with
                // a message.
                getGattService(mBluetoothLeService.getSupportedGattService());
            }
        }
    };

    /**
     * Holds only the TX characteristic, keyed by its UUID; turnOn and turnOff read it, and an
     * absent entry means no connection has finished yet.
     */
    private Map<UUID, BluetoothGattCharacteristic> characteristicsByUuid = new HashMap<>();

    /**
     * Set by the discovery receiver to the last matching device, so a later match replaces an
     * earlier one.
     */
    BluetoothDevice redBearDevice;
    BluetoothAdapter mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Non-null while a discovery receiver is registered; it is dropped on connect, on a repeated
     * scan and in onDestroy.
     */
    BroadcastReceiver mScanningReceiver = null;

    /**
     * Stops the same address being appended again when discovery reports it twice in a row; only
     * consecutive repeats are caught, so finds A, B, A append three lines.
     */
    String lastDeviceSeenMac = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redbear_sandbox);

        Button scanButton = (Button)findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanForRedBearDevice();
            }
        });

        Button connectButton = (Button) findViewById(R.id.connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {connectToFoundDevice();}
        });

        Button onButton = (Button) findViewById(R.id.on_button);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOn();
            }
        });

        Button offButton = (Button) findViewById(R.id.off_button);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOff();
            }
        });

        Intent gattServiceIntent = new Intent(this, RBLService.class);
        // Binding finishes later, and mBluetoothLeService is only set when onServiceConnected
        // runs.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        networkWrapper = NetworkWrapperImpl.getInstance(context);
        networkWrapper.connect();
    }

    @Override
    public void onDestroy(){
        if (mServiceConnection != null)
            unbindService(mServiceConnection);
        if (mScanningReceiver != null)
            unregisterReceiver(mScanningReceiver);

        super.onDestroy();
    }

    private void turnOff () {
        // With no stored characteristic this returns without a message, unlike turnOn.
        BluetoothGattCharacteristic characteristic = characteristicsByUuid.get(RBLService.UUID_BLE_SHIELD_TX);
        if (characteristic != null) {
            characteristic.setValue("n");
            mBluetoothLeService.writeCharacteristic(characteristic);
        }
    }

    private void turnOn () {
        BluetoothGattCharacteristic characteristic = characteristicsByUuid.get(RBLService.UUID_BLE_SHIELD_TX);
        if (characteristic == null) {
            // A cloud command calls this on the timer thread, so the view is changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tv = (TextView) findViewById(R.id.mac_address);
                    tv.setText("Are you connected?");
                }
            });
        } else {
            characteristic.setValue("y");
            mBluetoothLeService.writeCharacteristic(characteristic);
        }
    }

    private void connectToFoundDevice() {
        if (redBearDevice == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tv = (TextView) findViewById(R.id.mac_address);
                    tv.setText("Are you scanning?");
                }
            });
        } else {
            // Dropping the discovery receiver stops later finds from replacing redBearDevice
            // during the connection.
            if (mScanningReceiver != null) {
                unregisterReceiver(mScanningReceiver);
                mScanningReceiver = null;
            }

            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            // The later services-discovered broadcast reaches mGattUpdateReceiver, which calls
            // getGattService.
            mBluetoothLeService.connect(redBearDevice.getAddress());
        }
    }

    @Override
    public void onStart () {
        super.onStart();
        // Reset before the thread starts, so a stop arriving while the clear is running can still
        // block polling.
        cloudListenerStopped = false;

        // The clear is a network call, so it runs on a new thread; it comes before polling starts
        // so commands pushed before this start are not run.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    networkWrapper.clearStrChannel("cloudBleControlChannel");
                } catch (NetworkErrorException e) {
                    Assertions.failed(e.toString());
                }
                // Reset after the clear, so the first value with an index above 0 is taken as new.
                lastFetchedIdx = 0;
                startListeningToCloud();
            }
        }).start();
    }

    @Override
    public void onStop () {
        // Sets the stop flag, so a polling start still waiting on the channel clear never
        // schedules.
        stopListeningToCloud();
        mBluetoothLeService.disconnect();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //this function is called when characteristics of the Gatt server are found
    private void getGattService(BluetoothGattService gattService) {
        // Null means the service has found no services yet, so only a prompt is shown.
        if (gattService == null) {
            TextView tv = (TextView) findViewById(R.id.mac_address);
            tv.setText("Nothing found yet. Are you scanning?");
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(RBLService.UUID_BLE_SHIELD_TX);
        // Stored for turnOn and turnOff to write to.
        characteristicsByUuid.put(characteristic.getUuid(), characteristic);

        BluetoothGattCharacteristic characteristicRx= gattService.getCharacteristic(RBLService.UUID_BLE_SHIELD_RX);
        // Notifications are enabled on RX and it is read once; results arrive as broadcasts from
        // the service.
        mBluetoothLeService.setCharacteristicNotification(characteristicRx, true);
        mBluetoothLeService.readCharacteristic(characteristicRx);

        TextView tv = (TextView) findViewById(R.id.mac_address);
        tv.setText("Connected!");
    }

    private void scanForRedBearDevice () {
        // A repeated scan replaces the receiver, so the one still registered is dropped first.
        if (mScanningReceiver != null)
            unregisterReceiver(mScanningReceiver);
        mScanningReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.i(TAG,"name=" + device.getName() + " address=" + device.getAddress());

                    String name = device.getName();
                    // Discovered devices may have no name, so null is checked before the prefix
                    // test.
                    if (name != null && name.startsWith("Blend")) {
                        redBearDevice = device;
                        if (!lastDeviceSeenMac.equals(device.getAddress())) {
                            TextView tv = (TextView) findViewById(R.id.mac_address);
                            tv.append("\n" + device.getAddress() + " " + device.getName());
                            lastDeviceSeenMac = device.getAddress();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mScanningReceiver, filter);
        Log.i(TAG,"startDiscovery()");
        // Starts classic discovery; every ACTION_FOUND broadcast then reaches the receiver above,
        // including when a cloud command starts the scan from the timer thread.
        mBlueToothAdapter.startDiscovery();
    }

    /**
     * Only the disconnected and services-discovered actions are handled in mGattUpdateReceiver;
     * the others are received and ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e(TAG, "onServiceConnected service name:" + service.getClass().getName());

            mBluetoothLeService = ((RBLService.LocalBinder) service).getService();
            // If the service cannot set up Bluetooth, the activity closes.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private synchronized void startListeningToCloud () {
        // Both checks matter: the first stops a second timer, the second stops polling after
        // onStop.
        if(cloudListener == null && !cloudListenerStopped) {
            cloudListener = new Timer();
            cloudListener.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchFromCloud();
                }
            }, 0, 300);
        }
    }

    private synchronized void stopListeningToCloud () {
        // Set under the same lock as startListeningToCloud, so a start that runs after this
        // returns sees the flag and does nothing.
        cloudListenerStopped = true;
        if (cloudListener != null) {
            cloudListener.cancel();
            // Cleared so the next start can create a fresh Timer.
            cloudListener = null;
        }
    }

    // single fetch, don't bother with looping through vals
    private void fetchFromCloud() {

        // The channel BleOverCLoudController pushes its commands to.
        final String channel = "cloudBleControlChannel";

        try {
            int curIdx = networkWrapper.getCurrentStrIndex(channel);

            // Only the newest command is run: last 2, now 5, so command 5 runs and 3 and 4 are
            // skipped, which means commands sent less than 300 ms apart can be lost.
            if (curIdx > lastFetchedIdx) {
                // Recorded before getStr, so a failed read does not make the command run later.
                lastFetchedIdx = curIdx;
                final String curVal = networkWrapper.getStr(curIdx, channel);

                if (curVal != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.mac_address);
                            tv.setText(curVal);
                        }
                    });

                    // Commands run on the timer thread, and any other string is only shown on
                    // screen.
                    if (curVal.equals("cloudBleControlCmd_Scan"))
                        scanForRedBearDevice();
                    else if (curVal.equals("cloudBleControlCmd_Connect"))
                        connectToFoundDevice();
                    else if (curVal.equals("cloudBleControlCmd_On"))
                        turnOn();
                    else if (curVal.equals("cloudBleControlCmd_Off"))
                        turnOff();
                }
            }

        } catch (NetworkErrorException e) {
            Assertions.failed(e.toString());
        }
    }
}
