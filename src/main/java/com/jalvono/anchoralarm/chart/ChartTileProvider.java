/*
 * Thin subclass of osmdroid's MapTileFileArchiveProvider that adds no behaviour of its own: the
 * receiver, tile source and archive array pass straight to the superclass, which does all tile
 * lookup.
 */
package com.jalvono.anchoralarm.chart;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Serves map tiles from the chosen chart archives. Archives that could not be opened are null
 * entries and are skipped.
 */
public class ChartTileProvider extends MapTileFileArchiveProvider {

    public ChartTileProvider(IRegisterReceiver receiver, ITileSource tileSource, IArchiveFile[] archives) {
        super(receiver, tileSource, archives);
    }
}
