/*
 * Serves as the launch screen: it asks for storage and fine location permissions, shows the
 * welcome layout with a terms button, an OK button and three logo links, and opens MainActivity
 * only once permission is in place. onCreate locks portrait and starts the permission check, while
 * onResume sets the shared fields and rebuilds the layout and listeners. The permissionsGranted
 * flag joins the steps: the permission check or the permission result sets it, and the OK button
 * reads it. If location is denied, a dialog lets the user close it or ask again, and a new request
 * comes back through the same result handler.
 */
package com.jalvono.anchoralarm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SplashActivity extends Activity {

    static {
        Logger.getLogger(SplashActivity.class);
    }

    private static final String TAG = SplashActivity.class.getSimpleName();
    private SharedPreferences preferences;
    private Activity activity;
    private Context context;
    /**
     * Stays false until both permissions are already granted at a check, or a permission result
     * grants fine location; the OK button opens MainActivity only when it is true.
     */
    private boolean permissionsGranted = false;

    /**
     * By default: ask several permissions at the same time
     */
    private void checkPermissions() {
        // ==================================================================
        // Asking permission the Android M way
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);


        // Each check returns 0 when granted and -1 when denied, so the sum is 0 only if both are
        // granted; one denial gives -1 and two give -2.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No need for additional user explanation for this basic permission request.
            // The callback method onRequestPermissionsResult() gives the result of the request.
            int PERMISSION_ALL = 100;

            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION};

            // Request code 100 is the value onRequestPermissionsResult matches in its
            // PERMISSION_ALL case.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else {
            // Set only when both permissions were already granted, so the OK button can proceed at
            // once.
            permissionsGranted = true;
        }
    }

    /***
     * Allow the user to look at the terms of use of this app
     */
    private void setupTermsButton() {
        Button button = findViewById(R.id.button_terms_of_use);
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context field, which onResume sets before this listener is attached.
                Intent myIntent = new Intent(context, ShowTermsOfUseActivity.class);
                startActivity(myIntent);
            }
        };
        button.setOnClickListener(mClickListener);
    }

    /***
     * Set up the OK button
     */
    private void setupOkButton() {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                // Gives a 50 ms vibration as tap feedback before the permission check.
                vibrator.vibrate(50);
                // Without permission, the tap asks again instead of opening MainActivity, so
                // nothing moves on until the flag is set.
                if (permissionsGranted) {
                    Intent myIntent = new Intent(context, MainActivity.class);
                    startActivity(myIntent);
                } else {
                    checkPermissions();
                }

            }
        };

        FloatingActionButton button = findViewById(R.id.fab_ok);
        // Tints the button background with the app's primary colour resource.
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        button.setOnClickListener(mClickListener);
    }

    /***
     * Handle the link when clicking on the image
     */
    private void setupLogo1Link() {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme needs an app that handles it. Otherwise startActivity throws
                // ActivityNotFoundException, and the tap does nothing.
                intent.setData(Uri.parse("market://search?q=pub:JalvoNo"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        };
        ImageButton button = findViewById(R.id.imageButton_logo1);
        button.setOnClickListener(mClickListener);
    }

    /***
     * Handle the link when clicking on the image
     */
    private void setupLogo2Link() {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Same target as the first logo, with the same handling when no app can open it.
                intent.setData(Uri.parse("market://search?q=pub:JalvoNo"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        };
        ImageButton button = findViewById(R.id.imageButton_logo2);
        button.setOnClickListener(mClickListener);
    }

    /***
     * Handle the link when clicking on the image
     */
    private void setupLogo3Link() {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Same target and handling as the other two logos; only the button id differs.
                intent.setData(Uri.parse("market://search?q=pub:JalvoNo"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        };
        ImageButton button = findViewById(R.id.imageButton_logo3);
        button.setOnClickListener(mClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are only logged here; no result changes this activity's state.
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode
                + ", resultCode=" + resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked before anything else, and the permission request runs here while the
        // layout itself is set in onResume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Must match the request code used in checkPermissions and in the re-request below.
        final int PERMISSION_ALL = 100;

        switch (requestCode) {
            case PERMISSION_ALL: {

                // Both permissions start in their current state, so a permission missing from the
                // result arrays, or an empty result, counts as it stands.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                // Both entries start from the permission's current state, so a result that leaves
                // one of them out still gives a value to compare.
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Check for WRITE_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION
                boolean writeExternalFile = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                // For results of WRITE_EXTERNAL_STORAGE granted and ACCESS_FINE_LOCATION denied,
                // writeExternalFile is true and accessFineLocation is false, and the dialog below
                // is shown.
                boolean accessFineLocation = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                Log.d(TAG, "writeExternalFile: " + writeExternalFile);
                Log.d(TAG, "accessFineLocation: " + accessFineLocation);

                // Only the location permission is required
                if (accessFineLocation) {
                    // Storage may still be denied here; only the location result decides the flag.
                    permissionsGranted = true;
                } else {

                    // Uses the app's Dialog style and the exit_dialog layout instead of a standard
                    // alert.
                    final Dialog dialog = new Dialog(this, R.style.Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.exit_dialog);
                    // A transparent window background, so only the layout's own background shows.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView content = dialog.findViewById(R.id.TexViewMessage);
                    // The text comes from a resource telling the user that the permissions were
                    // denied.
                    content.setText(getString(R.string.msg_confirm_deny_multiple_permissions));

                    Button okButton = dialog.findViewById(R.id.buttonOk);
                    okButton.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            // Closing this way leaves permissionsGranted false, so a later tap on
                            // OK asks for permission again.
                            dialog.dismiss();
                        }
                    });

                    // The re-request uses PERMISSION_ALL, so its result comes back through that
                    // case.
                    Button noButton = dialog.findViewById(R.id.buttonNo);
                    noButton.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            // ask permission again to the user
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    },
                                    PERMISSION_ALL);
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                }
                break;

            }
            default:
                // Any other request code is passed to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fields are refreshed on every resume, before the listeners that read them are attached.
        activity = this;
        context = JalvoNoApp.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Log.v(TAG, "====================================================");
        Log.v(TAG, "JalvoNo AA Launched");
        Log.v(TAG, "versionName:" + "19.5.0");
        Log.v(TAG, "versionCode:" + -1);
        Log.v(TAG, "====================================================");

        // The layout is set again on each resume, so all setup calls below must run after it to
        // bind the new views.
        setContentView(R.layout.welcome);

        setupTermsButton();

        setupOkButton();

        setupLogo1Link();
        setupLogo2Link();
        setupLogo3Link();

        TextView img_text = findViewById(R.id.textView_other_apps);
        // The caption for the logo links comes from a string resource.
        img_text.setText(R.string.splash_other_apps);


    }
}
