/*
 * Adds, lists, shows and deletes map markers through the keypad and commands of a running MIDlet,
 * reading the stored markers through its vecMarkers field. Key 1 opens the marker form and key 3
 * the marker list. Showing a marker on the map returns the cross to where it stood when the marker
 * was added.
 */
package Main;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import Structs.MapPoint;

public class MarkersTest {

    static void addMarker(CityGuideMIDlet midlet, String name) {
        // Types the name and issues the form's command without waiting for the form to close, so
        // callers wait for the map or a message themselves.
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.waitFor("the marker form", () -> Emulator.current() instanceof Form);
        ((TextField) ((Form) Emulator.current()).get(0)).setString(name);
        Emulator.command("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c");
    }

    @Test
    public void markersAreAddedListedVisitedAndDeleted() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        Vector<?> markers = (Vector<?>) Emulator.field(midlet.mapMarkers, "vecMarkers");

        // An empty name is rejected with a message, and nothing is stored.
        addMarker(midlet, "");
        Emulator.message("Не введено имя пометки");
        Emulator.command("OK");
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);
        assertEquals(0, markers.size());

        midlet.mapPointer.SetPosition(200, 150);
        addMarker(midlet, "Дом");
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);
        assertEquals(1, markers.size());

        midlet.mapPointer.SetPosition(500, 400);
        Emulator.key(Canvas.KEY_NUM3);
        Emulator.waitFor("the list", () -> Emulator.current() instanceof List);
        assertEquals("Дом", ((List) Emulator.current()).getString(0));
        Emulator.command("Отобр.на карте");
        MapPoint p = Emulator.position(midlet);
        Emulator.assertNear("x", 200, p.x, 1);
        Emulator.assertNear("y", 150, p.y, 1);

        Emulator.command("3.");
        Emulator.command("Удалить");
        assertEquals(0, markers.size());

        // Twenty markers is the limit: the next press of key 1 brings a message checked against
        // "20", and the count stays at 20.
        for (int i = 0; i < 20; i++) addMarker(midlet, "M" + i);
        assertEquals(20, markers.size());
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.message("20");
        Emulator.command("OK");
        assertEquals(20, markers.size());
    }
}
