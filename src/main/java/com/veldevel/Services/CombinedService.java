/*
 * Runs the app's background cycle as a started Android service. A Timer calls periodicExecute,
 * which reports location and syncs, and, when things are on, starts a five-second beacon scan
 * whose results ScanHandler processes on a background HandlerThread. servicesRunning counts those
 * two parts so that only the one finishing last calls endPeriodicExecute, which reschedules the
 * timer with the interval that suits the current foreground and motion state. A phone-state
 * listener registered in onCreate adds a timeline event for each ringing call, and onDestroy
 * undoes the timer, looper, scan and listener.
 */
package com.veldevel.Services;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.NetWork.REST.RestResponse;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.Services.Location.CachedFusedLocationProvider;
import com.veldevel.Services.Location.CachedUserAndBeaconLocations;
import com.veldevel.Storage.UserProfile;
import com.veldevel.TimeLine.Events.IncomingCallEvent;
import com.veldevel.TimeLine.TimeLineApiImpl;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CombinedService extends Service
{
    private static final long SERVICE_INTERVAL_WHEN_MOVING          = TimeUnit.MINUTES.toMillis(1);
    private static final long SERVICE_INTERVAL_WHEN_STILL_DAYTIME   = TimeUnit.MINUTES.toMillis(3);
    private static final long SERVICE_INTERVAL_WHEN_STILL_NIGHTTIME = TimeUnit.MINUTES.toMillis(10);
    private static final long SERVICE_INTERVAL_WHEN_IN_FOREGROUND   = TimeUnit.SECONDS.toMillis(10);
    private static final long SERVICE_INTERVAL_FOR_REALTIME_BLE     = TimeUnit.SECONDS.toMillis(7);

    private static String TAG = CombinedService.class.getName();

    private Looper serviceLooper;
    private ScanHandler scanHandler;

    private BeaconScanner beaconScanner;

    private TelephonyManager tm;
    CallStateListener callStateListener;

    private long startTime;

    private Timer timer;

    /**
     * Handles the delayed message that periodicExecute posts five seconds after startScan, so it
     * ends that scan and owns the second count in servicesRunning.
     */
    private final class ScanHandler extends Handler {
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Releases the scan client taken in periodicExecute and returns every sighting
            // gathered since the last fetch.
            Map<String, Integer> beaconsSeen = beaconScanner.stopScanAndFetchResults();

            // Connecting only starts the device search; ringing happens later through
            // startRinging.
            if (ClassicPhoneRinger.shouldConnectToClassicPhone(beaconsSeen.keySet())) {
                ClassicPhoneRinger.getInstance().connect();
            }

            Log.i(TAG, "Nearby beacons: " + beaconsSeen.keySet().toString());

            Controller.api().processBeaconSightings(beaconsSeen);

            try {
                // Beacons are looked up and reported only when a fresh location, a connected cloud
                // adapter and a logged-in REST API are all available; otherwise this cycle reports
                // nothing.
                Location recentLocation = CachedFusedLocationProvider.getInstance().fetchRealTimeLocation();
                if (recentLocation != null) {
                    UberCloudAdapter uberCloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
                    if (uberCloudAdapter != null) {
                        RestApi restApi = uberCloudAdapter.getLoggedInConnectedRestApi();
                        if (restApi != null) {
                            List<Beacon> nearbyBeacons = new ArrayList<>();
                            for (String mac : beaconsSeen.keySet()) {
                                PubId pId = PubId.makeBeaconId(mac);
                                // Known beacons come from the personal directory; unknown MACs are
                                // asked of the server below.
                                Beacon b = (Beacon) Controller.api().lookupPersonalPubById(pId, true);
                                if (b != null) {
                                    nearbyBeacons.add(b);
                                }
                                else {
                                    // A MAC the server didn't know is not asked about again for 60
                                    // minutes. If a lookup fails at T, the MAC is skipped at T+30
                                    // min, and at T+61 min its entry is removed and the lookup
                                    // repeats.
                                    Long timestamp = knownToBeUnknownBeacons.get(mac);
                                    if (timestamp != null &&
                                        Utils.timePastSince(timestamp) <=  TimeUnit.MINUTES.toMillis(60)) {

                                        Log.i(TAG, "Skipping the check for " + mac);
                                        continue;
                                    }
                                    if (timestamp != null) {
                                        knownToBeUnknownBeacons.remove(mac);
                                    }
                                    RestResponse rr = restApi.lookupBeacon(mac);
                                    // A beacon that is found is added to the directory as pending
                                    // and reported. A null reply marks the MAC as unknown. A reply
                                    // that doesn't parse into a beacon is neither reported nor
                                    // remembered.
                                    if (rr != null) {
                                        b = Beacon.fromJson(rr.getData());
                                        if (b != null) {
                                            Controller.api().addPendingPubToPersonalDirectory(b);
                                            nearbyBeacons.add(b);
                                        }
                                    }
                                    else {
                                        knownToBeUnknownBeacons.put(mac, Utils.currentTimestamp());
                                    }
                                }
                            }
                            uberCloudAdapter.reportNearByBeacons(UserProfile.getInstance().myUser(), recentLocation, nearbyBeacons);
                            Log.i(TAG, "Nearby places updated on cloud and locally to " + nearbyBeacons.toString());
                            uberCloudAdapter.updateMqttSubscriptions();
                        }
                    }
                }
            }
            catch (NetworkErrorException ne) {
                ne.printStackTrace();
            }

            Log.i(TAG, "Ending scan after " + (System.currentTimeMillis() - startTime) +
                    " msec, num active scans: " + BeaconScanner.getNumClients());


            // Whichever of the two parts finishes last ends the cycle and reschedules; if the main
            // pass is still running, it does that instead.
            if (servicesRunning.decrementAndGet() == 0) {
                endPeriodicExecute();
            }
        }
    }

    // counts the parts of a periodic execute still running: the scan and the main pass
    private AtomicInteger servicesRunning = new AtomicInteger(0);

    /**
     * Maps each MAC to the time a server lookup for it returned nothing; read and written only in
     * ScanHandler.
     */
    private Map<String, Long> knownToBeUnknownBeacons = new HashMap<>();

    /**
     * Registered in onCreate with LISTEN_CALL_STATE; only the ringing state is acted on, and
     * nothing happens when photosOnMapOnly is set.
     */
    private class CallStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            if (! Constants.photosOnMapOnly()) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        TimeLineApiImpl.getInstance().addEvent(new IncomingCallEvent(Utils.currentTimestamp(), incomingNumber));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // When services are disabled, leaves the thread, handler, scanner and listener unset.
        if (Constants.servicesDisabled()) {
            Assertions.failed("Creating service while disabled");
            return;
        }
        Log.i(TAG, "Creating combined service");
        if (Utils.debugInstance()) {
            Toast.makeText(this, "Creating combined service", Toast.LENGTH_SHORT).show();
        }

        // Background-priority thread whose looper runs ScanHandler, keeping scan processing off
        // the main thread.
        HandlerThread thread = new HandlerThread("CombinedService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        scanHandler = new ScanHandler(serviceLooper);
        beaconScanner = BeaconScanner.getInstance();
        tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Set once here, so the elapsed times logged at the end of each scan and cycle count from
        // service creation.
        startTime = System.currentTimeMillis();
    }

    /**
     * Foreground takes priority over motion: a foreground app gets 10 s even when moving.
     * Otherwise moving gives 1 min, still in daytime gives 3 min, and any other motion state gives
     * 10 min.
     */
    public static long getServiceInterval() {
        return
                App.getCurrentInteractionState() == App.InteractionState.FOREGROUND ? SERVICE_INTERVAL_WHEN_IN_FOREGROUND :
                App.getCurrentMotionState() == App.MotionState.MOVING ? SERVICE_INTERVAL_WHEN_MOVING :
                App.getCurrentMotionState() == App.MotionState.STILL_DAYTIME ? SERVICE_INTERVAL_WHEN_STILL_DAYTIME :
                SERVICE_INTERVAL_WHEN_STILL_NIGHTTIME;
    }

    /**
     * Always replaces any existing timer. With isTimerInProgress false the first run is immediate;
     * with true it waits one interval. The repeat period is read now, so a state change takes
     * effect only at the next reschedule.
     */
    private void scheduleTimer(boolean isTimerInProgress) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (Constants.servicesDisabled()) {
            Assertions.failed("Scheduling periodic executes while services disabled");
            return;
        }

        timer = new Timer();
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    periodicExecute();
                }
            },
            isTimerInProgress ? getServiceInterval() : 0,
            getServiceInterval());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Constants.servicesDisabled()) {
            Assertions.failed("Starting service while disabled");
            return Service.START_NOT_STICKY;
        }

        // A repeated start leaves the running timer alone, so extra start commands don't add
        // cycles; START_STICKY asks Android to recreate the service if it is killed.
        if (timer == null) {
            if (Utils.debugInstance()) {
                Toast.makeText(this, "Starting combined service", Toast.LENGTH_SHORT).show();
            }
            scheduleTimer(false);
        }
        else {
            if (Utils.debugInstance()) {
                Toast.makeText(this, "Combined service is already running", Toast.LENGTH_SHORT).show();
            }
            Log.i(TAG, "Combined service is already running");
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void periodicExecute() {
        if (Constants.servicesDisabled()) {
            Assertions.failed("Periodic execute while service disabled");
            return;
        }

        // Claims the cycle by moving the count from 0 to 2, one for the scan and one for this
        // pass; if a cycle is still in progress, this one is skipped instead of overlapping it.
        if (! servicesRunning.compareAndSet(0, 2)) {
            Log.i(TAG, "Periodic execute is already running");
            Controller.api().skippingPeriodicExecute();
            return;
        }
        Controller.api().startingPeriodicExecute();

        Controller.api().reportSelfLocation();

        if (Constants.thingsOn()) {

            Log.i(TAG, "Starting scan, num active: " + BeaconScanner.getNumClients());
            beaconScanner.startScan();
            // The scan runs for 5000 ms before ScanHandler stops it; handleMessage doesn't read
            // the message value.
            scanHandler.sendEmptyMessageDelayed(0, 5000);
        }
        else {
            // With no scan, its share is given up at once, so this pass alone ends the cycle.
            servicesRunning.decrementAndGet();
        }

        CachedUserAndBeaconLocations.getInstance().refreshLocationsIfNeeded();
        Controller.api().syncWithCloudIfItsTime();

        // Whichever part ends last, this pass or ScanHandler, calls endPeriodicExecute once.
        if (servicesRunning.decrementAndGet() == 0) {
            endPeriodicExecute();
        }
    }

    private void endPeriodicExecute() {
        Controller.api().endingPeriodicExecute();
        Log.i(TAG, "Ending periodic execute after " + (System.currentTimeMillis() - startTime) + " msec");
        // Rescheduling with a full interval delay means the next cycle starts one interval after
        // this one ends, not after it began.
        scheduleTimer(true);
    }

    @Override
    public void onDestroy() {
        if (Utils.debugInstance()) {
            Toast.makeText(this, "Destroying combined service", Toast.LENGTH_LONG).show();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Drops a scan still pending, which would otherwise release its client a second time and
        // schedule the timer again after this; its client is released below.
        if (serviceLooper != null) {
            serviceLooper.quit();
        }

        // Releases the scan a pending cycle would have stopped, since the quit looper won't run
        // ScanHandler.
        if (BeaconScanner.getNumClients() > 0) {
            beaconScanner.stopScan();
        }

        if (tm != null) {
            // LISTEN_NONE removes the call-state listener registered in onCreate.
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }

        Log.i(TAG, "Destroying combined service");
    }
}
