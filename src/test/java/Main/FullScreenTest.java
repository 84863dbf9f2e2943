/*
 * Checks that 0 and the "0." menu command toggle full screen by comparing the canvas height, and
 * that only a long Fire switches it.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FullScreenTest {

    @Test
    public void zeroMenuAndLongFireSwitchFullScreen() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        MapDisplay map = midlet.mapDisplay;
        int normal = map.getHeight();

        Emulator.key(Canvas.KEY_NUM0);
        Emulator.waitFor("full screen", () -> map.getHeight() > normal);
        Emulator.command("0.");
        Emulator.waitFor("normal screen", () -> map.getHeight() == normal);

        int fire = map.getKeyCode(Canvas.FIRE);
        Emulator.key(fire);
        // A short Fire starts a GPS search, so its end and its message are handled before the
        // height is checked.
        Emulator.gpsSearchDone(midlet);
        assertEquals("a short Fire keeps the size", normal, map.getHeight());
        // Held 300 ms beyond the long-action delay to count as long.
        Emulator.keyHeld(fire, Settings.DELAY_KEY_LONG_ACTION + 300);
        Emulator.waitFor("full screen", () -> map.getHeight() > normal);
    }
}
