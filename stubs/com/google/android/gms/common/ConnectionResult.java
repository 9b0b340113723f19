// Stand-in for Google Play services' ConnectionResult: the stand-in services are always present.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
