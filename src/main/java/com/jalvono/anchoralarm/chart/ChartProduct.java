/*
 * Mutable holder for one catalogue chart: where it comes from and what it is called, its zoom
 * range, size and timestamp, the longitudes and latitudes of its edges, its download and format
 * details, and its store and purchase state. Values are filled one setter at a time with no
 * checks, so a field never set keeps its Java default of null, 0 or false. Only the SKU can be
 * read back through this class.
 */
package com.jalvono.anchoralarm.chart;

/**
 * One chart of the chart catalogue, as ChartDatabase reads it from the charts table.
 */
public class ChartProduct {
    private String source;
    private String name;
    private String description;
    private int minZoom;
    private int maxZoom;
    private double size;
    private long timestamp;
    /**
     * The four edge fields are kept exactly as given, in degrees; no setter checks their range or
     * their order against each other.
     */
    private double westLong;
    private double northLat;
    private double eastLong;
    private double southLat;
    private String url;
    private String version;
    /**
     * Kept as an int, exactly as passed in, not as a boolean.
     */
    private int downloaded;
    private String format;
    private String sku;
    private boolean owned;
    private long purchaseTime;
    /**
     * The price is a string and is stored without any parsing.
     */
    private String price;
    private boolean active;
    /**
     * The outline is kept as a raw string; this class never parses it.
     */
    private String polygon;

    /**
     * This is the only accessor, and it returns null until setSku has been called.
     */
    public String getSku() {
        return sku;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWestLong(double westLong) {
        this.westLong = westLong;
    }

    public void setNorthLat(double northLat) {
        this.northLat = northLat;
    }

    public void setEastLong(double eastLong) {
        this.eastLong = eastLong;
    }

    public void setSouthLat(double southLat) {
        this.southLat = southLat;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPolygon(String polygon) {
        this.polygon = polygon;
    }
}
