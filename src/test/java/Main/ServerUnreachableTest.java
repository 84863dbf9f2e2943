/*
 * Checks what happens when the server cannot be reached, both from the start and after it stops. A
 * message asks whether to close; Cancel pauses requests and returns to the map, and OK on the next
 * failure exits the MIDlet.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ServerUnreachableTest {

    static final String NO_SERVER = "Нет связи с сервером. Закрыть приложение?";

    /** Cancel returns to the map and pauses the requests; the next failure asks again, and OK exits. */
    static void cancelThenExit(CityGuideMIDlet midlet) {
        Emulator.message(NO_SERVER);
        Command cancel = (Command) Emulator.field(midlet.messageBox, "cancelCommand");
        // The one-element array lets the lambda below record the last Alert it answered, so each
        // new Alert is cancelled once and the same one is not answered twice.
        Displayable[] answered = {Emulator.current()};
        Emulator.access().commandAction(cancel, answered[0]);
        assertEquals(false, Emulator.field(midlet.dataRequest, "bRequestsAllowed"));
        // A request already on its way when Отмена came fails after it and asks once more
        Emulator.waitFor("the map", () -> {
            Displayable screen = Emulator.current();
            if (screen instanceof Alert && screen != answered[0]) Emulator.access().commandAction(cancel, answered[0] = screen);
            return screen == midlet.mapDisplay;
        });

        // Once requests are allowed again, the star key brings the message back, and OK then ends
        // the MIDlet.
        Emulator.waitFor("requests allowed again", () -> (Boolean) Emulator.field(midlet.dataRequest, "bRequestsAllowed"));
        Emulator.key(Canvas.KEY_STAR);
        Emulator.message(NO_SERVER);
        Emulator.command("OK");
        Emulator.waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void noServerAtStart() throws Exception {
        // The jad points at a free port where no server listens; gpsSearchDone takes the start
        // past the GPS search.
        CityGuideMIDlet midlet = Emulator.launch(Emulator.jad(Emulator.freePort()));
        Emulator.gpsSearchDone(midlet);
        cancelThenExit(midlet);
    }

    @Test
    public void serverStoppedWhileRunning() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        // Waits until a tile has been requested, so the server is known to have been in use before
        // it stops. Moving the cross to 10,10 and pressing down then leads to a request that
        // fails.
        Emulator.waitFor("the tiles", () -> Emulator.server.requests.getOrDefault(6, 0) > 0);
        Emulator.server.stop();
        midlet.mapPointer.SetPosition(10, 10);
        Emulator.key(midlet.mapDisplay.getKeyCode(Canvas.DOWN));
        cancelThenExit(midlet);
    }
}
