package su.zenlebex.client305_MVGroupTechnologics.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A region's outline (POLYGONS): {"id": region id, "points": [[latitude, longitude], …]}.
 */
public class RegionPolygon {
    private final Integer id;
    private final double[][] points;

    public RegionPolygon(JSONObject json) {
        id = json.isNull("id") ? null : json.optInt("id");
        JSONArray list = json.optJSONArray("points");
        int count = list == null ? 0 : list.length();
        points = new double[count][];
        for (int i = 0; i < count; i++) {
            JSONArray point = list.optJSONArray(i);
            points[i] = new double[]{point.optDouble(0), point.optDouble(1)};
        }
    }

    public Integer getId() {
        return id;
    }

    /**
     * Whether the point lies inside the outline (a ray to the east crosses its edges an odd number
     * of times).
     */
    public boolean contains(double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            double[] a = points[i];
            double[] b = points[j];
            if ((a[0] > latitude) != (b[0] > latitude)
                    && longitude < (b[1] - a[1]) * (latitude - a[0]) / (b[0] - a[0]) + a[1])
                inside = !inside;
        }
        return inside;
    }
}
