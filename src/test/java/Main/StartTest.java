/*
 * Starts the MIDlet from a jad twice: once with a map that cannot be loaded, and once normally.
 */
package Main;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import server.DataServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the MIDlet that cannot load its map exits before the next starts
public class StartTest {

    @Test
    public void aMapThatCannotBeLoadedIsReportedAndOkExits() throws Exception {
        File jad = Emulator.jad(Emulator.freePort());
        // Only the map name in the jad changes, from spb to none.
        Files.write(jad.toPath(), Files.readString(jad.toPath()).replace("Map: spb", "Map: none").getBytes(StandardCharsets.UTF_8));
        CityGuideMIDlet midlet = Emulator.launch(jad);
        Emulator.message("Невозможно загрузить карту.");
        Emulator.command("OK");
        Emulator.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void startLoadsTheMapAndTakesTheAppParams() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        // A normal start opens map 1 on layer 2. The device code arrives later, and the traffic
        // and track rates match the server's DataServer constants.
        assertEquals(1, midlet.mapManager.mapID);
        assertEquals("the overview layer first", 2, midlet.mapManager.GetIndMapLayer());
        Emulator.waitFor("the device code", () -> Settings.uniqueDeviceCode == 1001);
        assertEquals(DataServer.TRAFFIC_RATE, Emulator.field(midlet.trJamManager, "trafJamRequestRate"));
        assertEquals(DataServer.TRACK_RECORDING_RATE, Emulator.field(midlet.trackManager, "recordingRate"));
        assertEquals(DataServer.TRACK_SENDING_RATE, Emulator.field(midlet.trackManager, "sendingRate"));
        Emulator.waitFor("the splash to go", () -> (Boolean) Emulator.field(midlet.mapDisplay, "bSplashDrawDelayExpired"));
    }
}
