/*
 * Checks MapLayer's coordinate conversions on a layer whose corners are set by layer(). It covers
 * geo to map and back with and without a latitude list, clamping of points off the map, and
 * scaling from a main layer. ConvertGeoToMap returns 15 for a point on the map. For points off it,
 * the expected codes equal 15 with two bits cleared for each side crossed: west leaves 10, east 5,
 * north 12 and south 3, so north-west gives 12 & 10 = 8.
 */
package Main;

import static org.junit.Assert.*;

import org.junit.Test;

import Structs.GeoPoint;
import Structs.MapPoint;

public class MapLayerTest {

    static MapLayer layer(int sizeX, int sizeY, double[] latList) {
        MapLayer layer = new MapLayer();
        layer.latNW = 59.97;
        layer.lonNW = 30.18;
        layer.latSE = 59.92;
        layer.lonSE = 30.30;
        layer.mapSizeX = sizeX;
        layer.mapSizeY = sizeY;
        layer.latList = latList;
        return layer;
    }

    static GeoPoint geo(double lat, double lon) {
        GeoPoint p = new GeoPoint();
        p.lat = lat;
        p.lon = lon;
        return p;
    }

    @Test
    public void geoAndMapConvertBothWaysWithAndWithoutLatitudeList() {
        // Both a null latList and a two-entry one must round-trip to within 0.0001 degree; the
        // test latitudes lie on both sides of each listed latitude.
        for (double[] latList : new double[][] {null, {59.935, 59.95}}) {
            MapLayer layer = layer(2400, 2000, latList);
            for (double lat : new double[] {59.925, 59.94, 59.945, 59.965}) {
                MapPoint map = new MapPoint();
                assertEquals(15, layer.ConvertGeoToMap(geo(lat, 30.23), map, true));
                GeoPoint back = new GeoPoint();
                layer.ConvertMapToGeo(map, back);
                assertEquals(lat, back.lat, 0.0001);
                assertEquals(30.23, back.lon, 0.0001);
            }
        }
        MapPoint nw = new MapPoint();
        // The north-west corner maps to the map origin.
        layer(2400, 2000, null).ConvertGeoToMap(geo(59.97, 30.18), nw, false);
        assertEquals(0, nw.x);
        assertEquals(0, nw.y);
    }

    @Test
    public void pointsOffTheMapAreClampedToItsEdgeWithTheSideCode() {
        MapLayer layer = layer(2400, 2000, null);
        double[][] cases = {{59.99, 30.10, 8}, {59.90, 30.10, 2}, {59.95, 30.10, 10}, {59.99, 30.40, 4},
                            {59.90, 30.40, 1}, {59.95, 30.40, 5}, {59.99, 30.20, 12}, {59.90, 30.20, 3}};
        for (double[] c : cases) {
            MapPoint map = new MapPoint();
            assertEquals((int) c[2], layer.ConvertGeoToMap(geo(c[0], c[1]), map, true));
            // With clamping on, the point is moved into 0..2400 by 0..2000.
            assertTrue(map.x >= 0 && map.x <= 2400 && map.y >= 0 && map.y <= 2000);
        }
        MapPoint free = new MapPoint();
        // With clamping off, the code is 0 and the point stays outside, here with both coordinates
        // negative.
        assertEquals(0, layer.ConvertGeoToMap(geo(59.99, 30.10), free, false));
        assertTrue(free.x < 0 && free.y < 0);
    }

    @Test
    public void mainLayerPointsGoToTheLayersScale() {
        MapLayer main = layer(2400, 2000, null);
        MapLayer half = layer(1200, 1000, null);
        // The half layer covers the same corners at half the main layer's size, so 800,600 becomes
        // 400,300.
        half.SetMainLayer(main);
        MapPoint p = new MapPoint();
        p.x = 800;
        p.y = 600;
        MapPoint q = new MapPoint();
        half.ConvertFromMainLayer(p, q);
        assertEquals(400, q.x, 1);
        assertEquals(300, q.y, 1);
        // A layer that is its own main layer leaves the point unchanged.
        main.SetMainLayer(main);
        main.ConvertFromMainLayer(p, q);
        assertEquals(800, q.x);
    }
}
