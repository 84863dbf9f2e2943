/*
 * Builds a route from a start and a finish set at the cross, then checks that the server is asked
 * once per route and that the route is drawn. It then jumps between the two points by keys, by
 * commands and by taps on the S and F boxes painted on the map.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import Structs.MapPoint;

public class RouteTest {

    @Test
    public void startAndFinishGiveARouteAndTheCrossGoesToThem() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        MapDisplay map = midlet.mapDisplay;
        Emulator.key(Canvas.KEY_STAR);
        midlet.mapPointer.SetPosition(500, 400);
        // Key 4 sets the start at 500,400, after which command 7. is offered.
        Emulator.key(Canvas.KEY_NUM4);
        assertTrue(Emulator.hasCommand(map, "7."));
        midlet.mapPointer.SetPosition(600, 450);
        // Command 6. sets the finish at 600,450, which offers command 9. and sends the route
        // request.
        Emulator.command("6.");
        assertTrue(Emulator.hasCommand(map, "9."));
        Emulator.waitFor("the route", () -> Emulator.field(midlet.shortWayManager, "wayData") != null);
        // The server counts requests by type; one of type 10 here stands for one route.
        assertEquals(1, (int) Emulator.server.requests.get(10));

        int[] pixels = Emulator.paint(midlet);
        assertTrue("the route's inner line", Emulator.count(pixels, 0xFFFF00) > 100);
        assertTrue("its outer line and arrows", Emulator.count(pixels, 0x0000FF) > 100);

        Emulator.key(Canvas.KEY_NUM7);
        MapPoint p = Emulator.position(midlet);
        assertEquals(500, p.x, 1);
        assertEquals(400, p.y, 1);
        Emulator.key(Canvas.KEY_NUM9);
        assertEquals(600, Emulator.position(midlet).x, 1);
        Emulator.command("7.");
        assertEquals(500, Emulator.position(midlet).x, 1);

        // The S and F boxes: a tap goes there, a long tap sets the point at the cross
        Emulator.paint(midlet);
        // xFinish and yFinish are read after a paint, which places the box; the point 2 right and
        // 2 up from them lies inside it.
        int x = (Integer) Emulator.field(map, "xFinish") + 2, y = (Integer) Emulator.field(map, "yFinish") - 2;
        Emulator.tap(x, y);
        assertEquals(600, Emulator.position(midlet).x, 1);
        midlet.mapPointer.SetPosition(550, 420);
        // A press held for 1.2 seconds counts as a long tap: it moves the finish to the cross at
        // 550,420 and brings a second route request.
        Emulator.access().pointerPressed(x, y);
        Emulator.sleep(1200);
        Emulator.access().pointerReleased(x, y);
        Emulator.waitFor("the second route", () -> Emulator.server.requests.get(10) == 2);
        // GetStartFinish fills p, reused from above; with false it gives the finish point, now
        // 550.
        assertTrue(midlet.shortWayManager.GetStartFinish(p, false));
        assertEquals(550, p.x, 1);
    }
}
