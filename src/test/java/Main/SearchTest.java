/*
 * Works the street search screen of one shared MIDlet. type() sets the name field, reports the
 * change itself, and reads back the street ChoiceGroup; choose() opens the search with key 8 and
 * picks the single match. A street with houses leads to the address screen, and one without goes
 * straight to the map; the test data lists 8 streets. The last test decodes house lists with
 * addrDisplay.SetAddrList, from the shipped data and from a 300-house file written beside the test
 * classes.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import Structs.GeoPoint;

public class SearchTest {

    static CityGuideMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
    }

    /** Types the start of a name as the platform reports it, and returns the streets listed. */
    static String[] type(String start) {
        SearchDisplay search = midlet.searchDisplay;
        TextField text = (TextField) search.get(0);
        text.setString(start);
        // Setting a TextField's text from code does not notify its ItemStateListener in MIDP, so
        // the change is passed on by hand.
        search.itemStateChanged(text);
        ChoiceGroup streets = (ChoiceGroup) search.get(1);
        String[] names = new String[streets.size()];
        for (int i = 0; i < names.length; i++) names[i] = streets.getString(i);
        return names;
    }

    static void choose(String start) {
        Emulator.key(Canvas.KEY_NUM8);
        Emulator.waitFor("the search", () -> Emulator.current() == midlet.searchDisplay);
        // Each start passed to choose must match exactly one street.
        assertEquals(1, type(start).length);
        ((ChoiceGroup) midlet.searchDisplay.get(1)).setSelectedIndex(0, true);
        Emulator.command("Выбрать");
    }

    @Test
    public void streetsWithAndWithoutHousesAndAStartWithNoStreet() {
        assertTrue(Emulator.hasCommand(midlet.mapDisplay, "8."));
        choose("больш");
        Emulator.waitFor("the houses", () -> Emulator.current() == midlet.addrDisplay);
        assertEquals("Большой пр.", Emulator.field(midlet.roadsManager, "strSelectedRoad"));
        // Three presses down and FIRE pick the fourth house, 4А.
        Emulator.key(midlet.addrDisplay.getKeyCode(Canvas.DOWN));
        Emulator.key(midlet.addrDisplay.getKeyCode(Canvas.DOWN));
        Emulator.key(midlet.addrDisplay.getKeyCode(Canvas.DOWN));
        Emulator.key(midlet.addrDisplay.getKeyCode(Canvas.FIRE));
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);
        assertEquals("4А", Emulator.field(midlet.roadsManager, "strSelectedAddr"));
        // Choosing a house switches to layer 1 and centres the cross on that house.
        assertEquals(1, midlet.mapManager.GetIndMapLayer());
        GeoPoint house = (GeoPoint) Emulator.field(midlet.roadsManager, "geoSelectedPoint");
        GeoPoint cross = Emulator.geoPosition(midlet);
        Emulator.assertNear("the house is centred", house.lat, cross.lat, 1e-4);
        Emulator.assertNear("the house is centred", house.lon, cross.lon, 1e-4);

        choose("Малый");
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);
        assertEquals("Малый пр.", Emulator.field(midlet.roadsManager, "strSelectedRoad"));
        cross = Emulator.geoPosition(midlet);
        // A street with no houses puts the cross at the street's start.
        Emulator.assertNear("the cross at the street's start", 59.9485, cross.lat, 3e-4);
        Emulator.assertNear("the cross at the street's start", 30.205, cross.lon, 3e-4);
        assertNull("the names go with the screen", Emulator.field(midlet.searchDisplay, "vecStreets"));

        Emulator.command("8.");
        // A start that matches no street leaves the list empty, and the screen's command back to
        // the map returns.
        assertEquals(0, type("Щ").length);
        Emulator.command("На карту");
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);
    }

    @Test
    public void namesMatchTheirStartWhateverTheCase() {
        Emulator.command("8.");
        // An empty start lists every street.
        assertEquals(8, type("").length);
        assertArrayEquals(new String[] {"22-я линия"}, type("22-Я"));
        assertArrayEquals(new String[] {"Большой пр."}, type("бОЛ"));
        assertEquals("not inside a name", 0, type("пр.").length);
        Emulator.command("На карту");
    }

    @Test
    public void housesAreDecodedWithTheirPlacesAndNames() throws Exception {
        SearchDisplay search = midlet.searchDisplay;
        Emulator.command("8.");
        type("Большой");
        Object street = ((java.util.Vector<?>) Emulator.field(search, "vecShownStreets")).elementAt(0);
        // The index picks the house file, as spb.9.rsh below shows for index 9. Both values are
        // read before leaving the screen, because the street list goes with it.
        int index = (Integer) Emulator.field(street, "indexAddrs"), offset = (Integer) Emulator.field(street, "offsetAddrs");
        Emulator.command("На карту");

        assertTrue(midlet.addrDisplay.SetAddrList("Большой пр.", index, offset, false));
        Object[] houses = (Object[]) Emulator.field(midlet.addrDisplay, "addrRecords");
        assertEquals(12, houses.length);
        String[] names = {"1", "2", "3", "4А", "5", "6", "7", "8", "9А", "10", "11", "12"};
        double lastLon = 0;
        boolean lastNorth = false;
        for (int i = 0; i < houses.length; i++) {
            assertEquals(names[i], Emulator.field(houses[i], "strAddr"));
            GeoPoint geo = (GeoPoint) Emulator.field(houses[i], "geoPoint");
            // The street runs straight from 59.9395, 30.205 to 59.9405, 30.280; houses stand by turns on its sides
            double streetLat = 59.9395 + (geo.lon - 30.205) / 0.075 * 0.001;
            Emulator.assertNear("beside the street", streetLat, geo.lat, 0.0003);
            boolean north = geo.lat > streetLat;
            // Even entries move east along the street, and each odd entry is on the other side
            // from the house before it.
            if (i % 2 == 0) {
                assertTrue("along the street", geo.lon > lastLon);
                lastLon = geo.lon;
            } else {
                assertNotEquals("the other side", lastNorth, north);
            }
            lastNorth = north;
        }
        assertFalse("no such house file", midlet.addrDisplay.SetAddrList("Большой пр.", 5, 0, false));

        // 300 houses: a count of two bytes, a first place, 299 steps east and the house numbers
        java.io.ByteArrayOutputStream list = new java.io.ByteArrayOutputStream();
        // The count 300 takes two bytes of 7 bits each, low part first with the top bit set: 0x80
        // | 44, then 2, since 2 × 128 + 44 = 300.
        list.write(new byte[] {(byte) (0x80 | 300 & 0x7F), 300 >> 7, 0x10, 0x10}, 0, 4);
        for (int i = 1; i < 300; i++) list.write(new byte[] {2, 0}, 0, 2);
        // House numbers are single bytes 0x80 | n, with n running from 1 to 100 and starting
        // again; the 300th, i = 299, gives 100.
        for (int i = 0; i < 300; i++) list.write(0x80 | i % 100 + 1);
        // Written to Map/spb/spb.9.rsh under the test classes' location, where SetAddrList finds
        // it for index 9; deleteOnExit removes it when the JVM ends.
        java.io.File file = new java.io.File(SearchTest.class.getProtectionDomain().getCodeSource().getLocation().toURI().resolve("Map/spb/spb.9.rsh"));
        file.getParentFile().mkdirs();
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), list.toByteArray());
        assertTrue(midlet.addrDisplay.SetAddrList("Длинная ул.", 9, 0, false));
        houses = (Object[]) Emulator.field(midlet.addrDisplay, "addrRecords");
        assertEquals(300, houses.length);
        assertEquals("100", Emulator.field(houses[299], "strAddr"));
    }
}
