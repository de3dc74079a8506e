/*
 * Lists the names of the files in a directory whose names contain ".mbtiles" or ".sgtiles". They
 * are sorted newest first when the sort mode is "lastModified" (ignoring case), and otherwise by
 * lower-cased name. The directory is created first if possible. The result is null when the
 * directory does not exist or cannot be listed, and a single message entry when no file matches.
 */
package com.jalvono.anchoralarm.chart;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class ChartFileLister {
    /**
     * Holds the mode of the latest call so the comparator below can read it.
     */
    static String sortMode;

    /***
     * sort modes can be: <br/>-alphabetical<br/>-lastModified
     *
     * @param path directory path for chart files
     * @param sortMode sort mode
     * @return names of the chart files found, or null if the directory cannot be read
     */
    public static String[] listChartFiles(final String path, String sortMode) {
        FilenameFilter mbtilesFilter = new FilenameFilter() {

            public boolean accept(final File directory, final String filename) {
                // The match is a case-sensitive substring test: "a.mbtiles.bak" is accepted but
                // "a.MBTILES" is not.
                return filename.contains(".mbtiles") || filename.contains(".sgtiles");
            }
        };

        ChartFileLister.sortMode = sortMode;
        String[] chartFiles = null;
        File f = new File(path);
        try {
            // A failure to create the directory is ignored here; the exists check below decides
            // what happens.
            f.mkdirs();
        } catch (SecurityException se) {
            // Could not create it
        }

        if (f.exists()) {
            File[] files = f.listFiles(mbtilesFilter);
            if (files == null) {
                return null;
            }
            if (files.length > 0) {

                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        if (ChartFileLister.sortMode.equalsIgnoreCase("lastModified")) {
                            // The arguments are swapped to give descending order, so the most
                            // recently modified file comes first.
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        } else {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    }
                });

                chartFiles = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    chartFiles[i] = files[i].getName();
                }
            } else {
                chartFiles = new String[1];
                chartFiles[0] = "no mbtiles or sgtiles file found";
            }
        }

        return chartFiles;
    }
}
