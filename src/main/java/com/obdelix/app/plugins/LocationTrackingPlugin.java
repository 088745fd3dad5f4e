/*
 * Exposes a Capacitor plugin named LocationTracking that starts and stops LocationTrackingService
 * and reports or requests location permissions for the web layer. startTracking passes the driver
 * ID to the service through an Intent extra, and stopTracking stops the same service class; the
 * service itself does all location work. Permission checks query the OS directly, while the
 * background request goes through Capacitor's alias mechanism and finishes in
 * backgroundLocationPermission. The public methods catch exceptions and turn them into rejections
 * carrying the exception message.
 */
package com.obdelix.app.plugins;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Declares the permissions Capacitor manages for this plugin; only the background entry has an
 * alias, which requestPermissionForAlias and getPermissionState use to find it.
 */
@CapacitorPlugin(
    name = "LocationTracking",
    permissions = {
        @Permission(strings = {Manifest.permission.ACCESS_FINE_LOCATION}),
        @Permission(strings = {Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = Manifest.permission.ACCESS_BACKGROUND_LOCATION, strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    }
)
public class LocationTrackingPlugin extends Plugin {
    private static final String TAG = "LocationTracking";

    @PluginMethod
    public void startTracking(PluginCall call) {
        try {
            String driverId = call.getString("driverId");

            // Null and empty IDs are both rejected before the service is touched.
            if (driverId == null || driverId.isEmpty()) {
                call.reject("Driver ID es requerido");
                return;
            }

            Log.d(TAG, "🚀 Iniciando servicio de tracking con driverId: " + driverId);

            // Iniciar el servicio de tracking
            Intent serviceIntent = new Intent(getContext(), LocationTrackingService.class);
            // The service reads this same extra key in onStartCommand, so the two names must stay
            // equal.
            serviceIntent.putExtra("driverId", driverId);

            // From Android 8 (API 26) a service that may start while the app is in the background
            // must be started as a foreground service; the service keeps its side by calling
            // startForeground in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(serviceIntent);
            } else {
                getContext().startService(serviceIntent);
            }

            // Resolves as soon as the start request is handed to the OS, not when location updates
            // actually begin.
            call.resolve();
            Log.d(TAG, "✅ Servicio de tracking iniciado correctamente");

        } catch (Exception e) {
            Log.e(TAG, "❌ Error iniciando tracking: " + e.getMessage());
            call.reject("Error iniciando tracking: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        try {
            Log.d(TAG, "🛑 Deteniendo servicio de tracking");

            Intent serviceIntent = new Intent(getContext(), LocationTrackingService.class);
            // stopService leads to the service's onDestroy, which removes its location callback.
            getContext().stopService(serviceIntent);

            call.resolve();
            Log.d(TAG, "✅ Servicio de tracking detenido");

        } catch (Exception e) {
            Log.e(TAG, "❌ Error deteniendo tracking: " + e.getMessage());
            call.reject("Error deteniendo tracking: " + e.getMessage());
        }
    }

    // Returns "granted" or "denied" strings under fineLocation and backgroundLocation; coarse
    // location is not reported.
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // ✅ Implementación propia del método (en lugar de super.checkPermissions())
        try {
            JSObject result = new JSObject();

            // Verificar permiso de ubicación precisa
            int fineLocation = getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean hasFineLocation = (fineLocation == PackageManager.PERMISSION_GRANTED);
            result.put("fineLocation", hasFineLocation ? "granted" : "denied");

            // Verificar permiso de ubicación en segundo plano
            boolean hasBackgroundLocation = false;
            // Background location became a separate permission in Android 10 (API 29).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int backgroundLocation = getContext().checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                hasBackgroundLocation = (backgroundLocation == PackageManager.PERMISSION_GRANTED);
            } else {
                // For example, on Android 9 with fine location granted, both keys read "granted".
                hasBackgroundLocation = hasFineLocation; // En Android <10 no se necesita permiso separado
            }
            result.put("backgroundLocation", hasBackgroundLocation ? "granted" : "denied");

            call.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "❌ Error verificando permisos: " + e.getMessage());
            call.reject("Error verificando permisos: " + e.getMessage());
        }
    }

    // Resolves with {granted: boolean}. On Android 10+ the call is handed to Capacitor, which
    // shows the system prompt and later invokes backgroundLocationPermission by that name, so this
    // branch does not resolve the call itself.
    @PluginMethod
    public void requestBackgroundPermission(PluginCall call) {
        try {
            Log.d(TAG, "📍 Solicitando permiso de ubicación en SEGUNDO PLANO...");

            // En Android 10+, el permiso de background se pide por separado
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ - solicitar ACCESS_BACKGROUND_LOCATION
                requestPermissionForAlias(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    call,
                    "backgroundLocationPermission"
                );
            } else {
                // Android < 10 - el permiso de background está implícito
                Log.d(TAG, "✅ Android <10 - permiso de segundo plano implícito");
                // Resolves true right away without checking whether fine location is granted.
                JSObject result = new JSObject();
                result.put("granted", true);
                call.resolve(result);
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Error solicitando permiso segundo plano: " + e.getMessage());
            call.reject("Error solicitando permiso de segundo plano: " + e.getMessage());
        }
    }

    // Found by the string passed to requestPermissionForAlias, so renaming it requires changing
    // both places; it reads the alias state after the user answers.
    @PermissionCallback
    private void backgroundLocationPermission(PluginCall call) {
        JSObject result = new JSObject();

        // Verificar si el permiso fue concedido
        if (getPermissionState(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PermissionState.GRANTED) {
            Log.d(TAG, "✅ Permiso de segundo plano CONCEDIDO");
            result.put("granted", true);
        } else {
            Log.w(TAG, "⚠️ Permiso de segundo plano DENEGADO");
            result.put("granted", false);
        }

        call.resolve(result);
    }
}
