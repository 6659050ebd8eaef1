package bo.gob.agetic.seguimiento.tools;

/**
 * A position given as latitude and longitude.
 */
public class Point {
    public final double lat;
    public final double lng;

    public Point(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
