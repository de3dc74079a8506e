// Stand-in for a GPX 1.0/1.1 reader library: reads tracks with a DOM parser. Not the real library.
package org.alternativevision.gpx;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the tracks of a GPX 1.0 or 1.1 file. Elements are matched by local name, whatever
 * their namespace. Values that are missing or cannot be read are left null.
 */
public class GPXParser {

    /** yyyy-MM-ddTHH:mm:ss, optional fraction, optional Z or +hh:mm / -hh:mm (UTC when absent). */
    private static final Pattern TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /** Parses a GPX document from {@code in} (the stream is not closed). */
    public GPX parseGPX(InputStream in)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);

        GPX gpx = new GPX();
        Element root = doc.getDocumentElement();
        if (root == null) {
            return gpx;
        }
        // Only trk elements are read, and waypoints, routes and metadata are skipped, while the
        // real GPX library also parses these.
        for (Element trk : children(root, "trk")) {
            ArrayList<Waypoint> points = new ArrayList<>();
            for (Element seg : children(trk, "trkseg")) {
                for (Element pt : children(seg, "trkpt")) {
                    points.add(readPoint(pt));
                }
            }
            Track track = new Track();
            track.setTrackPoints(points);
            gpx.addTrack(track);
        }
        return gpx;
    }

    private static Waypoint readPoint(Element pt) {
        Waypoint wp = new Waypoint();
        wp.setLatitude(toDouble(pt.getAttribute("lat")));
        wp.setLongitude(toDouble(pt.getAttribute("lon")));
        // Of a point's children only time and hdop are read, so elevation, name and the other
        // fields the real library fills stay unset.
        for (Element child : children(pt, null)) {
            String name = localName(child);
            if ("time".equals(name)) {
                wp.setTime(toDate(child.getTextContent()));
            } else if ("hdop".equals(name)) {
                wp.setHdop(toDouble(child.getTextContent()));
            }
        }
        return wp;
    }

    /** Child elements of {@code parent} with the given local name (all when null), in order. */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && (name == null || name.equals(localName(n)))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String localName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    private static Double toDouble(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = TIME.matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.setLenient(false);
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long millis;
        try {
            millis = cal.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        String fraction = m.group(7);
        if (fraction != null) {
            String ms = (fraction + "00").substring(0, 3);
            millis += Integer.parseInt(ms);
        }
        String zone = m.group(8);
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.substring(1).replace(":", "");
            int hours = Integer.parseInt(digits.substring(0, 2));
            int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
            long offset = (hours * 60L + minutes) * 60_000L;
            millis -= zone.charAt(0) == '+' ? offset : -offset;
        }
        return new Date(millis);
    }
}
