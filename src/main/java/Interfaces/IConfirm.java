package Interfaces;

import javax.microedition.lcdui.Displayable;

public interface IConfirm
{
    public void confirmEvent(Displayable sender, boolean OKEvent, int param);
}
