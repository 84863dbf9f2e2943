/*
 * Runs the MIDlet against the test server and checks map tiles end to end. Tiles come from the
 * server into the image cache and the RMS cache. Where no tiles are, the road net is drawn. A
 * restart is served from RMS with no new tile requests, and a screen still fills when the
 * configured cache holds only 2 tiles. waitForTiles is shared with MapCacheRMSTest, which uses it
 * to let the MIDlet's cache settle before taking over the record store.
 */
package Main;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MapViewTest {

    /** Waits until each tile of the screen is in the tile cache. */
    static void waitForTiles(CityGuideMIDlet midlet) {
        Emulator.waitFor("the tiles", () -> {
            MapDisplay map = midlet.mapDisplay;
            MapManager manager = midlet.mapManager;
            // Recomputes the tile range for a screen centred on the cross, so the ind fields read
            // below describe the current screen.
            manager.PrepareCacheInds(map.getWidth(), map.getHeight(),
                    Emulator.position(midlet).x - map.getWidth() / 2, Emulator.position(midlet).y - map.getHeight() / 2);
            // A tile that a paint asked for again while it came in is kept twice: count each tile once
            Set<String> tiles = new HashSet<>();
            MapManager.ImageCache[] cache = (MapManager.ImageCache[]) Emulator.field(manager, "imageCache");
            int[] inds = (int[]) Emulator.field(manager, "imageCacheInds");
            for (int i = 0; i < (Integer) Emulator.field(manager, "filledInds"); i++)
                tiles.add(cache[inds[i]].indX + "," + cache[inds[i]].indY);
            // The screen needs (indRightX - indLeftX) × (indBottomY - indTopY) tiles, and the wait
            // ends when that many distinct ones are filled.
            return tiles.size() == ((Integer) Emulator.field(manager, "indRightX") - (Integer) Emulator.field(manager, "indLeftX"))
                    * ((Integer) Emulator.field(manager, "indBottomY") - (Integer) Emulator.field(manager, "indTopY"));
        });
    }

    @Test
    public void tilesComeFromTheServerThenFromTheRmsCacheAndRoadsFillTheGaps() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        File jad = Emulator.jad(Emulator.server.port());
        midlet.mapPointer.SetPosition(320, 256);
        Emulator.access().repaint();
        waitForTiles(midlet);
        assertNotNull("kept in the RMS cache", midlet.mapCache.getMapData(2, 1, 1));
        int[] pixels = Emulator.paint(midlet);
        assertTrue("the tile's colour", Emulator.count(pixels, 0xD0C8D8) > 1000);

        // Where no tiles are, the road net is drawn
        midlet.mapManager.ResetImagesCache();
        // After ResetImagesCache the image cache is empty, so this paint has no tiles to draw and
        // shows the roads.
        Emulator.goTo(midlet, 59.9487 - 0.0015, 30.230);
        pixels = Emulator.paint(midlet);
        assertTrue("the road net", Emulator.count(pixels, Settings.RGB_ROADS) > 50);
        Emulator.access().repaint();
        waitForTiles(midlet);
        // The server's count of type-6 requests at this point; the restart below must not raise
        // it.
        int requested = Emulator.server.requests.get(6);

        Emulator.command("Выход");
        Emulator.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The restart uses the same jad, so it reaches the same server, whose request counts carry
        // over.
        CityGuideMIDlet next = Emulator.start(jad);
        Emulator.goTo(next, 59.9487 - 0.0015, 30.230);
        Emulator.access().repaint();
        waitForTiles(next);
        assertEquals("no tile requested again", requested, (int) Emulator.server.requests.get(6));

        // A screen that needs more tiles than the configured cache size still gets them all
        Emulator.command("Выход");
        Emulator.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != next);
        // Settings.mapCacheSize is static, so the new value holds for the MIDlet started next.
        Settings.mapCacheSize = 2;
        CityGuideMIDlet small = Emulator.start(jad);
        Emulator.access().repaint();
        waitForTiles(small);
        assertTrue("more tiles than 2", (Integer) Emulator.field(small.mapManager, "filledInds") > 2);
    }
}
