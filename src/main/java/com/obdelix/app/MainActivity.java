/*
 * Opens the Capacitor bridge activity, registering the location tracking plugin before
 * super.onCreate builds the bridge.
 */
package com.obdelix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.obdelix.app.plugins.LocationTrackingPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LocationTrackingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
