package com.jalvono.anchoralarm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher and saves a PNG of each screen it opens (mvn test -Dtest=AppTour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppTour {

    @Test
    public void tour() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Screens.save(splash, "01-splash");

        splash.findViewById(R.id.button_terms_of_use).performClick();
        Intent terms = shadowOf(splash).getNextStartedActivity();
        Screens.save(Robolectric.buildActivity(ShowTermsOfUseActivity.class, terms).setup().get(), "02-terms");

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        splash.onRequestPermissionsResult(100, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        splash.findViewById(R.id.fab_ok).performClick();
        Intent mainIntent = shadowOf(splash).getNextStartedActivity();

        ServiceHost host = new ServiceHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        host.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(main, "03-map-first-start");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.2965);
        fix.setLongitude(5.3698);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(main, "04-map-position");
    }
}
