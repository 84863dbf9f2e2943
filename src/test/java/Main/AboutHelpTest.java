/*
 * Checks that the About and Help menu commands each show their message, and that OK and Cancel
 * bring back the map screen.
 */
package Main;

import org.junit.Test;

public class AboutHelpTest {

    @Test
    public void aboutAndHelpShowTheirMessagesAndGoBackToTheMap() throws Exception {
        CityGuideMIDlet midlet = Emulator.start();
        Emulator.command("О программе");
        Emulator.message("Версия 1.0.0");
        Emulator.command("OK");
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);

        Emulator.command("Помощь");
        // Help shows one message holding several lines, so both lines are looked for in the same
        // box.
        Emulator.message("Клик на '+'-Приблизить");
        Emulator.message("Star-Приблизить");
        Emulator.command("Отмена");
        Emulator.waitFor("the map", () -> Emulator.current() == midlet.mapDisplay);
    }
}
