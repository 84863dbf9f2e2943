/*
 * Callback receiving a confirm or reject answer with the previous screen.
 */
package Interfaces;

import javax.microedition.lcdui.Displayable;

public interface IConfirm
{
    public void confirmEvent(Displayable previousScreen, boolean confirm, int confirmType);
}
