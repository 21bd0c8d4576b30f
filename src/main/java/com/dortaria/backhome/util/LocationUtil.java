/*
 * Static helpers around device location: they report whether location permission is held and
 * whether a location provider is on, and open the system screens where the user can change either.
 * No state is kept, so a caller checks permission and providers first and, on failure, sends the
 * user to the matching settings screen.
 */
package com.dortaria.backhome.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;

import timber.log.Timber;

public class LocationUtil {

    private LocationUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Started for a result so the caller's onActivityResult, matched by requestCode, can recheck
     * the providers once the user returns.
     */
    public static void openLocationSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openAppSettings(Context context) {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the general settings screen, reusing the same intent and flags, when
            // no app-details screen can be found; a second failure is only logged.
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                context.startActivity(intent);
            } catch (Exception e1) {
                Timber.e(e1);
            }
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsExist = false;
        if (lm != null) {
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either provider is enough: with GPS off but network location on, this returns true;
            // a missing LocationManager yields false.
            gpsExist = gpsEnabled || networkEnabled;
        }
        return gpsExist;
    }

    public static boolean checkLocationPermissionGranted(Context context) {
        int fineResult = PermissionChecker.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION,
                android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
        boolean fineLocGranted = (fineResult == PermissionChecker.PERMISSION_GRANTED);
        int coarseResult = PermissionChecker.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION,
                android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
        boolean coarseLocGranted = (coarseResult == PermissionChecker.PERMISSION_GRANTED);
        // Coarse alone is accepted, so true does not guarantee precise location.
        return fineLocGranted || coarseLocGranted;
    }
}
