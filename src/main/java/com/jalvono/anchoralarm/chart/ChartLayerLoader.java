/*
 * Builds one osmdroid tiles overlay that draws locally stored chart archives on a MapView. The
 * constructor resolves the chart directory from preferences and opens each named file as an
 * archive. It wraps the archive array in a ChartTileProvider inside a MapTileProviderArray and
 * creates an overlay with a transparent loading background, with colours inverted in night mode.
 * addToMap must follow construction: if construction failed, the overlay is null and a blank
 * overlay is added instead, and the show and hide methods then do nothing.
 */
package com.jalvono.anchoralarm.chart;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvono.anchoralarm.BlankOverlay;
import com.jalvono.anchoralarm.R;
import com.jalvono.anchoralarm.JalvoNoApp;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.overlay.TilesOverlay;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.osmdroid.views.MapView;

public class ChartLayerLoader {

	static {
		Logger.getLogger(ChartLayerLoader.class);
	}

	private static final String TAG = ChartLayerLoader.class.getSimpleName();
	private TilesOverlay overlay;
    private MapTileProviderArray tileProviderArray;
    private ChartTileProvider chartTileProvider;
    private IArchiveFile[] tileArchives;
    private org.osmdroid.views.MapView mapView;

    private String[] tileUrls = {"http://i.dont.care.org/"};
    /**
     * Tile source named mbtiles covering zoom 1 to 20 with 256-pixel png tiles; the same object is
     * passed to both providers.
     */
    private XYTileSource tileSourceInfo = new XYTileSource(
            "mbtiles",
            1,
            20,
            256, ".png",
            tileUrls
    );

	public ChartLayerLoader(org.osmdroid.views.MapView mMapView, ArrayList<String> charts) {
        mapView = mMapView;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(JalvoNoApp.getAppContext());
        // The custom_chart_directory preference overrides the default folder under external
        // storage named by the app's string resource.
        String chartDirectoryPath = prefs.getString("custom_chart_directory", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + JalvoNoApp.getAppContext().getString(R.string.custom_chart_directory));


		SimpleRegisterReceiver registerReceiver = new SimpleRegisterReceiver(JalvoNoApp.getAppContext());
		try {

        // Slots keep the index of their chart name. A missing file, a name of four characters or
        // fewer, or a file that fails to open leaves that slot null.
        tileArchives = new IArchiveFile[charts.size()];

        for(int i=0; i<charts.size(); i++){
            File chartFile = new File(chartDirectoryPath + "/" + charts.get(i));

            if (chartFile.exists() && charts.get(i).length() > 4) {
                try {


                    tileArchives[i] = ArchiveFileFactory.getArchiveFile(chartFile);
                } catch (Exception e) {
					Log.e(TAG, "Exception" + e.getMessage());
                }
            }

        }
        // create a tile provider for the charts
        chartTileProvider = new ChartTileProvider(registerReceiver, tileSourceInfo, tileArchives);
		
        tileProviderArray = new MapTileProviderArray(
                    tileSourceInfo,
                null,
                new MapTileModuleProviderBase[] { chartTileProvider });

		overlay = new TilesOverlay(
                    tileProviderArray,
                    JalvoNoApp.getAppContext());
        overlay.setLoadingBackgroundColor(Color.TRANSPARENT);

        if(prefs.getBoolean("night_mode", false)){
            overlay.setColorFilter(TilesOverlay.INVERT_COLORS);
        }else{
            overlay.setColorFilter(null);
        }

		}catch (Exception e) {
			Log.e(TAG, "Exception" + e.getMessage());
		}
 
	}
	
	public void addToMap() {
		if(overlay != null) {
            mapView.getOverlays().add(overlay);
        }else{
            BlankOverlay blankOverlay = new BlankOverlay(JalvoNoApp.getAppContext());
            mapView.getOverlays().add(blankOverlay);
        }
	}

    public void hideChartOverlay() {
        if (overlay != null) overlay.setEnabled(false);
    }

    public void showChartOverlay() {
        if (overlay != null) overlay.setEnabled(true);
    }
	
}
