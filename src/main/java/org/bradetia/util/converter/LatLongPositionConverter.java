package org.bradetia.util.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.unit.NonSI;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.AngleMeasure;
import org.bradetia.binding.erm.LatLongPosition;
import org.bradetia.objects.ObjectManager;
import org.jscience.geography.coordinates.LatLong;

/**
 * Makes a {@link LatLongPosition} (latitude, longitude) from a value: a LatLongPosition as it is,
 * a JScience {@link LatLong}, or text.
 * <p>
 * Text holds two coordinates in degrees, each a decimal number ("53.55") or degrees, minutes and
 * seconds ("53°33'0\"", minutes and seconds optional), each optionally marked by a hemisphere
 * letter before or after it (N, S, E, W; S and W count negative). Marked coordinates may come in
 * either order; unmarked ones are latitude first. Examples: "53.55, 9.99", "53.55N 9.99E",
 * "N 53°33' E 9°59'30\"", "-33.9; 18.4".
 */
public class LatLongPositionConverter {

    /** name of the position object clustered with its owner */
    static final String OBJECT_NAME = "latLongPosition";

    private static final String DEGREES = "([+-]?\\d+(?:\\.\\d+)?)\\s*°?"
            + "(?:\\s*(\\d+(?:\\.\\d+)?)\\s*['′])?"
            + "(?:\\s*(\\d+(?:\\.\\d+)?)\\s*(?:\"|″|''))?";

    /** groups: 1 letter before, 2-4 degrees/minutes/seconds; or 5-7 degrees/minutes/seconds, 8 letter after */
    private static final Pattern COORDINATE = Pattern.compile(
            "([NSEWnsew])\\s*" + DEGREES + "|" + DEGREES + "\\s*([NSEWnsew](?![A-Za-z]))?");

    /**
     * @param value a LatLongPosition, a LatLong or a text (see the class comment); null gives null
     * @param owner the object the new position is clustered with (in its object set)
     * @return the position: the value itself if it is a LatLongPosition, else a new object
     * @throws IllegalArgumentException if the value cannot be read as a position, or a new
     *         position is needed but no owner is given
     */
    public LatLongPosition getAsObject(Object value, BoundObjectInstance owner) {
        if (value == null) {
            return null;
        }
        if (value instanceof LatLongPosition) {
            return (LatLongPosition) value;
        }
        double[] latLong;
        if (value instanceof LatLong) {
            LatLong ll = (LatLong) value;
            latLong = new double[] { ll.latitudeValue(NonSI.DEGREE_ANGLE), ll.longitudeValue(NonSI.DEGREE_ANGLE) };
        } else if (value instanceof CharSequence) {
            latLong = parse(value.toString());
        } else {
            throw new IllegalArgumentException("not a position: " + value + " (" + value.getClass().getName() + ")");
        }
        if (owner == null) {
            throw new IllegalArgumentException("no owner for the position " + value);
        }
        LatLongPosition position = ObjectManager.createClusteredObject(LatLongPosition.class, owner, OBJECT_NAME);
        position.setLatitude(new AngleMeasure(Math.toRadians(latLong[0])));
        position.setLongitude(new AngleMeasure(Math.toRadians(latLong[1])));
        return position;
    }

    /** @return {latitude, longitude} in degrees */
    static double[] parse(String text) {
        List<double[]> found = new ArrayList<>(); // {degrees, axis: 0 unknown, 1 latitude, 2 longitude}
        Matcher m = COORDINATE.matcher(text);
        int end = 0;
        while (m.find()) {
            if (!text.substring(end, m.start()).matches("[\\s,;/]*")) {
                throw new IllegalArgumentException("not a position: " + text);
            }
            end = m.end();
            String before = m.group(1);
            String after = m.group(8);
            int g = before != null ? 2 : 5;
            double deg = Double.parseDouble(m.group(g));
            double minutes = m.group(g + 1) == null ? 0 : Double.parseDouble(m.group(g + 1));
            double seconds = m.group(g + 2) == null ? 0 : Double.parseDouble(m.group(g + 2));
            if (minutes >= 60 || seconds >= 60) {
                throw new IllegalArgumentException("minutes and seconds must be below 60 in: " + text);
            }
            double value = Math.abs(deg) + minutes / 60 + seconds / 3600;
            if (m.group(g).startsWith("-")) {
                value = -value;
            }
            double axis = 0;
            String letter = before != null ? before : after;
            if (letter != null) {
                char c = Character.toUpperCase(letter.charAt(0));
                axis = c == 'N' || c == 'S' ? 1 : 2;
                if (c == 'S' || c == 'W') {
                    value = -value;
                }
            }
            found.add(new double[] { value, axis });
        }
        if (found.size() != 2 || !text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("not a position (latitude, longitude): " + text);
        }
        double[] first = found.get(0);
        double[] second = found.get(1);
        double lat;
        double lon;
        if (first[1] == 2 || second[1] == 1) {
            if (first[1] == 1 || second[1] == 2) {
                throw new IllegalArgumentException("two latitudes or longitudes in: " + text);
            }
            lat = second[0];
            lon = first[0];
        } else {
            lat = first[0];
            lon = second[0];
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new IllegalArgumentException("latitude must be within ±90°, longitude within ±180°: " + text);
        }
        return new double[] { lat, lon };
    }
}
