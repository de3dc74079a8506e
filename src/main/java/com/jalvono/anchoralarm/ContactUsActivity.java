/*
 * Has no screen of its own: onCreate builds an e-mail that carries the app name, device model,
 * Android release, app version and language. It dumps logcat to a file and collects that file plus
 * today's GPX track when they exist. It then turns these files into FileProvider URIs, starts an
 * e-mail chooser and finishes. Shared preference entries are written to the log before the dump,
 * so they end up inside the attached logcat file. Any exception while gathering attachments is
 * logged and skips the chooser, but finish runs in both cases.
 */
package com.jalvono.anchoralarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 *  Open an e-mail chooser with device information and log attachments
 *
 *
 */
public class ContactUsActivity extends AppCompatActivity {
    private static final String TAG = ContactUsActivity.class.getSimpleName();


    /**
     * Save logcat to a file: logcat writes what the log holds and exits
     * @param filepath path of the file where to save logcat
     */
    private static void saveLogcatToFile(String filepath) {
        try {
            // -d dumps the current buffer and exits, -v time adds timestamps and -f writes to the
            // given path. exec returns without waiting for the process, which is why onCreate
            // sleeps before checking for the file.
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-f", filepath});
        } catch (IOException e) {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        /* Use the shared preferences */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(JalvoNoApp.getAppContext());

        /* Reset the VM policy to an empty one */
        StrictMode.VmPolicy.Builder vmpolicy = new StrictMode.VmPolicy.Builder();
        // An empty VmPolicy means no VM-level StrictMode violation is detected in this process
        // from here on.
        StrictMode.setVmPolicy(vmpolicy.build());

        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( this.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Falls back to "(unknown)" when the package lookup failed.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

        String model = android.os.Build.MODEL;
        String device = Build.DEVICE;
        // For example "AppName - ModelX (devx) - Android 12".
        String subject = applicationName + " - " + model + " (" + device + ") - Android "
                + android.os.Build.VERSION.RELEASE;

        // Empty defaults keep the body text buildable when the package lookup below fails.
        String versionName = "";
        String versionCode = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName = info.versionName;
            versionCode = Integer.toString(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, " " + e.getMessage());
        }
        // getISO3Language gives a three-letter code such as "eng".
        String text = "Version: " + versionName + " - Version code: " + versionCode + " - mLocale: "
                + Locale.getDefault().getISO3Language() + "\n";

        // The multiple-send action lets EXTRA_STREAM carry a list of attachments rather than a
        // single one.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        /* Create the jalvono directory if it does not exist */
        File jalvonoDir = new File(Environment.getExternalStorageDirectory() + "/jalvono");
        // mkdir creates one level only, so the parent folder must exist before the anchoralarm
        // folder below is made.
        if (!jalvonoDir.exists()) jalvonoDir.mkdir();

        File jalvonoAADir = new File(Environment.getExternalStorageDirectory() + "/jalvono/anchoralarm");
        if (!jalvonoAADir.exists()) jalvonoAADir.mkdir();


        try {
            List<String> files = new ArrayList<>();

            /* Log the shared preferences */
            Map<String, ?> prefsMap = preferences.getAll();
            // Each preference is written to the log at debug level before the dump, so it appears
            // in the attached logcat file.
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                String entryString = entry.getKey() + ": " + entry.getValue().toString();
                Log.d(TAG, entryString);
            }

            /* Attache the logs file */
            String logcatPath = Environment.getExternalStorageDirectory() + "/jalvono/anchoralarm/logcat.txt";
            File logcatFile = new File(logcatPath);
            /* Delete logcat file if it is more than 2 MB */
            if (logcatFile.exists()) {
                // Bytes divided by 1024 × 1024 gives MiB; for example 3145728 bytes is 3.0 and the
                // file is deleted, while 2097152 bytes is exactly 2.0 and is kept.
                double file_size = logcatFile.length() / 1048576.0;
                if (file_size > 2) logcatFile.delete();
            }
            /* Retrieve Logcat */
            saveLogcatToFile(logcatPath);
            // Gives the logcat process 300 ms to write; the existence check only guards against a
            // missing file, not one still being written.
            Thread.sleep(300);
            if (new File(logcatPath).exists()) files.add(logcatPath);

            /* Attache today's track log */
            org.joda.time.format.DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd");
            org.joda.time.DateTime dateTime = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
            // The date is taken in UTC and printed with the US locale, so the name is track_aa_
            // plus eight ASCII digits. Near local midnight, this can name a different day than the
            // device's local date.
            String currentDate = fmt.withLocale(Locale.US).print(dateTime);
            String track_file_name = "track_aa_" + currentDate;
            String track_path = Environment.getExternalStorageDirectory() + "/jalvono/track_aa/"
                    + track_file_name + ".gpx";

            if (new File(track_path).exists()) files.add(track_path);

            ArrayList<Uri> attachmentsUri = new ArrayList<>();
            for (String path : files){
                File fileLocation = new File(path);
                // getUriForFile throws when the file lies outside the provider's configured paths;
                // the catch below then logs it and no chooser opens.
                Uri attachmentUri = FileProvider.getUriForFile(this.getApplicationContext(), "com.jalvono.anchoralarm.fileprovider", fileLocation);
                attachmentsUri.add(attachmentUri);
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentsUri);

            startActivity(Intent.createChooser(emailIntent, "email ..."));
        } catch (Exception e) {
            Log.e(TAG, "Exception while trying to set ContactUsActivity : " + e.getMessage(), e);
        }

        // Runs whether or not the chooser started, so this activity never stays on screen.
        finish();

    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

    }

}
