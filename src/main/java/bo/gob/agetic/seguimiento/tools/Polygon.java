/*
 * Holds a fixed list of at least three vertices, built through Builder, and tells whether a point
 * lies inside it.
 */
package bo.gob.agetic.seguimiento.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Closed area given by its vertices; contains() uses ray casting.
 */
public class Polygon {
    private final List<Point> vertices;

    private Polygon(List<Point> vertices) {
        this.vertices = vertices;
    }

    public boolean contains(Point point) {
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            Point a = vertices.get(i);
            Point b = vertices.get(j);
            // An edge counts only if it crosses the point's longitude, and the && makes sure a.lng
            // and b.lng differ before dividing. Take the square (0,0),(0,2),(2,2),(2,0) as
            // (lat,lng) and the point (1,1). Only the edges (0,2)-(0,0) and (2,0)-(2,2) cross, at
            // lat 0 and 2. Only 1 < 2 toggles, so inside is true.
            if ((a.lng > point.lng) != (b.lng > point.lng)
                    && point.lat < (b.lat - a.lat) * (point.lng - a.lng) / (b.lng - a.lng) + a.lat) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final List<Point> vertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        public Polygon build() {
            if (vertices.size() < 3)
                throw new RuntimeException("Un polígono necesita al menos 3 vértices");
            // Copied so vertices added to the builder afterwards don't change the built polygon.
            return new Polygon(new ArrayList<>(vertices));
        }
    }
}
