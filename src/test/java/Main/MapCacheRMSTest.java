/*
 * Exercises MapCacheRMS on the record store after the MIDlet's own cache has let go of it. Tiles
 * are stored by layer and tile number, kept across uninitialize and initialize of the same map,
 * dropped when the second initialize argument changes, and replaced by layer when the table is
 * full. getMapData returns a 12-byte header of its three arguments as big-endian ints, followed by
 * the stored bytes.
 */
package Main;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapCacheRMSTest {

    static CityGuideMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        // The MIDlet's own cache leaves the record store to these tests
        MapViewTest.waitForTiles(midlet);
        midlet.mapCache.uninitialize();
    }

    static byte[] tile(int value) {
        return new byte[] {9, (byte) value, (byte) value, 9};
    }

    @Test
    public void tilesAreKeptByLayerAndNumberAcrossInitializeOfTheSameMap() {
        MapCacheRMS cache = new MapCacheRMS(midlet);
        cache.initialize(7, 1);
        // Offset 1 and length 2 keep only the two middle bytes of the tile.
        cache.putMapData(0, 3, 4, tile(1), 1, 2);
        cache.putMapData(1, 3, 4, tile(2), 1, 2);
        // A second put for the same layer and tile has no effect: the bytes read back are 1 and 1
        // from tile(1), not 3 and 3.
        cache.putMapData(0, 3, 4, tile(3), 1, 2);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 4, 1, 1}, cache.getMapData(0, 3, 4));
        assertEquals(2, cache.getMapData(1, 3, 4)[13]);
        assertNull(cache.getMapData(0, 4, 3));
        cache.uninitialize();

        cache.initialize(7, 1);
        assertEquals("kept in RMS", 1, cache.getMapData(0, 3, 4)[13]);
        cache.removeMapData(0, 3, 4);
        assertNull(cache.getMapData(0, 3, 4));
        assertNotNull(cache.getMapData(1, 3, 4));
        cache.uninitialize();

        cache.initialize(7, 2);
        assertNull("another edition starts a new cache", cache.getMapData(1, 3, 4));
        cache.uninitialize();
    }

    @Test
    public void aFullCacheReplacesATileOfTheLowestLayer() throws Exception {
        MapCacheRMS cache = new MapCacheRMS(midlet);
        cache.initialize(8, 1);
        cache.putMapData(2, 0, 0, tile(1), 0, 4);
        cache.putMapData(0, 5, 5, tile(2), 0, 4);
        // Adds 1000 extra keys to mapTable, all pointing at an existing record, so the next put
        // finds the table past its limit and has to replace an entry.
        Hashtable<Object, Object> table = (Hashtable<Object, Object>) Emulator.field(cache, "mapTable");
        Object upper = table.get(table.keys().nextElement());
        for (int i = 0; i < 1000; i++) table.put("padding" + i, upper);
        for (Object key : table.keySet()) assertTrue(((MapCacheRMS.MapRecord) table.get(key)).useNumber >= 1);

        cache.putMapData(1, 2, 2, tile(3), 0, 4);
        assertNull("the layer 0 tile went", cache.getMapData(0, 5, 5));
        assertNotNull(cache.getMapData(2, 0, 0));
        // Index 13 is the second stored byte after the 12-byte header, here 3 from tile(3).
        assertEquals(3, cache.getMapData(1, 2, 2)[13]);
        cache.uninitialize();
    }
}
