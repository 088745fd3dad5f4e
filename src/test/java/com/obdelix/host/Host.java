/*
 * Runs MainActivity under Robolectric and stands in for the web page, the system and the device:
 * call posts a message to the bridge's androidBridge interface, fix injects GPS locations, pass
 * moves the main looper's clock forward, and answer replies to the last permission request. Each
 * of these ends in settle, which waits for the bridge's worker, runs the main looper, starts or
 * destroys the services requested and takes the newest JavaScript the bridge evaluated as the
 * reply. session turns lines from standard input into the same calls, and main runs it as a JUnit
 * test.
 */
package com.obdelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.obdelix.app.MainActivity;
import com.obdelix.backend.Backend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Android host on Robolectric: opens MainActivity with the real Capacitor bridge and plays the
 * page, the system and the device, for the start command (main, README) and the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Group 1 is the plugin id, group 2 the method and group 3 the rest of the line as JSON
     * options; "LocationTracking.startTracking {"driverId":"D7"}" gives LocationTracking,
     * startTracking and the JSON.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");

    /**
     * Started in the field initializer, so its port is known when the constructor publishes the
     * URL.
     */
    public final Backend backend = new Backend();
    public final MainActivity activity;
    private final Application application = RuntimeEnvironment.getApplication();
    private final Bridge bridge;
    /**
     * Services that are running, keyed by class name; runServices adds them on their first start
     * and removes them when stopped.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The reply settle returned last, so that a reply seen again is not reported twice.
     */
    private String lastReply;
    /**
     * Incremented before each message, so every call carries a distinct callback id starting at 1.
     */
    private int callbackId;

    /**
     * Runs the session test with JUnit, prints each failure's trace, and exits with 0 only on
     * success.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public Host() throws Exception {
        // Publishes the loopback backend's address as the backend.url system property before
        // MainActivity is built.
        System.setProperty("backend.url", backend.url());
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        // Robolectric has no WebView package of its own, so the bridge is given one with a version
        // to read.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup takes the activity through create, start and resume, which builds the bridge.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    @Test
    public void session() throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Each line is echoed; a line matching no form, including a blank one, does nothing.
        for (String line; (line = input.readLine()) != null; ) {
            System.out.println("> " + line);
            String[] words = line.trim().split("\\s+");
            Matcher call = CALL.matcher(line.trim());
            String reply = null;
            if (call.matches()) {
                // An empty rest of the line becomes the empty options object "{}".
                reply = call(call.group(1), call.group(2), call.group(3).isEmpty() ? "{}" : call.group(3));
            } else if (words[0].equals("allow") || words[0].equals("deny")) {
                reply = answer(words[0].equals("allow"));
            } else if (words[0].equals("fix")) {
                fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]));
                // Waits up to 2 s for the backend to take the fix, so its output is printed before
                // the next line; the location itself is discarded.
                backend.received.poll(2, TimeUnit.SECONDS);
            } else if (words[0].equals("wait")) {
                pass(Duration.ofSeconds(Long.parseLong(words[1])));
            }
            if (reply != null) {
                System.out.println("reply: " + reply);
            }
        }
    }

    /** Returns the bridge's reply, or null while none has come. */
    public String call(String pluginId, String methodName, String options) throws Exception {
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return settle();
    }

    /**
     * Gives null when no permission was ever requested; otherwise every requested permission gets
     * the same result.
     */
    public String answer(boolean allow) throws Exception {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return null;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granted in the shadow application before the result is delivered, so permission
            // checks made while handling it see the grant.
            shadowOf(application).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    public void fix(double latitude, double longitude, float accuracy) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Delivered to the listeners registered on LocationManager; the settle result is
        // discarded.
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    public void pass(Duration time) throws Exception {
        // Moves the main looper's clock forward by the given time and runs the tasks that fall due
        // in it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    public Service running(Class<? extends Service> serviceClass) {
        // Null when the service was never started or has been stopped.
        ServiceController<? extends Service> service = services.get(serviceClass.getName());
        return service == null ? null : service.get();
    }

    private String settle() throws Exception {
        CountDownLatch pluginsDone = new CountDownLatch(1);
        // Because the bridge's tasks run one after another, waiting for this one means plugin work
        // queued before it has finished.
        bridge.execute(pluginsDone::countDown);
        pluginsDone.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        String reply = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Null when nothing was evaluated yet or the newest script is the one already reported.
        if (reply == null || reply.equals(lastReply)) {
            return null;
        }
        lastReply = reply;
        // Keeps what lies between the first '(' and the last ')'; for f({"a":1}) that is {"a":1}.
        return reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')'));
    }

    private void runServices() throws Exception {
        Intent intent;
        // Drains every start request: the first start of a class builds and creates the service,
        // and every request, first or not, then delivers onStartCommand with start id 1.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
                // Prints the title and text of the foreground notification the service posted
                // while being created.
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            // A stop request for a service that is not running is ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Runs the main looper tasks that starting or destroying the services posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric has no WebView provider: the bridge gets a plain ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // The controller's settings are null and any service worker client is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
