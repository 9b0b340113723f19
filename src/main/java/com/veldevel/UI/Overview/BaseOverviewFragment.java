/*
 * Base for overview fragments that refresh themselves while resumed. onResume calls update(true)
 * once and starts a Timer that sends a message to updateHandler every 5 seconds; each message
 * calls update(false), and onPause cancels the timer. The Handler is bound to the looper of the
 * thread that creates the fragment, so update runs there rather than on the Timer thread. On debug
 * instances, each tick also shows a status line in a toast and plays a tone when that line has
 * changed.
 */
package com.veldevel.UI.Overview;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Utils;
import com.veldevel.Services.BeaconScanner;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseOverviewFragment extends Fragment {
    private static final String TAG = BaseOverviewFragment.class.getName();
    /**
     * Request codes; their distinct values let a result be matched to the request that started it.
     */
    protected static final int PICK_CONTACT_INTENT = 1;
    protected static final int TAKE_PHOTO_INTENT = 2;
    protected static final int TAKE_PHOTO_FROM_MAP_INTENT = 3;

    /**
     * Holds the last status line shown; it starts empty, so the first debug tick always plays the
     * tone.
     */
    private String dbgInfo = "";
    // One for all ticks: each generator holds native audio resources.
    private static ToneGenerator toneGenerator;
    private Timer timer;

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Utils.debugInstance()) {
                String newDbgInfo = App.getCurrentMotionState().toString() + ", " + App.getCurrentInteractionState().toString();
                newDbgInfo += ", RT-BLE: " + false;
                newDbgInfo += ", BLE clients: " + BeaconScanner.getNumClients();
                newDbgInfo += ", Service running: " + App.getServiceRunning();

                if (!newDbgInfo.equals(dbgInfo)) {
                    if (toneGenerator == null) {
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
                    }
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                    dbgInfo = newDbgInfo;
                }

                Toast.makeText(App.getContext(), dbgInfo, Toast.LENGTH_SHORT).show();
            }
            update(false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        timer = new Timer();
        // A delay of 0 makes the first tick fire at once, so an update(false) follows right after
        // update(true).
        timer.schedule(new TimerTask() {          // UI update rate
            @Override
            public void run() {
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 5000);

        update(true);
    }

    @Override
    public void onPause() {
        // Cancelling stops new ticks, but a message already sent to the handler may still run
        // update once.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    public abstract boolean onBackPressed();

    protected abstract void update(final boolean omitNetworkFetch);
}
