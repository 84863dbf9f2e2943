/*
 * Lets the user find a map street by typing the start of its name. Initialize loads the
 * street-name resource into StreetRecord objects, and FillList filters them into the choice group
 * after every text edit. The select command passes the chosen street to the roads manager and then
 * opens either the house list or the map. vecShownStreets mirrors streetsGroup index for index, so
 * a selected index maps straight to its record. Names are reloaded on each Initialize and dropped
 * by ReleaseNames on either exit, so nothing is listed until LoadNames succeeds.
 */
package Main;

import Structs.MapPoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

// Поиск улицы по началу названия.
// Файл названий (.rse): int число улиц, затем для каждой улицы:
// byte длина названия, байты названия (индексы в STREETS_CHARS_RU),
// int смещение записи улицы в .rsc, byte номер файла домов (.<i>.rsh, -1 - домов нет),
// int смещение списка домов в этом файле
public class SearchDisplay extends Form implements CommandListener, ItemStateListener
{
    // Алфавит названий улиц и домов: каждый байт названия - индекс в этой таблице
    public static final char[] STREETS_CHARS_RU =
        " 0123456789АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя.,-/()".toCharArray();

    /**
     * Passed to the TextField as its maximum size, so the typed prefix can never exceed 30
     * characters.
     */
    private static final int MAX_NAME_SIZE = 30; // Длина начала названия

    private CityGuideMIDlet myMidlet;

    private TextField textStreetName = null;  // Начало названия улицы
    private ChoiceGroup streetsGroup = null;  // Подходящие улицы
    private Command selectCommand;
    private Command mapCommand;

    /**
     * Null until LoadNames succeeds and again after ReleaseNames; while it is null, FillList shows
     * an empty list.
     */
    private Vector vecStreets = null;      // Все улицы карты
    /**
     * Element i is the record shown at choice index i, which commandAction relies on when it maps
     * a selection back to a street.
     */
    private Vector vecShownStreets = new Vector(); // Улицы в списке
    private boolean bFullScreen = false;

    private class StreetRecord  // Информация об улице
    {
        public String name;
        /**
         * Passed to roadsManager.SetSelectedRoad to pick the street's record.
         */
        public int indexInNet;
        /**
         * Number of the house file; a negative value means the street has no house list.
         */
        public int indexAddrs;
        public int offsetAddrs;
    }

    public SearchDisplay(CityGuideMIDlet aMidlet)
    {
        super("\u041f\u043e\u0438\u0441\u043a");
        myMidlet = aMidlet;
        textStreetName = new TextField("\u041d\u0430\u0447\u0430\u043b\u043e \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f", "", MAX_NAME_SIZE, TextField.ANY);
        append(textStreetName);
        streetsGroup = new ChoiceGroup("\u0423\u043b\u0438\u0446\u044b", Choice.EXCLUSIVE);
        append(streetsGroup);
        selectCommand = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.OK, 1);
        addCommand(selectCommand);
        mapCommand = new Command("\u041d\u0430 \u043a\u0430\u0440\u0442\u0443", Command.BACK, 1);
        addCommand(mapCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    // Есть ли у карты файл названий улиц
    public boolean IsExists()
    {
        return myMidlet.mapManager.GetMapBuffer(MapManager.RES_NAMES, -1) != null;
    }

    public void Initialize(boolean fullScreen)
    {
        // Stored so the address screen can be opened in the same mode.
        bFullScreen = fullScreen;
        // If loading fails, the method returns without switching screens, so the current display
        // stays visible.
        if (!LoadNames()) return;
        textStreetName.setString("");
        // An empty filter matches every name, so the whole street list is shown first.
        FillList("");
        myMidlet.SwitchDisplayable(null, this);
    }

    private boolean LoadNames()
    {
        byte[] buffer = myMidlet.mapManager.GetMapBuffer(MapManager.RES_NAMES, -1);
        if (buffer == null) return false;
        vecStreets = new Vector();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                StreetRecord street = new StreetRecord();
                // Unsigned, so a name holds 0 to 255 index bytes.
                int length = dis.readUnsignedByte();
                StringBuffer strName = new StringBuffer(length);
                for (int j = 0; j < length; j++) {
                    int curChar = dis.readUnsignedByte();
                    // Indices past the table are skipped, so the name can be shorter than its
                    // stored length; for example, bytes 1 and 200 give just "0".
                    if (curChar < STREETS_CHARS_RU.length)
                        strName.append(STREETS_CHARS_RU[curChar]);
                }
                street.name = strName.toString();
                street.indexInNet = dis.readInt();
                // Read as a signed byte, so a stored 0xFF becomes -1, which commandAction treats
                // as no houses.
                street.indexAddrs = dis.readByte();
                street.offsetAddrs = dis.readInt();
                vecStreets.addElement(street);
            }
            dis.close();
        } catch (Exception e) {
            // Any read error, such as a truncated buffer, discards the partly built list, so
            // loading is all or nothing.
            vecStreets = null;
            return false;
        }
        System.gc();
        return true;
    }

    // Список улиц, название которых начинается с strStart (без учета регистра)
    private void FillList(String strStart)
    {
        streetsGroup.deleteAll();
        vecShownStreets.removeAllElements();
        if (vecStreets == null) return;
        // Both the prefix and each name are lowercased, so the match ignores case.
        String strLower = strStart.toLowerCase();
        int count = vecStreets.size();
        for (int i = 0; i < count; i++) {
            StreetRecord street = (StreetRecord)vecStreets.elementAt(i);
            if (street.name.toLowerCase().startsWith(strLower)) {
                vecShownStreets.addElement(street);
                streetsGroup.append(street.name, null);
            }
        }
    }

    public void itemStateChanged(Item item)
    {
        // Runs on every edit and rebuilds the list from the full vector, so each keystroke costs
        // one pass over all streets.
        if (item == textStreetName)
            FillList(textStreetName.getString());
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == selectCommand) {
            int ind = streetsGroup.getSelectedIndex();
            // The index is -1 when nothing is selected, for example when the filtered list is
            // empty.
            if (ind < 0) return;
            // The record is fetched before ReleaseNames, because that call empties
            // vecShownStreets.
            StreetRecord street = (StreetRecord)vecShownStreets.elementAt(ind);
            ReleaseNames();

            MapPoint mapPoint = new MapPoint();
            // Whatever SetSelectedRoad leaves in mapPoint becomes the pointer position if no house
            // list is opened.
            myMidlet.roadsManager.SetSelectedRoad(street.name, street.indexInNet, mapPoint);
            // Because of short-circuit evaluation, SetAddrList is called only when a house file
            // exists; if it returns false, control falls through to the map.
            if (street.indexAddrs >= 0 &&
                myMidlet.addrDisplay.SetAddrList(street.name, street.indexAddrs, street.offsetAddrs, bFullScreen)) {
                // Выбор дома
                myMidlet.SwitchDisplayable(null, myMidlet.addrDisplay);
                return;
            }
            myMidlet.mapPointer.SetPosition(mapPoint.x, mapPoint.y);
            myMidlet.SwitchDisplayable(null, myMidlet.mapDisplay);
            return;
        }
        if (command == mapCommand) {
            ReleaseNames();
            myMidlet.SwitchDisplayable(null, myMidlet.mapDisplay);
        }
    }

    // Названия не держим после ухода с экрана
    private void ReleaseNames()
    {
        vecStreets = null;
        vecShownStreets.removeAllElements();
        // The choice group is cleared together with the vectors, so no stale entry can be selected
        // the next time the form is shown.
        streetsGroup.deleteAll();
        System.gc();
    }
}
