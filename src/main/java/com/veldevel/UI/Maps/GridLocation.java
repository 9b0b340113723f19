/*
 * Snaps a latitude/longitude pair to a grid of 1/10000 degree and gives grid cells value equality,
 * so nearby points that round to the same cell compare and hash alike; neighbor cells are built by
 * stepping from the snapped point and snapping again.
 */
package com.veldevel.UI.Maps;

import com.google.android.gms.maps.model.LatLng;

// Used for "rough" location, rounded to a grid of (0.0001)^2 degrees

public class GridLocation {
    private static final String TAG = GridLocation.class.getName();
    private static final int PRECISION = 10000;   // Grid cells per degree

    private Double quantLat;
    private Double quantLon;

    public GridLocation(double lat, double lon) {
        quantLat = snapToGrid(lat);
        quantLon = snapToGrid(lon);
    }

    public LatLng toLatLng() {
        return new LatLng(quantLat, quantLon);
    }


    // Returns the neighboring grid cell: 0-3 are the four sides, 4-7 the diagonals; null for any other value.
    public GridLocation getNeighbor(int side) {
        GridLocation res = null;
        switch (side) {
            case 0:
                // Stepping 1.1 cells rather than exactly one and then re-snapping lands on the
                // adjacent cell: 52.1234 + 0.00011 = 52.12351, which snaps to 52.1235.
                res = new GridLocation(quantLat + 1.1f / PRECISION, quantLon);
                break;
            case 1:
                res = new GridLocation(quantLat - 1.1f / PRECISION, quantLon);
                break;
            case 2:
                res = new GridLocation(quantLat, quantLon + 1.1f / PRECISION);
                break;
            case 3:
                res = new GridLocation(quantLat, quantLon - 1.1f / PRECISION);
                break;
            case 4:
                res = new GridLocation(quantLat + 1.1f / PRECISION, quantLon + 1.1f / PRECISION);
                break;
            case 5:
                res = new GridLocation(quantLat + 1.1f / PRECISION, quantLon - 1.1f / PRECISION);
                break;
            case 6:
                res = new GridLocation(quantLat - 1.1f / PRECISION, quantLon + 1.1f / PRECISION);
                break;
            case 7:
                res = new GridLocation(quantLat - 1.1f / PRECISION, quantLon - 1.1f / PRECISION);
                break;
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GridLocation) {
            GridLocation oGrid = (GridLocation) o;
            // Compares the snapped Double values, which come out of the same rounding, so two
            // points in the same cell are equal.
            return quantLat.equals(oGrid.quantLat) && quantLon.equals(oGrid.quantLon);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return quantLat + "," + quantLon;
    }

    @Override
    public int hashCode() {
        // Equal cells have equal coordinates and so an equal product, which keeps hashCode
        // consistent with equals.
        return (int) Math.round(quantLat * quantLon);
    }

    private double snapToGrid(double val) {
        // Example: 48.85837 × 10000 = 488583.7, which rounds to 488584 and divides back to
        // 48.8584.
        return Math.round(val * PRECISION) / (double) PRECISION;
    }

}
