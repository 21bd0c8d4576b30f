// Stand-in for Tencent Location SDK (com.tencent.map.geolocation): no location service here. The fix comes from the
// manifest meta-data "stub.location.fix" ("lat,lng"). requestLocationUpdates posts one onLocationChanged on the main
// looper: that fix with error 0, or error 404 "no fix" when the setting is absent or unreadable. removeUpdates stops
// a pending delivery.
package com.tencent.map.geolocation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class TencentLocationManager {

    static final String META_FIX = "stub.location.fix";

    private static TencentLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<TencentLocationListener> listeners = new HashSet<>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        listeners.add(listener);
        final TencentLocation fix = readFix();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    return;
                }
                if (fix != null) {
                    listener.onLocationChanged(fix, TencentLocation.ERROR_OK, "");
                } else {
                    listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no fix");
                }
            }
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        listeners.remove(listener);
    }

    private TencentLocation readFix() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(META_FIX);
            if (value == null) {
                return null;
            }
            String[] parts = String.valueOf(value).split(",");
            if (parts.length != 2) {
                return null;
            }
            return new Fix(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return null;
        }
    }

    private static final class Fix implements TencentLocation {
        private final double latitude;
        private final double longitude;

        Fix(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public String getAddress() {
            return "";
        }
    }
}
