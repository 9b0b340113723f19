/*
 * Callback that receives a resolved Address once it is ready.
 */
package com.veldevel.Common;

import android.location.Address;

public interface AddressReadyCallback {
    public void onAddressReady(Address address);
}
