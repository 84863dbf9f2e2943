/*
 * Shows a text in an alert that stays until the user presses OK or Cancel, then reports the
 * answer. The listener, the previous screen and a type code are stored by show, and commandAction
 * passes them back. The listener must switch the display afterwards, since this class never leaves
 * the alert on its own. Each show overwrites the stored values, so only the latest call's listener
 * receives the answer.
 */
package Utilities;

import Interfaces.IConfirm;

import Main.CityGuideMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// Модальное сообщение с командами OK и Отмена.
// Ответ и тип подтверждения передаются в IConfirm.confirmEvent,
// который и выбирает следующий экран
public class MessageBox implements CommandListener
{
    private CityGuideMIDlet myMidlet;
    /**
     * Not displayed again here; it is only handed to the listener so it can return to that screen.
     */
    private Displayable previousScreen = null;
    private IConfirm confirmListener = null;
    private int confirmType;

    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.CANCEL, 1);

    public MessageBox(CityGuideMIDlet midlet)
    {
        myMidlet = midlet;
    }

    public void show(Displayable previous, IConfirm listener, String text, int type, AlertType alertType, int reserved)
    {
        previousScreen = previous;
        confirmListener = listener;
        confirmType = type;

        Alert alert = new Alert("\u041f\u0440\u043e\u0431\u043a\u0438@CityGuide", text, null, alertType);
        // With a timeout of FOREVER, the alert stays until a command is pressed instead of closing
        // by itself.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(okCommand);
        alert.addCommand(cancelCommand);
        alert.setCommandListener(this);
        myMidlet.SwitchDisplayable(null, alert);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Only the OK command counts as true; any other command, such as Cancel, reports false.
        confirmListener.confirmEvent(previousScreen, command == okCommand, confirmType);
    }
}
