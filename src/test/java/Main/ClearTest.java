/*
 * Checks that the Clear key and the "C." menu command remove the route and the selected street and
 * hide the markers, jams and route. A long Clear leaves the route alone, and "Инфо" shows jams and
 * route again.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import Structs.MapPoint;

public class ClearTest {

    /**
     * Presses 4 with the cross at one place and 6 at another, waits until the route manager's
     * wayData is filled, then selects a street directly.
     */
    static void setRoute(CityGuideMIDlet midlet) {
        midlet.mapPointer.SetPosition(300, 250);
        Emulator.key(Canvas.KEY_NUM4);
        midlet.mapPointer.SetPosition(400, 300);
        Emulator.key(Canvas.KEY_NUM6);
        Emulator.waitFor("the route", () -> Emulator.field(midlet.shortWayManager, "wayData") != null);
        midlet.roadsManager.SetSelectedRoad("Большой пр.", 4, new MapPoint());
    }

    /**
     * Start, finish, route data and selected street must all be gone, and the three layers'
     * bToDraw flags off.
     */
    static void assertCleared(CityGuideMIDlet midlet) {
        assertNull(Emulator.field(midlet.shortWayManager, "wayData"));
        assertFalse(midlet.shortWayManager.GetStartFinish(new MapPoint(), true));
        assertFalse(midlet.shortWayManager.GetStartFinish(new MapPoint(), false));
        assertNull(Emulator.field(midlet.roadsManager, "selectedRoad"));
        assertEquals(false, Emulator.field(midlet.mapMarkers, "bToDraw"));
        assertEquals(false, Emulator.field(midlet.trJamManager, "bToDraw"));
        assertEquals(false, Emulator.field(midlet.shortWayManager, "bToDraw"));
    }

    @Test
    public void clearKeyAndMenuRemoveRouteAndStreetAndHideTheRest() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        setRoute(midlet);
        // Holding 300 ms past the long-action delay makes sure the press counts as long.
        Emulator.keyHeld(Settings.CLEAR_KEY, Settings.DELAY_KEY_LONG_ACTION + 300);
        assertNotNull("a long C only disconnects the GPS", Emulator.field(midlet.shortWayManager, "wayData"));

        Emulator.key(Settings.CLEAR_KEY);
        assertCleared(midlet);

        setRoute(midlet);
        Emulator.command("7.");
        // One pixel of tolerance on the x = 300 that setRoute gave the start.
        assertEquals("the menu's one 7. goes to the new start", 300, Emulator.position(midlet).x, 1);
        Emulator.command("C.");
        assertCleared(midlet);

        // The menu's "Инфо" shows the jams and the route again
        Emulator.command("Инфо");
        assertEquals(true, Emulator.field(midlet.trJamManager, "bToDraw"));
        assertEquals(true, Emulator.field(midlet.shortWayManager, "bToDraw"));
    }
}
