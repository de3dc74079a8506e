/*
 * Shows the chart files found in the chart directory as a multiple-choice list and pre-checks
 * those named in two saved comma-separated preference strings, one for mbtiles and one for
 * sgtiles. Load writes the checked names back into those two strings by file extension and
 * finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED, and All and None check or clear
 * every row. onActivityResult handles request code 1 by storing the chosen account name encoded,
 * then also finishing with RESULT_OK.
 */
package com.jalvono.anchoralarm.chart;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.jalvono.anchoralarm.R;
import com.jalvono.anchoralarm.util.TextUtil;

public class ChartChooserActivity extends ListActivity {
    private static final String TAG = ChartChooserActivity.class.getSimpleName();

    private String[] chartFiles;
    private ArrayAdapter<String> adapter;
    private SharedPreferences prefs;
    private String mbtilesCharts;
    private String sgtilesCharts;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Only request code 1 is handled, and only a RESULT_OK answer closes this screen; any
        // other result leaves it open.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The name is stored encoded under "gmae". If that fails the error is
                        // logged and the screen still finishes with RESULT_OK.
                        editor.putString("gmae", TextUtil.encode(accountName));
                        editor.commit();
                    } catch (Exception e) {
                        Log.e(TAG, "" + e.getMessage());
                    }

                    // Pass back in the result first
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_chart_chooser);
        Bundle extras = getIntent().getExtras();
        double centerLat = extras.getDouble("centerLat");
        double centerLon = extras.getDouble("centerLon");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference wins; without it the folder named by the custom_chart_directory string
        // under external storage is used.
        String chartDirectoryPath = prefs.getString(
                "custom_chart_directory",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        getString(R.string.custom_chart_directory));
        String loadedFilesStr = prefs.getString("loaded_mbtiles_charts", "");
        mbtilesCharts = loadedFilesStr;

        // split drops trailing empty strings, so a value saved by Load such as
        // "a.mbtiles,b.mbtiles," gives two names. An empty preference gives one empty entry that
        // matches no file.
        String[] loadedFiles = loadedFilesStr.split(",");

        loadedFilesStr = prefs.getString("loaded_sgtiles_charts", "");
        sgtilesCharts = loadedFilesStr;

        String[] loadedSgtFiles = loadedFilesStr.split(",");

        // Creating the list adapter.
        chartFiles = ChartFileLister.listChartFiles(chartDirectoryPath, "alphabetical");

        adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_choice, chartFiles);
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Each row is cleared first and then checked if its name matches, ignoring case, any entry
        // in either saved list.
        for (int i = 0; i < chartFiles.length; i++) {
            getListView().setItemChecked(i, false);

            for (int j = 0; j < loadedFiles.length; j++) {
                if (chartFiles[i].equalsIgnoreCase(loadedFiles[j])) {
                    getListView().setItemChecked(i, true);
                }
            }
            for (int j = 0; j < loadedSgtFiles.length; j++) {
                if (chartFiles[i].equalsIgnoreCase(loadedSgtFiles[j])) {
                    getListView().setItemChecked(i, true);
                }
            }
        }

        Button buttonLoad = findViewById(R.id.buttonLoad);
        Button buttonCancel = findViewById(R.id.buttonCancel);
        Button buttonAll = findViewById(R.id.buttonAll);
        Button buttonNone = findViewById(R.id.buttonNone);

        buttonAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < chartFiles.length; i++) {
                    getListView().setItemChecked(i, true);
                }
            }
        });

        buttonNone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < chartFiles.length; i++) {
                    getListView().setItemChecked(i, false);
                }
            }
        });

        buttonLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both lists are rebuilt from scratch, so a chart left unchecked is dropped from
                // the saved preferences.
                mbtilesCharts = "";
                sgtilesCharts = "";

                try {
                    SparseBooleanArray checked = getListView().getCheckedItemPositions();

                    // The array can hold positions whose value is false (rows checked and then
                    // cleared), so each value is tested.
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i) == true) {
                            // Sorting into lists is by lower-cased substring: "Bay.MBTILES" adds
                            // "Bay.MBTILES," to the mbtiles list. A name containing both
                            // extensions lands in both lists.
                            if (getListView().getItemAtPosition(checked.keyAt(i)).toString().toLowerCase().contains(".mbtiles")) {
                                mbtilesCharts += getListView().getItemAtPosition(checked.keyAt(i)) + ",";
                            }
                            if (getListView().getItemAtPosition(checked.keyAt(i)).toString().toLowerCase().contains(".sgtiles")) {
                                sgtilesCharts += getListView().getItemAtPosition(checked.keyAt(i)) + ",";
                            }
                        }
                    }
                } catch (NullPointerException ne) {
                    Log.e(TAG, " " + ne.getMessage());
                }

                // commit writes synchronously, so the caller sees the new lists once this activity
                // finishes.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("loaded_mbtiles_charts", mbtilesCharts);
                editor.putString("loaded_sgtiles_charts", sgtilesCharts);
                editor.commit();

                // Pass back in the result first
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();

            }
        });

        // Attach the button click listener
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pass back in the result first
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                // Close the activity
                finish();
            }
        });
    }

    /**
     * The list's multiple-choice mode toggles a row's check by itself, so a row click needs no
     * extra handling.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

}
