/*
 * Checks that BleReceiver shows the entry at the current index of the relay channel for the MAC in
 * its filter. The activity is created, and its networkWrapper is replaced by a proxy over an
 * in-memory map before it starts. The filter and sniffing are then set through its buttons.
 */
package com.veldevel.Misc.BleOverCloud;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.veldevel.AppRun;
import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** BleReceiver shows the newest value that BleSniffer relayed for the device named in its filter. */
@RunWith(RobolectricTestRunner.class)
public class BleReceiverTest {
    @Test
    public void anotherDeviceIsShownFromItsFirstValue() throws Exception {
        // the relay channels, as BleSniffer fills them: one device seen three times, another once
        Map<String, List<String>> channels = new HashMap<>();
        channels.put("rssi-relay:AA:AA:AA:AA:AA:AA", Arrays.asList("-60", "-61", "-62"));
        channels.put("rssi-relay:BB:BB:BB:BB:BB:BB", Collections.singletonList("-70"));
        ActivityController<BleReceiver> controller = Robolectric.buildActivity(BleReceiver.class).create();
        BleReceiver receiver = controller.get();
        // The proxy answers getCurrentStrIndex with the channel's list size, or 0 for an unknown
        // channel. It answers getStr with the 1-based entry, so getStr(3, the AA channel) gives
        // -62. Every other call returns null.
        receiver.networkWrapper = (NetworkWrapper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NetworkWrapper.class}, (proxy, method, args) ->
                method.getName().equals("getCurrentStrIndex") ? channels.getOrDefault(args[0], Collections.emptyList()).size()
                        : method.getName().equals("getStr") ? channels.get(args[1]).get((Integer) args[0] - 1) : null);
        controller.start().resume().visible();
        TextView shown = receiver.findViewById(R.id.textView);

        ((EditText) receiver.findViewById(R.id.editText)).setText("AA:AA:AA:AA:AA:AA");
        receiver.findViewById(R.id.setMacFilterButton).performClick();
        receiver.findViewById(R.id.startSniffingButton).performClick();
        AppRun.waitFor(500);
        // AA's current index is 3, so its third value is shown.
        assertEquals("-62", shown.getText().toString());

        ((EditText) receiver.findViewById(R.id.editText)).setText("BB:BB:BB:BB:BB:BB");
        receiver.findViewById(R.id.setMacFilterButton).performClick();
        AppRun.waitFor(1500);
        // Changing the filter alone, without pressing start again, switches the display to BB,
        // whose only value is shown.
        assertEquals("-70", shown.getText().toString());
        controller.pause().stop().destroy();
    }
}
