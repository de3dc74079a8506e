/*
 * Robolectric tests of the launcher's SplashActivity. They check how permission answers choose
 * between the map and the exit dialog, the logo buttons' market links and the terms screen. answer
 * replays the system's permission callback with request code 100 for the two permissions in
 * PERMISSIONS; AppTour reuses both.
 */
package com.jalvono.anchoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher: splash screen, permission request, exit dialog, market links, terms of use and the
 * map screen's shell.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The order matters: answer pairs each result with the permission at the same index, so the
     * second result is always the location answer.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The user's answer to the permission request, delivered the way the system delivers it. */
    static void answer(SplashActivity splash, int... grants) {
        // The extras hold names and results as parallel arrays, the same shape the system's
        // permission request returns.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        // Delivered as an activity result under the framework's key for permission requests, so
        // the activity receives it as a permission result with code 100.
        shadowOf(splash).internalCallDispatchActivityResult("@android:requestPermissions:", 100, Activity.RESULT_OK, data);
    }

    @Test
    public void okOpensTheMapScreenOnceLocationIsGranted() {
        SplashActivity splash = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Storage is denied but location is granted, and no dialog appears: only the location
        // result decides here.
        answer(splash, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertNull(ShadowDialog.getLatestDialog());

        splash.findViewById(R.id.fab_ok).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        new ServiceHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportActionBar());
        for (int id : new int[]{R.id.toolbar, R.id.nav_view, R.id.mapview, R.id.fab_anchor, R.id.fab_mylocation, R.id.fab_layer}) {
            assertNotNull(main.findViewById(id));
        }
    }

    @Test
    public void deniedLocationShowsTheExitDialogAndOkAsksAgainWithoutOpeningTheMap() {
        SplashActivity splash = launch();
        // The reverse case, with location denied, shows the exit dialog with the message for
        // denied permissions.
        answer(splash, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(splash.getString(R.string.msg_confirm_deny_multiple_permissions),
                ((TextView) exit.findViewById(R.id.TexViewMessage)).getText().toString());
        ShadowActivity.PermissionsRequest before = shadowOf(splash).getLastRequestedPermission();
        // No closes the dialog and asks again, so a new request with code 100 replaces the last
        // one.
        exit.findViewById(R.id.buttonNo).performClick();
        assertFalse(exit.isShowing());
        assertNotSame(before, shadowOf(splash).getLastRequestedPermission());
        assertEquals(100, shadowOf(splash).getLastRequestedPermission().requestCode);

        answer(splash, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        exit = ShadowDialog.getLatestDialog();
        before = shadowOf(splash).getLastRequestedPermission();
        // Ok closes the dialog without making a new request.
        exit.findViewById(R.id.buttonOk).performClick();
        assertFalse(exit.isShowing());
        assertSame(before, shadowOf(splash).getLastRequestedPermission());

        // Drains the intents recorded by the earlier requests, so the next one read comes from the
        // OK click.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // the earlier permission requests
        }
        splash.findViewById(R.id.fab_ok).performClick();
        // With location still denied, OK starts only a new permission request and no map activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNotSame(before, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void logosOpenTheMarketSearchAndTermsOpenScrollingText() {
        SplashActivity splash = launch();
        for (int id : new int[]{R.id.imageButton_logo1, R.id.imageButton_logo2, R.id.imageButton_logo3}) {
            splash.findViewById(id).performClick();
            Intent market = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://search?q=pub:JalvoNo", market.getDataString());
        }
        // With checkActivities on, starting an intent that nothing handles throws. The clicks
        // below still complete and the splash keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles market:
        for (int id : new int[]{R.id.imageButton_logo1, R.id.imageButton_logo2, R.id.imageButton_logo3}) {
            splash.findViewById(id).performClick();
        }
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.button_terms_of_use).performClick();
        Intent terms = shadowOf(splash).getNextStartedActivity();
        assertEquals(ShowTermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
        TextView text = Robolectric.buildActivity(ShowTermsOfUseActivity.class, terms).setup().get()
                .findViewById(R.id.textView_terms_of_use);
        assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
        // The terms text is long, over 1000 characters, and scrolls inside its view.
        assertTrue(text.getText().length() > 1000);
    }
}
