package com.veldevel.Common;

import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;

/**
 * Logging of events to cloud
 *
 * Other client modules call the 'log' method, and the label is transmitted on a background thread
 */
public class CloudLogger {


    public static void log(String label) {
        // Each label gets its own thread, so the caller never blocks while the adapter is
        // obtained.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UberCloudAdapter ca = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
                // With no adapter the label is dropped, and a send error is only printed, never
                // reported back to the caller.
                if (ca!=null) {
                    try {
                        ca.logActionWithDetails(label);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

}
