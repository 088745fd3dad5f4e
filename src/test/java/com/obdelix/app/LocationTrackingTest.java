/*
 * Drives the location tracking plugin through the Host's real bridge and checks its replies, its
 * foreground service, the fixes the loopback backend receives and the permission answers. JUnit
 * makes a new instance for each test, so each test gets a fresh Host with its own activity,
 * services and backend queue.
 */
package com.obdelix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import com.obdelix.app.plugins.LocationTrackingService;
import com.obdelix.host.Host;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private static final String D7 = "{\"driverId\":\"D7\"}";
    private final Host host = new Host();

    /**
     * Declared because the Host field initializer throws a checked exception, which every
     * constructor must then declare.
     */
    public LocationTrackingTest() throws Exception {
    }

    /**
     * The reply is the JSON between the parentheses of the bridge's last evaluated call; a call
     * still waiting, such as a permission request, gives null.
     */
    private JSONObject call(String method, String options) throws Exception {
        return new JSONObject(host.call("LocationTracking", method, options));
    }

    /**
     * Waits up to the given seconds for the next location the backend took, and gives null if none
     * came.
     */
    private JSONObject received(long seconds) throws Exception {
        return host.backend.received.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void mainActivityOpensWithTheBridgeAndTheRegisteredPlugin() {
        assertNotNull(host.activity.getBridge().getPlugin("LocationTracking"));
    }

    @Test
    public void startTrackingStartsTheServiceWithItsOngoingNotification() throws Exception {
        assertTrue(call("startTracking", D7).getBoolean("success"));
        // The service is only known to the Host after settle has run the started services, which
        // call already did.
        var service = host.running(LocationTrackingService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("🚛 Rastreando tu ubicación", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The foreground notification's channel must exist in the service's NotificationManager,
        // not just be named.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void startTrackingRejectsAnEmptyDriverIdAndStartsNothing() throws Exception {
        JSONObject reply = call("startTracking", "{\"driverId\":\"\"}");
        assertEquals("Driver ID es requerido", reply.getJSONObject("error").getString("message"));
        assertNull(host.running(LocationTrackingService.class));
    }

    @Test
    public void fixesReachTheBackendAtTheDriversPathAtMostOnceEvery30Seconds() throws Exception {
        call("startTracking", D7);
        host.fix(40.4168, -3.7038, 5);
        JSONObject location = received(10);
        assertEquals("D7", location.getString("driverId"));
        assertEquals(40.4168, location.getDouble("latitude"), 0);
        assertEquals(-3.7038, location.getDouble("longitude"), 0);
        assertEquals(5, location.getDouble("accuracy"), 0);
        host.pass(Duration.ofSeconds(29));
        host.fix(2, 2, 5);
        host.pass(Duration.ofSeconds(1));
        host.fix(3, 3, 5);
        // Trace: the first fix at 0 s is sent; the fix at 29 s falls inside 30 s and is dropped;
        // the fix at 30 s is sent, so the next location received has latitude 3, not 2.
        assertEquals(3, received(10).getDouble("latitude"), 0);
    }

    @Test
    public void stopTrackingStopsTheServiceAndNoFixIsSent() throws Exception {
        call("startTracking", D7);
        // Starting twice and stopping once must still leave no service running.
        call("startTracking", D7);
        assertTrue(call("stopTracking", "{}").getBoolean("success"));
        assertNull(host.running(LocationTrackingService.class));
        host.pass(Duration.ofSeconds(30));
        host.fix(1, 1, 5);
        // Even after 30 s have passed, no fix arrives within 2 s.
        assertNull(received(2));
    }

    @Test
    public void checkPermissionsAnswersFromThePermissionState() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject state = call("checkPermissions", "{}").getJSONObject("data");
        assertEquals("granted", state.getString("fineLocation"));
        // Only fine location was granted, so background location stays denied.
        assertEquals("denied", state.getString("backgroundLocation"));
    }

    @Test
    public void backgroundPermissionAllowedAnswersGranted() throws Exception {
        // No reply yet, because the plugin waits for the answer to the background permission
        // request.
        assertNull(host.call("LocationTracking", "requestBackgroundPermission", "{}"));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(new JSONObject(host.answer(true)).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void backgroundPermissionDeniedAnswersNotGranted() throws Exception {
        host.call("LocationTracking", "requestBackgroundPermission", "{}");
        assertFalse(new JSONObject(host.answer(false)).getJSONObject("data").getBoolean("granted"));
    }
}
