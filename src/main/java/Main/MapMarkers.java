/*
 * Keeps a list of named map markers, saves it in a record store, draws the visible ones on the map
 * and runs the screens for adding, listing, jumping to and removing markers. Markers live in
 * vecMarkers as GeoMarker objects holding fixed-point coordinates. Initialize loads them through
 * RestoreMarkers, and Uninitialize writes them back through StoreMarkers and GetMarkers, both
 * using an int, int, UTF layout after a record header. AddMarker saves the geographic point in
 * geoAddPoint and opens a form, and commandAction finishes the add when the OK command arrives.
 * ToMarkers builds a list whose indices match vecMarkers, which the go-to and remove commands rely
 * on; a marker chosen with go-to is kept in geoPointSelectedMarker so Draw highlights it and shows
 * its label.
 */
package Main;

import Interfaces.IConfirm;

import Structs.GeoPoint;
import Structs.MapPoint;
import Structs.RecordDB;

import Utilities.MessageBox;
import Utilities.Misc;
import Utilities.RMSSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class MapMarkers implements CommandListener, IConfirm
{
    // Map
    private boolean bToDraw = true; // draw markers
    /**
     * Scratch objects reused across calls instead of allocated per call; their values only mean
     * something within one call, except geoAddPoint.
     */
    private MapPoint mapPoint = new MapPoint();
    private GeoPoint geoPoint = new GeoPoint();
    private GeoPoint geoPointLeftTop = new GeoPoint();
    private GeoPoint geoPointRightBottom = new GeoPoint();
    /**
     * Geographic point of the marker being added: AddMarker sets it and the add command reads it,
     * so a second AddMarker before confirming overwrites it.
     */
    private GeoPoint geoAddPoint = new GeoPoint();
    private MessageBox messageBox = null;
	
    // Forms
	private List markersList = null;         // displays markers
    /**
     * Degrees of the marker last chosen with go-to; Draw compares each visible marker's converted
     * degrees with it to pick the one to highlight.
     */
    private GeoPoint geoPointSelectedMarker = new GeoPoint();
	
    // Confirm
    private static final int CONFIRM_TOO_MANY_MARKERS = 1;
    /**
     * Both confirm identifiers are passed to MessageBox and come back in confirmEvent, which
     * handles them the same way.
     */
    private static final int CONFIRM_NO_NAME = 2;

	// Common
    private static final int MAX_MARKERS_NUMB =   20; // Maximum numb. of markers
    /**
     * Used as the maximum length of the label TextField in AddMarker.
     */
    private static final int MAX_MARKER_SIZE =   20; // Length of marker name

    private static final int RGB_BACK     = 0x0000FF; // Blue background for marker
    private static final int RGB_FORE     = 0xFFFFFF; // White marker
    private static final int RGB_FORE_SELECTED = 0xFFFF00; // Yellow marker

    // On screen marker
    private static final int TRIAN_DX_BACK  = 6;  // Background Half length of marker at the bottom
    private static final int TRIAN_DY_BACK  = 30; // Background Marker height
    /**
     * Pixel offsets above the marker's map point: the tip sits TRIAN_DY_OFFS above it and the base
     * TRIAN_DY above it, TRIAN_DX to each side; for a point at (100,200) the background is
     * (100,198),(94,170),(106,170) and the foreground (100,190),(97,172),(103,172), leaving a blue
     * rim.
     */
    private static final int TRIAN_DY_OFFS_BACK = 2;
    private static final int TRIAN_DX_FORE  = 3;
    private static final int TRIAN_DY_FORE  = 28;
    private static final int TRIAN_DY_OFFS_FORE = 10;
	
    /**
     * GeoMarker objects in insertion order; the entries of the list built by ToMarkers map
     * one-to-one to positions here.
     */
    private Vector vecMarkers = new Vector();       // List of markers

    // Form for adding a marker
    private Form     markerForm = null;   // Form for marker to be added
    private TextField textMarkerLabel = null;  // Marker text
    private Command cancelCommand;
    private Command addCommand;
	
    public CityGuideMIDlet myMidlet;

	public MapMarkers(CityGuideMIDlet aMidlet) 	{
        myMidlet = aMidlet;
        messageBox = new MessageBox(aMidlet);
	}
    public void Initialize()
	{
	    RestoreMarkers();     // Load markers from database
	}
    public void Uninitialize()
	{
        StoreMarkers();		  // Store markers in data base
	}

    /**
     * Replaces the in-memory list with the stored one. The value returned by getRecordDB is used
     * as the number of header bytes to skip; a negative value means nothing is stored and leaves
     * the list empty. Each following entry is two ints and a UTF label, read until the stream is
     * exhausted; an exception ends reading and keeps the markers added so far.
     */
    public void RestoreMarkers()
    {
        vecMarkers.removeAllElements();
        RecordDB recDB = new RecordDB(1);
        int ver = RMSSupport.getRecordDB(Settings.RMS_MARKERS, recDB);
        if (ver < 0) return;  // Null records
        try {
	        GeoMarker geoMarker;
            ByteArrayInputStream bais = new ByteArrayInputStream(recDB.dataRecord);
            DataInputStream dis = new DataInputStream(bais);
            dis.skipBytes(ver);  // Skip record header
		    while(dis.available()>0) {
                geoMarker = new GeoMarker();
			    geoMarker.lat   = dis.readInt();
                geoMarker.lon    = dis.readInt();
    		    geoMarker.label = dis.readUTF();
                vecMarkers.addElement(geoMarker);
			}
            dis.close();
  			bais.close();
			} catch (Exception e) {
			}
		System.gc();
	}

    // Drawn on the map?
    public void SetToDraw(boolean bValue)
    {
        bToDraw = bValue;
        // Only hiding touches the selection; showing markers again leaves it as it is.
        if (bToDraw == false) geoPointSelectedMarker.Erase();
    }
    // Show hide markers
    public void ToggleDraw() {bToDraw = !bToDraw;}

    // Draw markers
    public void Draw(Graphics g, int w, int h, int XX, int YY)
    {
        // Returns early when there is no layer, markers are hidden or the list is empty.
        MapLayer mapLayer = myMidlet.mapManager.GetCurrMapLayer();
        if (mapLayer==null || bToDraw==false) return;
        int markerCount =  vecMarkers.size();
        if (markerCount==0) return;
        GeoMarker geoMarker;  // For reading from the array

        // Calculate the visible area
        mapPoint.x = XX; mapPoint.y = YY;
        // The view starts at map position (XX,YY) and spans w by h pixels; its corners are
        // converted to degrees, and the tests below treat the top-left corner as the larger
        // latitude and smaller longitude.
        mapLayer.ConvertMapToGeo(mapPoint, geoPointLeftTop);
        mapPoint.x += w; mapPoint.y += h;
        mapLayer.ConvertMapToGeo(mapPoint, geoPointRightBottom);

        final double L360 = 360;
        final double lat0 = L360/4, lon0 = L360/4;
        // Converts degrees to the GeoMarker format, degrees/90*2^30, so 45 degrees becomes
        // 536870912; the visibility test then compares ints, and only visible markers are
        // converted back to degrees.
        final double intScale = 1073741824.0;  // Internal units per 90 degrees (2^30)
        final double lat2Degrees = lat0/intScale;  // Convert from internal format to degrees
        final double lon2Degrees = lon0/intScale;  // Convert from internal format to degrees
        int latLeftTop     = (int)(geoPointLeftTop.lat/lat0*intScale);
        int lonLeftTop     = (int)(geoPointLeftTop.lon/lon0*intScale);
        int latRightBottom = (int)(geoPointRightBottom.lat/lat0*intScale);
        int lonRightBottom = (int)(geoPointRightBottom.lon/lon0*intScale);
        int indMarkerSelected = -1;  // Display the marker text on the screen
        int rgbMarker;
        for (int i=0; i<markerCount; i++) {
            geoMarker = (GeoMarker)vecMarkers.elementAt(i);
            // Skips a marker north of the top edge, west of the left, south of the bottom or east
            // of the right; markers exactly on an edge are drawn.
            if (geoMarker.lat>latLeftTop || geoMarker.lon<lonLeftTop || geoMarker.lat<latRightBottom || geoMarker.lon>lonRightBottom)
                continue;  // Marker is out of visible area
            geoPoint.lat = lat2Degrees*geoMarker.lat;
            geoPoint.lon = lon2Degrees*geoMarker.lon;
            rgbMarker = RGB_FORE;
            // An exact double comparison matches because both sides come from the same int scaled
            // by 90/2^30; if several markers share those coordinates, the last one keeps the
            // index.
            if (geoPoint.lat==geoPointSelectedMarker.lat && geoPoint.lon==geoPointSelectedMarker.lon)
            {
                rgbMarker = RGB_FORE_SELECTED;
                indMarkerSelected = i;
            }
            mapLayer.ConvertGeoToMap(geoPoint, mapPoint, false);
            // The background triangle is drawn first so the smaller foreground triangle lies on
            // top of it.
            g.setColor(RGB_BACK);
            g.fillTriangle(mapPoint.x,            mapPoint.y-TRIAN_DY_OFFS_BACK,
                           mapPoint.x-TRIAN_DX_BACK, mapPoint.y-TRIAN_DY_BACK,
                           mapPoint.x+TRIAN_DX_BACK, mapPoint.y-TRIAN_DY_BACK);
            g.setColor(rgbMarker);
            g.fillTriangle(mapPoint.x,            mapPoint.y-TRIAN_DY_OFFS_FORE,
                           mapPoint.x-TRIAN_DX_FORE, mapPoint.y-TRIAN_DY_FORE,
                           mapPoint.x+TRIAN_DX_FORE, mapPoint.y-TRIAN_DY_FORE);
        }
        // The label is drawn only if a selected marker was drawn and its degrees still lie inside
        // the view corners.
        if (indMarkerSelected==-1 ||
            geoPointLeftTop.lat<geoPointSelectedMarker.lat ||
            geoPointLeftTop.lon>geoPointSelectedMarker.lon ||
            geoPointRightBottom.lat>geoPointSelectedMarker.lat ||
            geoPointRightBottom.lon<geoPointSelectedMarker.lon) return;

        geoMarker = (GeoMarker)vecMarkers.elementAt(indMarkerSelected);
        // Centres the label across the view width, clamped to the left edge when the text is wider
        // than w; its y is the view top plus one text-box height.
        int delX = Math.max((w - Settings.fontCell.stringWidth(geoMarker.label))/2, 0);
        int XXMarker = XX + delX;
        int YYMarker = YY + Misc.GetTextInBoxHeight(Settings.fontCell);
        Misc.DrawTextInBox(g, geoMarker.label, Settings.fontCell, XXMarker, YYMarker,
                           RGB_FORE, 0);
    }
    /**
     * Inner non-static class, so each instance is created through a MapMarkers object.
     */
    public class GeoMarker  // Marker information
    {
        // Coordinates in internal int format: degrees scaled by 2^30/90
		public int lat;
		public int lon;
	    public String label;
		public GeoMarker()
		{
		    lat = 0; lon = 0; label = "";
		}
        // Create from parameters
        public GeoMarker(String aLabel, GeoPoint aGeoPoint)
		{
            // Truncation toward zero drops fractions of a unit: 30 degrees gives 2^30/3 =
            // 357913941.33, stored as 357913941.
            lat = (int)((aGeoPoint.lat*1073741824.0)/90);
            lon = (int)((aGeoPoint.lon*1073741824.0)/90);
		    label = aLabel;
		}
    }
    // Store markers in RMS
    public void StoreMarkers()
    {
        // Writes the whole list with a header under Settings.RMS_MARKERS; because the header is
        // requested, an empty list still produces a header-only record.
        RMSSupport.putRecordDB(Settings.RMS_MARKERS, 1, GetMarkers(true, -1));
    }
	
    /**
     * Writes each marker as int lat, int lon and a UTF label, optionally after a record header,
     * and returns null when nothing was written, for example with no markers and no header, or
     * when writing fails before the header is done.
     */
    private byte[] GetMarkers(boolean bAllToRemember, int lon)
	{
        // Store markers in data base
		int markerCount =  vecMarkers.size();
        if (markerCount==0 && bAllToRemember==false) return null;
        boolean bReturn = false;
        ByteArrayOutputStream baos;      // byte array output stream
		DataOutputStream dos; // data output stream 
        GeoMarker geoMarker;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try	{
            if (bAllToRemember==true) {
                RMSSupport.putRecHeader(dos, "Markers");
                bReturn = true;
            }
			for (int i=0; i<markerCount; i++) {
				geoMarker = (GeoMarker)vecMarkers.elementAt(i);
				dos.writeInt(geoMarker.lat); // Marker coordinates
				dos.writeInt(geoMarker.lon); // Marker coordinates
                dos.writeUTF(geoMarker.label);
				bReturn = true;
			 }
            dos.close();
		} catch (Exception e) { }
        return (bReturn==true ? baos.toByteArray() : null);
    } 
	
    // Remove all markers
    public void removeAllMarkers(){ vecMarkers.removeAllElements(); }

    // Add new Marker
    public void AddMarker(MapPoint aMapPoint) {
        // Drawing is switched back on even when the limit check below rejects the add.
        bToDraw = true;
        int count = vecMarkers.size();
        // With MAX_MARKERS_NUMB markers already present, an error alert is shown and no form
        // opens.
        if (count>=MAX_MARKERS_NUMB) {
            // Error, too many Markers
            String msg = "\u041c\u0430\u0445. \u0447\u0438\u0441\u043b\u043e \u043f\u043e\u043c\u0435\u0442\u043e\u043a "
                    + Integer.toString(MAX_MARKERS_NUMB)
                    + "\n\u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435 \u043d\u0443\u0436\u043d\u044b\u0435";
            messageBox.show(myMidlet.mapDisplay, this, msg, CONFIRM_TOO_MANY_MARKERS, AlertType.ERROR, 0);
            return;
        }
        MapLayer mapLayer = myMidlet.mapManager.GetCurrMapLayer();
        if (mapLayer==null) return;
        // The tapped map point is converted to degrees now, so the new marker keeps its geographic
        // position even if the layer changes before the add is confirmed.
        mapLayer.ConvertMapToGeo(aMapPoint, geoAddPoint);     // Original coordinates
        markerForm = new Form("\u041f\u043e\u043c\u0435\u0442\u043a\u0430");
        // Pre-filled with placeholder text that commandAction rejects like an empty label.
        textMarkerLabel = new TextField("\u0422\u0435\u043a\u0441\u0442 \u043f\u043e\u043c\u0435\u0442\u043a\u0438", "<ввод>", MAX_MARKER_SIZE, TextField.ANY);
        markerForm.append(textMarkerLabel);
        // cancelCommand is shared with the list built by ToMarkers; the screen built last owns it,
        // and commandAction treats both screens the same.
        cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c", Command.CANCEL, 1);
        markerForm.addCommand(cancelCommand);
        addCommand = new Command("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", Command.OK, 1);
        markerForm.addCommand(addCommand);
        markerForm.setCommandListener(this);
        myMidlet.SwitchDisplayable(null, markerForm);
        System.gc();
    }
	
    // Show markers
    private Command goToCommand = null;
    private Command removeCommand = null;
    /**
     * Does nothing when there are no markers; otherwise shows an implicit list with one entry per
     * marker in vecMarkers order, plus go-to, remove and back commands.
     */
    public void ToMarkers() {
        bToDraw = true;
        int count = vecMarkers.size();
        if (count==0)return;   // No markers
        markersList = new List("\u041f\u043e\u043c\u0435\u0442\u043a\u0438", Choice.IMPLICIT);
        GeoMarker geoMarker; 
        for (int i=0; i<count; i++){
            geoMarker = (GeoMarker)vecMarkers.elementAt(i);
			markersList.append(geoMarker.label, null);
		}
        markersList.addCommand(goToCommand = new Command("\u041e\u0442\u043e\u0431\u0440.\u043d\u0430 \u043a\u0430\u0440\u0442\u0435", Command.OK, 1));
        markersList.addCommand(removeCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", Command.ITEM, 1));
        cancelCommand = new Command("\u041d\u0430 \u043a\u0430\u0440\u0442\u0443", Command.CANCEL, 1);
        markersList.addCommand(cancelCommand);
        markersList.setCommandListener(this);
        myMidlet.SwitchDisplayable(null, markersList);
        System.gc();
    }
	
	// Menu commands
	public void commandAction(Command command, Displayable displayable)
	{
		// Cancel from either screen returns to the map and drops both screen references.
		if(command == cancelCommand) {
			myMidlet.SwitchDisplayable(null, myMidlet.mapDisplay);
			markerForm = null; markersList = null;
			return;
		}
        if(command == addCommand) {
            String labelMap = textMarkerLabel.getString();
            // A null, empty or placeholder label shows an error alert instead, after which
            // confirmEvent switches to the map and no marker is added.
            if (labelMap==null || labelMap.equals("") || labelMap.equals("<ввод>")) {
                messageBox.show(myMidlet.mapDisplay, this, "\u041d\u0435 \u0432\u0432\u0435\u0434\u0435\u043d\u043e \u0438\u043c\u044f \u043f\u043e\u043c\u0435\u0442\u043a\u0438", CONFIRM_NO_NAME, AlertType.ERROR, 0);
                return;
            }
            // The new marker uses the degrees saved in geoAddPoint by AddMarker and is held in
            // memory until StoreMarkers writes the list.
            GeoMarker geoMarker = new GeoMarker(labelMap, geoAddPoint);
            vecMarkers.addElement(geoMarker);
			markerForm = null;
			myMidlet.SwitchDisplayable(null, myMidlet.mapDisplay);
            return;
        }
        if(command == goToCommand) {
            // Find marker index and get its coordinates
            int ind = markersList.getSelectedIndex();
            String strLabel = markersList.getString(ind);
            if (strLabel==null) return;
            if (ind==-1) return;
            GeoMarker geoMarker = (GeoMarker)vecMarkers.elementAt(ind);
            // 90/2^30 undoes the GeoMarker scaling; storing the result in geoPointSelectedMarker
            // makes Draw highlight this marker, and the pointer is then moved to its map position.
            final double lat2Degrees = (double)90/(1<<30);
            final double lon2Degrees = lat2Degrees;
            geoPointSelectedMarker.lat  = geoMarker.lat*lat2Degrees;
            geoPointSelectedMarker.lon  = geoMarker.lon*lon2Degrees;
            MapLayer mapLayer = myMidlet.mapManager.GetCurrMapLayer();
            if (mapLayer==null) return;
            mapLayer.ConvertGeoToMap(geoPointSelectedMarker, mapPoint, false);
			// SetPosition clamps the point to the layer bounds.
			myMidlet.mapPointer.SetPosition(mapPoint.x, mapPoint.y);
            myMidlet.SwitchDisplayable(null, myMidlet.mapDisplay);
			markerForm = null; markersList = null;
            return;
        }
        if(command == removeCommand) {
			// Remove marker
            int ind = markersList.getSelectedIndex();
            String strLabel = markersList.getString(ind);
            if (strLabel==null) return;
            if (ind==-1) return;
            // Later markers shift down one index; if the removed marker was selected, no other
            // marker matches its degrees, so nothing is highlighted.
            vecMarkers.removeElementAt(ind);
            myMidlet.SwitchDisplayable(null, myMidlet.mapDisplay);
			markerForm = null; markersList = null;
            return;
        }
	}
	/**
	 * Both error alerts just move on to the screen handed back by MessageBox; other identifiers
	 * are ignored.
	 */
	public void confirmEvent(Displayable nextScreen, boolean bConfirmed, int numbConfirm)
	{
		switch(numbConfirm){
		case CONFIRM_TOO_MANY_MARKERS:
		case CONFIRM_NO_NAME:
            myMidlet.SwitchDisplayable(null, nextScreen);
			break;
		}
	}

}
