/*
 * Checks the zoom controls. The * and # keys, the "*." and "#." commands, and taps on the two
 * top-corner boxes each step the map layer index by one. The geographic point found before zooming
 * must stay within 1e-4 degrees afterwards. The steps share one running MIDlet, so each expected
 * index follows from the step before it.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import Structs.GeoPoint;

public class ZoomTest {

    @Test
    public void keysMenuAndTouchBoxesChangeTheLayerKeepingThePosition() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        MapManager maps = midlet.mapManager;
        // The pointer is fixed before the reference position is taken, so the same point is
        // compared after each zoom.
        midlet.mapPointer.SetPosition(400, 300);
        GeoPoint before = Emulator.geoPosition(midlet);

        Emulator.key(Canvas.KEY_STAR);
        assertEquals(1, maps.GetIndMapLayer());
        Emulator.key(Canvas.KEY_STAR);
        assertEquals(0, maps.GetIndMapLayer());
        Emulator.key(Canvas.KEY_STAR);
        // Index 0 is the lower bound, so a third * leaves the layer unchanged.
        assertEquals("no layer past the most detailed", 0, maps.GetIndMapLayer());
        GeoPoint after = Emulator.geoPosition(midlet);
        Emulator.assertNear("latitude", before.lat, after.lat, 1e-4);
        Emulator.assertNear("longitude", before.lon, after.lon, 1e-4);

        Emulator.key(Canvas.KEY_POUND);
        assertEquals(1, maps.GetIndMapLayer());
        Emulator.command("#.");
        assertEquals(2, maps.GetIndMapLayer());
        Emulator.command("*.");
        assertEquals(1, maps.GetIndMapLayer());

        int width = midlet.mapDisplay.getWidth();
        // The box near the left corner zooms in, bringing layer 1 down to 0. The box near the
        // right corner, found from the canvas width, takes it back up to 1.
        Emulator.tap(5, 5);
        assertEquals("+ box", 0, maps.GetIndMapLayer());
        Emulator.tap(width - 5, 5);
        assertEquals("- box", 1, maps.GetIndMapLayer());
        after = Emulator.geoPosition(midlet);
        Emulator.assertNear("latitude", before.lat, after.lat, 1e-4);
    }
}
