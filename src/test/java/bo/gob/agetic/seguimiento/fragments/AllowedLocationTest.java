/*
 * Checks ProjectSingleFragment.isInAllowedLocation against a project's GeoJSON position. The call
 * takes latitude first, while GeoJSON coordinates list longitude first. A Point admits positions
 * within 400 metres, and a MultiPolygon admits only points inside its outline.
 */
package bo.gob.agetic.seguimiento.fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bo.gob.agetic.seguimiento.entities.Project;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AllowedLocationTest {

    private ProjectSingleFragment fragmentFor(String geometry) {
        ProjectSingleFragment fragment = new ProjectSingleFragment();
        fragment.item = new Project();
        fragment.item.position = geometry;
        return fragment;
    }

    @Test
    public void pointAllowsUnder400Metres() {
        ProjectSingleFragment fragment = fragmentFor("{\"type\":\"Point\",\"coordinates\":[-68.16,-16.57]}");
        // A latitude difference of 0.003 degrees is about 334 m, inside the limit; 0.004 degrees
        // on the next line is about 445 m, outside it.
        assertTrue(fragment.isInAllowedLocation(-16.567, -68.16));
        assertFalse(fragment.isInAllowedLocation(-16.566, -68.16));
    }

    @Test
    public void polygonAllowsOnlyInsideAndNeedsThreeVertices() {
        ProjectSingleFragment fragment = fragmentFor("{\"type\":\"MultiPolygon\",\"coordinates\":[[[[-66.22,-17.33],"
                + "[-66.20,-17.33],[-66.20,-17.31],[-66.22,-17.31],[-66.22,-17.33]]]]}");
        assertTrue(fragment.isInAllowedLocation(-17.32, -66.21));
        // The first point is north of the square's top edge at -17.31, and the second is west of
        // its edge at -66.22.
        assertFalse(fragment.isInAllowedLocation(-17.30, -66.21));
        assertFalse(fragment.isInAllowedLocation(-17.32, -66.23));

        // Two vertices enclose no area, so even a point lying on the segment is refused.
        ProjectSingleFragment line = fragmentFor("{\"type\":\"MultiPolygon\",\"coordinates\":[[[[-66.22,-17.33],[-66.20,-17.33]]]]}");
        assertFalse(line.isInAllowedLocation(-17.33, -66.21));
    }
}
