/*
 * Runs a foreground service that receives fused location fixes and posts them, at most one per 30
 * seconds, as JSON to a per-driver backend endpoint. onCreate prepares the location client and
 * shows the ongoing notification; onStartCommand stores the driver ID from the Intent and
 * registers a single LocationCallback, replacing any earlier one. Each fix goes through
 * sendLocationToBackend, which throttles on lastUpdateTime and performs the HTTP POST on a new
 * thread. onDestroy unregisters the callback.
 */
package com.obdelix.app.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LocationTrackingService extends Service {
    private static final String TAG = "LocationTrackingService";
    private static final String CHANNEL_ID = "location_tracking_channel";
    private static final int NOTIFICATION_ID = 12345;
    /**
     * Used both as the requested update interval and as the minimum gap between backend posts.
     */
    private static final long UPDATE_INTERVAL = 30000; // 30 segundos

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private String driverId;
    private Handler rateLimitHandler;
    /**
     * Starts at 0 so the first fix is always sent; written only by sendLocationToBackend.
     */
    private long lastUpdateTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "🔧 Servicio de tracking creado");

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        rateLimitHandler = new Handler(Looper.getMainLooper());

        createNotificationChannel();
        // Done in onCreate so it follows startForegroundService promptly; Android stops an app
        // whose foreground service does not call startForeground within a short window.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system passes when recreating a sticky service, leaves driverId
        // and the location registration untouched.
        if (intent != null) {
            driverId = intent.getStringExtra("driverId");
            Log.d(TAG, "🚀 Iniciando tracking para driverId: " + driverId);
            startLocationUpdates();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        // Asks for high-accuracy fixes every 30 s, accepting them as often as every 15 s.
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(15000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Every startTracking call reaches onStartCommand again; removing the previous callback
        // keeps a single registration so fixes are not delivered twice.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    Log.w(TAG, "⚠️ LocationResult es null");
                    return;
                }

                // When several fixes arrive batched, only the newest is sent.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    Log.d(TAG, "📍 Nueva ubicación: " + location.getLatitude() + ", " + location.getLongitude());
                    sendLocationToBackend(location);
                }
            }
        };

        try {
            // Callbacks run on the main looper, so sendLocationToBackend is entered serially and
            // its lastUpdateTime check is not run concurrently.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            Log.d(TAG, "✅ Actualizaciones de ubicación iniciadas");
        } catch (SecurityException e) {
            Log.e(TAG, "❌ Error de permisos al solicitar actualizaciones: " + e.getMessage());
        }
    }

    private void sendLocationToBackend(Location location) {
        // Rate limiting - evitar enviar demasiadas requests
        long currentTime = System.currentTimeMillis();
        // Example: fixes at 0 s, 15 s and 30 s after the first; the first is sent, 15 s is dropped
        // (15000 < 30000), and 30 s is sent since 30000 < 30000 is false.
        if (currentTime - lastUpdateTime < UPDATE_INTERVAL) {
            Log.d(TAG, "⏭️ Rate limit - Esperando antes de enviar");
            return;
        }

        // Stamped before the request runs, so a failed post still uses up the 30-second slot.
        lastUpdateTime = currentTime;

        // Enviar al backend
        new Thread(() -> {
            try {
                // Base URL comes from the JVM system property backend.url with a fallback;
                // driverId is inserted into the path as given.
                URL url = new URL(System.getProperty("backend.url", "https://api.example") + "/v1/drivers/" + driverId + "/location");
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("latitude", location.getLatitude());
                jsonBody.put("longitude", location.getLongitude());
                jsonBody.put("accuracy", location.getAccuracy());
                // Send time in epoch milliseconds, not the time of the fix.
                jsonBody.put("timestamp", System.currentTimeMillis());

                Log.d(TAG, "🌐 Enviando al backend URL: " + url.toString());
                Log.d(TAG, "🌐 Payload JSON: " + jsonBody.toString());

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                os.write(jsonBody.toString().getBytes());
                os.flush();
                os.close();

                // getResponseCode sends the request and blocks until the status arrives; only 200
                // and 201 count as success.
                int responseCode = connection.getResponseCode();

                // Verificar si fue exitoso (200 o 201)
                if (responseCode == 200 || responseCode == 201) {
                    Log.d(TAG, "✅ Ubicación enviada al backend: " + location.getLatitude() + ", " + location.getLongitude());
                } else {
                    Log.e(TAG, "❌ Error del backend: código " + responseCode);
                }
                connection.disconnect();

            } catch (Exception e) {
                // Failures are only logged; the fix is not retried.
                Log.e(TAG, "❌ Error enviando ubicación al backend: " + e.getMessage());
            }
        }).start();
    }

    private void createNotificationChannel() {
        // Notification channels exist from Android 8; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Rastreo de Ubicación",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Rastreando tu ubicación para entregas en tiempo real");

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        // setOngoing keeps the user from swiping it away; the low priority applies on devices
        // below Android 8, where channels are absent.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🚛 Rastreando tu ubicación")
                .setContentText("Tu ubicación se está compartiendo para entregas activas")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The checks cover a destroy that happens before onStartCommand ever registered a
        // callback.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            Log.d(TAG, "🛑 Servicio de tracking detenido");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
