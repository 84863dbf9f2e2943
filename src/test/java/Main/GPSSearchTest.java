/*
 * With emulated Bluetooth, checks the no-receiver message, the choice between two receivers, the
 * connection to the chosen one and reconnection to it after a long Clear.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class GPSSearchTest {

    @Test
    public void noReceiverGivesAMessageAndTwoAreListedToChooseFrom() throws Exception {
        // Emulated Bluetooth is set up before launch, so the MIDlet's start-up search runs on it
        // and finds no device.
        Emulator.bluetooth();
        CityGuideMIDlet midlet = Emulator.launch();
        Emulator.message("Не обнаружено BT GPS");
        Emulator.command("OK");
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);

        // Each call adds one receiver device on a stack of its own, giving two devices to list.
        Emulator.gpsReceiver();
        Emulator.gpsReceiver();
        Emulator.key(midlet.mapDisplay.getKeyCode(Canvas.FIRE));
        Emulator.waitFor("the receivers", () -> Emulator.current() instanceof List);
        List list = (List) Emulator.current();
        assertEquals(2, list.size());
        assertTrue(list.getString(0).startsWith("EmuDevice"));
        list.setSelectedIndex(1, true);
        Emulator.command("Подключить");
        Emulator.waitFor("GPS fixes", () -> midlet.gpsManager.IsValidGPS());
        // The name taken from the list is what the manager keeps for reconnecting.
        assertEquals(list.getString(1), Emulator.field(midlet.gpsManager, "nameBtGPS"));

        Emulator.keyHeld(Settings.CLEAR_KEY, Settings.DELAY_KEY_LONG_ACTION + 300);
        assertFalse(midlet.gpsManager.IsGPSConnected());
        // "Fire.GPS" must reach the same receiver again.
        Emulator.command("Fire.GPS");
        Emulator.waitFor("the chosen receiver again", () -> midlet.gpsManager.IsValidGPS());
    }
}
