/*
 * Checks that "Выход" stores the cross position, the layer and the markers, and that a new MIDlet
 * started from the same JAD comes back with all three.
 */
package Main;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Structs.MapPoint;

public class ExitRestoreTest {

    @Test
    public void exitStoresPositionLayerAndMarkersForTheNextStart() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        // The JAD is built before exit with the running server's port, so the restart talks to the
        // same data server.
        File jad = Emulator.jad(Emulator.server.port());
        midlet.mapPointer.SetPosition(500, 300);
        // Star changes the layer. The restart must come back on layer index 1.
        Emulator.key(Canvas.KEY_STAR);
        MarkersTest.addMarker(midlet, "Дом");
        MapPoint before = Emulator.position(midlet);

        Emulator.command("Выход");
        Emulator.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);

        CityGuideMIDlet next = Emulator.start(jad);
        assertNotSame(midlet, next);
        assertEquals(1, next.mapManager.GetIndMapLayer());
        MapPoint after = Emulator.position(next);
        // One pixel of tolerance allows for the round trip through stored coordinates.
        Emulator.assertNear("x", before.x, after.x, 1);
        Emulator.assertNear("y", before.y, after.y, 1);
        Vector<?> markers = (Vector<?>) Emulator.field(next.mapMarkers, "vecMarkers");
        assertEquals(1, markers.size());
        assertEquals("Дом", ((MapMarkers.GeoMarker) markers.elementAt(0)).label);
    }
}
