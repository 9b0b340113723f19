/*
 * An activity that adds no behavior to what Activity already provides.
 */
package com.veldevel.Misc.LocationDev;

import android.app.Activity;

public class LocationActivity extends Activity {
}
