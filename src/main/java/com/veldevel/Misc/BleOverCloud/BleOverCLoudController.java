/*
 * Four buttons each push a fixed command string to the "cloudBleControlChannel" string channel
 * through the shared network wrapper, and RedBearSandboxActivity polls that channel and acts on
 * those strings. The wrapper is fetched and connected in onCreate, and clicks are only handled
 * after onCreate returns, so every send finds it set.
 */
package com.veldevel.Misc.BleOverCloud;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.veldevel.Common.Assertions;
import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.NetWork.AppEngine.NetworkWrapperImpl;
import com.veldevel.R;

public class BleOverCLoudController extends Activity {

    Context context;
    NetworkWrapper networkWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_cloud_controller);

        context = this;

        findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asyncSendCmd("cloudBleControlCmd_Scan");
            }
        });

        findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asyncSendCmd("cloudBleControlCmd_Connect");
            }
        });

        findViewById(R.id.onButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asyncSendCmd("cloudBleControlCmd_On");
            }
        });

        findViewById(R.id.offButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asyncSendCmd("cloudBleControlCmd_Off");
            }
        });

        networkWrapper = NetworkWrapperImpl.getInstance(context);
        networkWrapper.connect();
    }

    /**
     * Each call starts its own thread so the push runs off the UI thread; two quick clicks make
     * two threads, and their pushes may reach the channel in either order.
     */
    private void asyncSendCmd (final String cmd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    networkWrapper.pushStr(cmd, "cloudBleControlChannel");
                } catch (NetworkErrorException e) {
                    // A failed push is only reported with the exception text and is not retried.
                    Assertions.failed(e.toString());
                }
            }
        }).start();
    }
}
