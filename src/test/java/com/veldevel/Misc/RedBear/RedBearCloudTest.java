/*
 * Drives RedBearSandboxActivity with its NetworkWrapper replaced by a proxy whose string channel
 * is the in-memory commands list. The proxy's clearStrChannel blocks until the cleared latch is
 * released, so each test decides when the screen may get past clearing. getCurrentStrIndex counts
 * polls and reports the list size, and getStr returns 1-based entries. RBLService's binder is
 * registered for bindService before the activity is built, so the screen can bind to its device
 * service.
 */
package com.veldevel.Misc.RedBear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.widget.TextView;

import com.veldevel.AppRun;
import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The RedBear screen driven from the cloud channel (here a list of commands) and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class RedBearCloudTest {
    /**
     * The test appends while the proxy reads, possibly from another thread; a copy-on-write list
     * lets both go ahead without locking.
     */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    /**
     * A count of one: every clearStrChannel call waits until the test counts it down.
     */
    private final CountDownLatch cleared = new CountDownLatch(1);
    /**
     * Volatile, so a count made on another thread is seen by the final assertion.
     */
    private volatile int polls;

    /** The screen, created with the channel in place of the AppEngine one, and its device service bound. */
    private ActivityController<RedBearSandboxActivity> open() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), RBLService.class),
                Robolectric.buildService(RBLService.class).create().get().onBind(null));
        ActivityController<RedBearSandboxActivity> controller = Robolectric.buildActivity(RedBearSandboxActivity.class).create();
        controller.get().networkWrapper = (NetworkWrapper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NetworkWrapper.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "clearStrChannel": cleared.await(); return null;
                case "getCurrentStrIndex": polls++; return commands.size();
                // Index 1 maps to the first command.
                case "getStr": return commands.get((Integer) args[0] - 1);
                default: return null;
            }
        });
        return controller;
    }

    private String shown(RedBearSandboxActivity activity) {
        return ((TextView) activity.findViewById(R.id.mac_address)).getText().toString();
    }

    @Test
    public void cloudCommandsBeforeAnyDeviceTellTheUserWhatIsMissing() throws Exception {
        RedBearSandboxActivity activity = open().start().resume().visible().get();
        // Releasing the latch lets clearing finish, after which the screen may poll for commands.
        cleared.countDown();
        commands.add("cloudBleControlCmd_Connect");
        AppRun.waitFor(1000);
        // Connect before any scan asks whether the user is scanning.
        assertEquals("Are you scanning?", shown(activity));
        commands.add("cloudBleControlCmd_On");
        AppRun.waitFor(1000);
        // With a device still missing, the On command asks whether the user is connected.
        assertEquals("Are you connected?", shown(activity));
    }

    @Test
    public void scanningTwiceLeavesNoReceiverBehind() throws Exception {
        ActivityController<RedBearSandboxActivity> controller = open().start().resume().visible();
        cleared.countDown();
        controller.get().findViewById(R.id.scan_button).performClick();
        // Two scans in a row must not leave a Bluetooth discovery receiver registered after
        // destroy.
        controller.get().findViewById(R.id.scan_button).performClick();
        AppRun.waitFor(0);
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(receiver.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND));
    }

    @Test
    public void stoppedBeforeTheChannelIsClearedItDoesNotPoll() throws Exception {
        ActivityController<RedBearSandboxActivity> controller = open().start();
        AppRun.waitFor(0);
        // Stopped while clearStrChannel still blocks, so once the latch is released no poll should
        // follow.
        controller.stop();
        cleared.countDown();
        AppRun.waitFor(1000);
        // Zero after a full second means the stop took effect before any getCurrentStrIndex call.
        assertEquals(0, polls);
    }
}
