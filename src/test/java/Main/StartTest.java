package Main;

import static org.junit.Assert.*;

import org.junit.Test;

import server.DataServer;

public class StartTest {

    @Test
    public void startLoadsTheMapAndTakesTheAppParams() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        assertEquals(1, midlet.mapManager.mapID);
        assertEquals("the overview layer first", 2, midlet.mapManager.GetIndMapLayer());
        Emulator.waitFor("the device code", () -> Settings.uniqueDeviceCode == 1001);
        assertEquals(DataServer.TRAFFIC_RATE, Emulator.field(midlet.trJamManager, "trafJamRequestRate"));
        assertEquals(DataServer.TRACK_RECORDING_RATE, Emulator.field(midlet.trackManager, "recordingRate"));
        assertEquals(DataServer.TRACK_SENDING_RATE, Emulator.field(midlet.trackManager, "sendingRate"));
        Emulator.waitFor("the splash to go", () -> (Boolean) Emulator.field(midlet.mapDisplay, "bSplashDrawDelayExpired"));
    }
}
