/*
 * Polls the channel "rssi-relay:" plus the filter text once a second and shows the newest string
 * on it. BleSniffer pushes to channels named "rssi-relay:" plus a full device address, so the
 * filter must equal a whole address to read one. The getter timer is the shared state: it is
 * non-null only while polling is scheduled. Start and stop check it, so repeated clicks add no
 * second timer, and onStop always stops it.
 */
package com.veldevel.Misc.BleOverCloud;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevel.Common.Assertions;
import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.NetWork.AppEngine.NetworkWrapperImpl;
import com.veldevel.R;

import java.util.Timer;
import java.util.TimerTask;

public class BleReceiver extends Activity {

    NetworkWrapper networkWrapper;
    Context context;
    private Timer getter;
    String macFilter = "";
    /**
     * Only values at a higher index than this are shown. Each device's channel has its own
     * indexes, so a new filter starts it again from 0.
     */
    int lastFetchedIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_sniffer);

        context = this;

        findViewById(R.id.startSniffingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {startSniffing();}
        });

        findViewById(R.id.stopSniffingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {stopSniffing();}
        });

        findViewById(R.id.setMacFilterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {setMacFilter();}
        });

        networkWrapper = NetworkWrapperImpl.getInstance(context);
        networkWrapper.connect();
    }

    @Override
    protected void onStop() {
        stopSniffing();
        super.onStop();
    }

    private void startSniffing () {
        if(getter == null) {
            getter = new Timer();
            getter.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchFromCloud();
                }
            }, 0, 1000);
        }
    }

    private void stopSniffing () {
        if (getter != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startSniffing builds a new one.
            getter.cancel();
            getter = null;
        }
    }

    private void setMacFilter() {
        EditText et = (EditText) findViewById(R.id.editText);
        macFilter = et.getText().toString();
        // The new filter names a different channel, so any index above 0 on it counts as new.
        lastFetchedIdx = 0;
        TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(macFilter);
    }

    // single fetch, don't bother with looping through vals
    private void fetchFromCloud() {

        final String channel = "rssi-relay:" + macFilter;

        try {
            // Asks only for the newest index, so values pushed between two polls are skipped: last
            // shown 3, now 6, so only value 6 is shown and 4 and 5 never are.
            int curIdx = networkWrapper.getCurrentStrIndex(channel);

            if (curIdx > lastFetchedIdx) {
                // The index is recorded before getStr, so if getStr throws, that value is not
                // fetched again.
                lastFetchedIdx = curIdx;
                final String curVal = networkWrapper.getStr(curIdx, channel);

                // A null value leaves the previous text on screen.
                if (curVal != null) {
                    // This runs on the timer thread, so the view change is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.textView);
                            tv.setText(curVal);
                        }
                    });
                }
            }

        } catch (NetworkErrorException e) {
            Assertions.failed(e.toString());
        }
    }
}
