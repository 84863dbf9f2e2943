/*
 * Checks that traffic data arrives from the data server stamped with the current time, and that
 * drawing the map over a jam area shows arrows in three speed colours. The MIDlet is started,
 * polled until records exist, scrolled to the area, painted into a pixel array, then closed.
 */
package Main;

import static org.junit.Assert.*;

import org.junit.Test;

import Utilities.Conversions;

public class TrafficTest {

    @Test
    public void jamsAreDrawnAsArrowsColouredBySpeedWithTheTimeOfTheData() throws Exception {
        long before = System.currentTimeMillis();
        CityGuideMIDlet midlet = Emulator.start();
        Emulator.waitFor("the traffic data", () -> midlet.trJamManager.GetNumberTrJamRecords() > 0);
        String time = (String) Emulator.field(midlet.trJamManager, "timeLastData");
        // The stamp may fall on either side of a change in the short time string while the data
        // loads, so both the start time and the present time are accepted.
        assertTrue(time.equals(Conversions.timeToShortString(before))
                || time.equals(Conversions.timeToShortString(System.currentTimeMillis())));

        // Painting before the splash delay expires would show the splash instead of the map.
        Emulator.waitFor("the splash to go", () -> (Boolean) Emulator.field(midlet.mapDisplay, "bSplashDrawDelayExpired"));
        Emulator.goTo(midlet, 59.9401, 30.2250);
        int[] pixels = Emulator.paint(midlet);
        assertEquals(7, midlet.trJamManager.GetNumberTrJamRecords());
        // Each colour needs more than 20 matching pixels, so stray anti-aliased pixels can't pass
        // the check alone.
        assertTrue("15 km/h: red", Emulator.count(pixels, 0xFF4C00) > 20);
        assertTrue("35 km/h: orange", Emulator.count(pixels, 0xFFB200) > 20);
        assertTrue("60 km/h: yellow-green", Emulator.count(pixels, 0xCCFF00) > 20);

        Emulator.command("Выход");
    }
}
