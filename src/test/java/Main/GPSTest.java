/*
 * Runs the MIDlet with one emulated Bluetooth receiver replaying an NMEA drive. It checks
 * connection with no list, the moving symbol, Fire centring, track upload, disconnection by a long
 * Clear, recovery of a fix lost while standing, and reconnection after restart without a search.
 */
package Main;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Structs.GeoPoint;

public class GPSTest {

    static GeoPoint gps(CityGuideMIDlet midlet) {
        GeoPoint geo = new GeoPoint();
        assertTrue(midlet.gpsManager.GetCoordGPS(geo));
        return geo;
    }

    @Test
    public void theOnlyReceiverConnectsItsFixesShowAndAreSentAsATrack() throws Exception {
        Emulator.bluetooth();
        // The receiver exists before launch, so the start-up search finds exactly one and connects
        // to it without a list or a message.
        Emulator.gpsReceiver();
        CityGuideMIDlet midlet = Emulator.launch();
        File jad = Emulator.jad(Emulator.server.port());
        Emulator.waitFor("GPS fixes", () -> midlet.gpsManager.IsValidGPS());
        assertSame("no list, no message", midlet.mapDisplay, Emulator.current());

        GeoPoint first = gps(midlet);
        Emulator.assertNear("on the drive", 59.9441, first.lat, 0.005);
        // 2.5 seconds of replayed drive are enough for the next fix to differ.
        Emulator.sleep(2500);
        GeoPoint next = gps(midlet);
        assertTrue("the symbol follows the fixes", next.lat != first.lat || next.lon != first.lon);

        // Before painting, the test waits for the splash delay, so the image shows the map.
        Emulator.waitFor("the splash to go", () -> (Boolean) Emulator.field(midlet.mapDisplay, "bSplashDrawDelayExpired"));
        Emulator.key(midlet.mapDisplay.getKeyCode(Canvas.FIRE));
        int[] pixels = Emulator.paint(midlet);
        GeoPoint cross = Emulator.geoPosition(midlet);
        GeoPoint now = gps(midlet);
        Emulator.assertNear("Fire centres the map on the GPS", now.lat, cross.lat, 0.0005);
        Emulator.assertNear("Fire centres the map on the GPS", now.lon, cross.lon, 0.0005);
        // More than 20 pixels of 0x80FF80 count as the drawn arrow.
        assertTrue("the moving arrow", Emulator.count(pixels, 0x80FF80) > 20);

        // Track: recorded once per recording period and sent every sending period
        Emulator.waitFor("the track", () -> Emulator.server.requests.getOrDefault(7, 0) > 0);
        int[] point = Emulator.server.trafficRecords.get(7);
        Emulator.assertNear("a track point", 59.9441, point[0] / server.DataServer.UNITS, 0.005);

        Emulator.keyHeld(Settings.CLEAR_KEY, Settings.DELAY_KEY_LONG_ACTION + 300);
        assertFalse("a long C disconnects", midlet.gpsManager.IsGPSConnected());

        // A fix lost while standing is valid again when found at the same place
        Thread reader = (Thread) Emulator.field(Emulator.field(midlet.gpsManager, "gpsReader"), "gpsThread");
        Emulator.waitFor("the reader to stop", () -> !reader.isAlive());
        // A valid fix, then quality 0, then the same place again, fed straight into the manager as
        // the reader would.
        midlet.gpsManager.notifyGPSMessage((byte) 1, false, 30.2425, 59.9441, 0, 0, null);
        midlet.gpsManager.notifyGPSMessage((byte) 0, true, 0, 0, 0, 0, null);
        assertFalse(midlet.gpsManager.IsValidGPS());
        midlet.gpsManager.notifyGPSMessage((byte) 1, false, 30.2425, 59.9441, 0, 0, null);
        assertTrue("found again where it was lost", midlet.gpsManager.IsValidGPS());

        // The receiver is kept: the next start connects to it with no search
        Emulator.command("Выход");
        Emulator.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        CityGuideMIDlet restarted = Emulator.launch(jad);
        Emulator.waitFor("GPS fixes", () -> restarted.gpsManager.IsValidGPS());
        // A null search thread shows that the restart connected to the stored receiver without
        // searching.
        assertNull(Emulator.field(Emulator.field(restarted.gpsManager, "btProvider"), "threadSearch"));
    }
}
