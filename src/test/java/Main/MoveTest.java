/*
 * Moves the map cross by keys, pointer drag and tap, cycles the scroll step between its limits,
 * and tests the map edges, on one MIDlet shared by all three tests. Positions are map pixels of
 * the current layer, read with Emulator.position.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import Structs.MapPoint;

public class MoveTest {

    static CityGuideMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
    }

    @Test
    public void arrowsStepAndDragAndTapMoveTheMap() {
        MapDisplay map = midlet.mapDisplay;
        midlet.mapPointer.SetPosition(300, 250);
        // One arrow press moves the cross by the step, 50 here, so 300 becomes 350.
        Emulator.key(map.getKeyCode(Canvas.RIGHT));
        assertEquals(350, Emulator.position(midlet).x);

        // Held for two seconds the arrow repeats, so y passes 250 + 2 × 50.
        Emulator.keyHeld(map.getKeyCode(Canvas.DOWN), 2000);
        assertTrue("held arrow repeats", Emulator.position(midlet).y >= 250 + 2 * 50);

        // Key 2 and command 2. both step through the scroll steps: first to more than 50, then
        // lower.
        Emulator.key(Canvas.KEY_NUM2);
        int step = (Integer) Emulator.field(midlet.mapPointer, "stepScrollMap");
        assertTrue(step > 50);
        Emulator.command("2.");
        assertTrue((Integer) Emulator.field(midlet.mapPointer, "stepScrollMap") < step);

        midlet.mapPointer.SetPosition(300, 250);
        int w = map.getWidth(), h = map.getHeight();
        Emulator.access().pointerPressed(w / 2, h / 2);
        Emulator.access().pointerDragged(w / 2 + 30, h / 2 - 20);
        // Dragging by +30,-20 moves the map with the finger, so the cross goes the other way: 300
        // - 30 and 250 + 20, both 270.
        Emulator.access().pointerReleased(w / 2 + 30, h / 2 - 20);
        Emulator.sleep(100);
        MapPoint p = Emulator.position(midlet);
        assertEquals(270, p.x);
        assertEquals(270, p.y);

        // A tap 20 right of and 10 below the centre moves the cross by that offset, to 290,280.
        Emulator.tap(w / 2 + 20, h / 2 + 10);
        p = Emulator.position(midlet);
        assertEquals(290, p.x);
        assertEquals(280, p.y);
    }

    @Test
    public void scrollStepsCycleBetweenTheirLimits() {
        MapPointer pointer = midlet.mapPointer;
        // The largest step is half the shorter screen side less 2, and the smallest is 50 / 15,
        // which is 3 in int arithmetic. Twenty calls are expected to pass through both.
        int max = Math.min(midlet.mapDisplay.getWidth(), midlet.mapDisplay.getHeight()) / 2 - 2;
        int min = Integer.MAX_VALUE, top = 0;
        for (int i = 0; i < 20; i++) {
            pointer.ChangeScrollStep();
            int step = (Integer) Emulator.field(pointer, "stepScrollMap");
            min = Math.min(min, step);
            top = Math.max(top, step);
        }
        assertEquals(max, top);
        assertEquals(50 / 15, min);
    }

    @Test
    public void thePointerStaysOnTheMap() {
        MapLayer layer = midlet.mapManager.GetCurrMapLayer();
        // Coordinates off the map are clamped to its edges, 0 and mapSizeY, and scrolling further
        // out from there leaves them in place.
        midlet.mapPointer.SetPosition(-10, layer.mapSizeY + 10);
        MapPoint p = Emulator.position(midlet);
        assertEquals(0, p.x);
        assertEquals(layer.mapSizeY, p.y);
        midlet.mapPointer.ScrollPosition(MapDisplay.SCROLL_LEFT);
        midlet.mapPointer.ScrollPosition(MapDisplay.SCROLL_DOWN);
        p = Emulator.position(midlet);
        assertEquals(0, p.x);
        assertEquals(layer.mapSizeY, p.y);
    }
}
