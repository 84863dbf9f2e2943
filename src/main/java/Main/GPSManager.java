/*
 * Connects the map screen to a GPS receiver and turns the receiver's callbacks into a position
 * status plus a last known fix. The receiver is either the reader's emulator or a Bluetooth device
 * picked from a list. Initialize restores the saved device URL from the record store and then
 * connects, starting a device search when no URL is stored. Each reader message goes through
 * notifyGPSMessage: GPSSymbol grades the fix, the fix is kept in lastPosition, it may be added to
 * the track, and then every registered listener and the map display are refreshed. Uninitialize
 * writes the last fix and device data back before disconnecting.
 */
package Main;

import Communications.BTProvider;
import Communications.GPSReader;

import Interfaces.IConfirm;
import Interfaces.IGPSMessageListener;
import Interfaces.IGPSStateListener;

import Structs.GPSRecord;
import Structs.GeoPoint;
import Structs.MapPoint;
import Structs.RecordDB;

import Utilities.MessageBox;
import Utilities.RMSSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class GPSManager extends Form implements CommandListener, IConfirm, IGPSMessageListener {
	public static final byte MESS_BOX_SEARCH_ERR   = 2;
	public static final byte MESS_BOX_INFO_SETTINGS = 3; 
	private static final byte MESS_BOX_SEARCH_BT_GPS = 0;
	private static final byte MESS_BOX_NO_BP_GPS = 1;
	private static final byte GPS_OK   = 0;
	private static final byte GPS_LOST = 1;
	private static final byte GPS_DISCONNECTED = 2;
	private CityGuideMIDlet myMidlet;//Handle to the MIDlet 
	private BTProvider btProvider=null;
	private GPSReader gpsReader=null;
	private GPSSymbol gpsSymbol=null;
	/**
	 * Starts as GPS_DISCONNECTED. The first graded fix moves it to GPS_OK, any ungraded state
	 * while OK moves it to GPS_LOST, and stopGPSMessages returns it to GPS_DISCONNECTED.
	 */
	private byte nPosStatus=GPS_DISCONNECTED;
	/**
	 * Latitude and longitude are stored as int degrees scaled by 1E07. StoreSettings and
	 * RestoreSettings persist the whole record.
	 */
	private GPSRecord lastPosition=new GPSRecord();
	private int CounterNotifyGPS=0;
	public List deviceList=null;
	private String nameBtGPS="", urlBtGPS="";
	/**
	 * Stays null until Initialize runs with the emulator or Bluetooth available; while null, Draw
	 * shows no GPS marker at all.
	 */
	private String strGpsLocat=null;
	private byte typeConnection=0;//2-bluetooth
	private Command okListCommand, backListCommand;
	/**
	 * Each listener gets gpsStateChanged after every reader message and when messages stop.
	 */
	private Vector gpsListeners = new Vector();
	
	public MessageBox messageBox=null;
	/**
	 * Gives null when the Bluetooth API was not found at construction.
	 */
	public String getBTAddress() {
		if (btProvider == null) return null;
		return btProvider.getAddress();
	}
	/**
	 * The emulator branch returns early, so Bluetooth is never used and gc is not called on that
	 * path.
	 */
	public void Initialize() {
		RestoreSettings();
		if(gpsReader.isEmulating()){
			gpsReader.connectGPS(GPSReader.EMULATOR_CONNECTION, null);
			strGpsLocat="GPS";
			return;
		}
		if(btProvider!=null){
			ConnectBtGps();
			strGpsLocat="GPS";
		}
		System.gc();
	}
	/**
	 * Reconnects only when Bluetooth exists, Initialize set the label, and the status is
	 * disconnected with no search running, because IsGPSConnected reports true during a search.
	 */
	public void FixGPS(){
		if (btProvider != null && 
				strGpsLocat != null && strGpsLocat.equals("GPS") && 
				!myMidlet.gpsManager.IsGPSConnected() && 
				myMidlet.gpsManager.IsGPSExists())
			myMidlet.gpsManager.ConnectBtGps();
	}
	/**
	 * Writes only the connection type and URL, in the order RestoreSettings(DataInputStream) reads
	 * them; write errors are ignored.
	 */
	public void StoreSettings(DataOutputStream dataoutputstream) { 
		try {
			dataoutputstream.writeByte(typeConnection);
			dataoutputstream.writeUTF(urlBtGPS);
		} catch (Exception _e) {}
	}
	public void RestoreSettings(DataInputStream dis) { 
		// Reset first so a failed read of the type leaves 0. If only the URL read fails, urlBtGPS
		// keeps its previous value.
		typeConnection=0;
		try {
			typeConnection=dis.readByte();
			urlBtGPS=dis.readUTF();
		} catch (Exception _e) {}
	}
	/**
	 * Tries the saved URL first; a device search starts only when no URL is stored.
	 */
	public void ConnectBtGps(){
		if (btProvider == null) return;
		if (ReconnectGPS()) return;
		btProvider.SearchBTDevices();
	}
	public void DisconnectBtGps(){
		gpsReader.disconnectGPS();
	}
	public void Uninitialize() {
		// Saved before disconnecting so the last fix and device are kept for the next start.
		StoreSettings();
		gpsReader.disconnectGPS();
	}
	/**
	 * Returns true as soon as the connect is requested; the result arrives later through the
	 * reader callbacks below.
	 */
	public boolean ReconnectGPS(){
		if(btProvider==null) return false;
		if (urlBtGPS.equals("")) return false;
		gpsReader.connectGPS(GPSReader.BT_CONNECTION, urlBtGPS);
		return true;
	}
	public void ReleaseByPauseApp(){}
	
	public GPSManager(CityGuideMIDlet midlet) {
		super(null);
		myMidlet = midlet;
		setCommandListener(this);
		// Class.forName throws when the Bluetooth API class is absent, leaving btProvider null,
		// which every Bluetooth method here checks.
		try { 
			Class.forName("javax.bluetooth.LocalDevice");
			btProvider = new BTProvider(midlet);
		} catch (Exception _ex) {}

		gpsReader=new GPSReader(this);
		
		gpsSymbol=new GPSSymbol(midlet);

		messageBox=new MessageBox(midlet);
		
		deviceList = new List("Обнаруж. устройства", Choice.IMPLICIT);
		okListCommand = new Command("Подключить", Command.OK, 1);
		backListCommand = new Command("Назад", Command.BACK, 1);
		deviceList.addCommand(okListCommand);
		deviceList.addCommand(backListCommand);
		deviceList.setCommandListener(this);
	}
  	/**
  	 * Only the device list commands reach this. OK resolves the chosen name to a URL; a null URL
  	 * is cleared and a warning shown, returning before the map is shown. Back falls through to the
  	 * map.
  	 */
  	public void commandAction(Command command, Displayable displayable) {
		if (command == okListCommand) {
			int n = deviceList.getSelectedIndex();
			nameBtGPS=deviceList.getString(n);
			if(nameBtGPS==null) nameBtGPS="";
			urlBtGPS=btProvider.getConnectionURL(nameBtGPS);
			if(urlBtGPS==null){
				urlBtGPS="";
				messageBox.show(this, this, "Не верное устройство", MESS_BOX_INFO_SETTINGS, AlertType.WARNING, MESS_BOX_SEARCH_BT_GPS);
				return;
			}else{
				MakeBTConnection(nameBtGPS, urlBtGPS);
			}
		}
		myMidlet.SwitchDisplayable(null,myMidlet.mapDisplay);
		myMidlet.mapDisplay.repaint();
	}
	/**
	 * The search box cancels the device search. Case -1 returns to the given screen. Other boxes
	 * return to the caller when it is the map, search or address screen, otherwise to the map.
	 */
	public void confirmEvent(Displayable disp,boolean confirm, int confirmType) {
		switch(confirmType){
			case MESS_BOX_SEARCH_BT_GPS:{
				btProvider.cancelSearch();
				break;
			}
			case MESS_BOX_NO_BP_GPS:
			case MESS_BOX_SEARCH_ERR:
			case MESS_BOX_INFO_SETTINGS:{
				if(disp==myMidlet.mapDisplay||disp==myMidlet.searchDisplay||disp==myMidlet.addrDisplay)
					myMidlet.SwitchDisplayable(null, disp);
				else
					myMidlet.SwitchDisplayable(null,myMidlet.mapDisplay);
				break;
			}
			case -1:{
				myMidlet.SwitchDisplayable(null, disp);
				break;
			}

		}
	}
	/**
	 * Name and URL are kept so StoreSettings can save them and ReconnectGPS can reuse them; always
	 * returns true.
	 */
	public boolean MakeBTConnection(String btName, String url) {
		nameBtGPS=btName;
		urlBtGPS=url;
		typeConnection=GPSReader.BT_CONNECTION;
		gpsReader.connectGPS(GPSReader.BT_CONNECTION, urlBtGPS);
		myMidlet.SwitchDisplayable(null,myMidlet.mapDisplay);
		return true;
	}
	public synchronized void addGpsListener(IGPSStateListener bgl) {
		gpsListeners.addElement(bgl);
	}
	public synchronized void removeGpsListener(IGPSStateListener bgl) {
		gpsListeners.removeElement(bgl);
	}
	// gpsReader Callbacks
	public void incorrectSource(){
		// Only the type is forgotten; the URL is kept.
		typeConnection=0;
		myMidlet.mapDisplay.repaint();
	}
	public void connectionFailed(){
		// A failed connection starts a fresh device search so another receiver can be picked.
		if(btProvider==null) return;
		btProvider.SearchBTDevices();
		myMidlet.mapDisplay.repaint();
	}
	public void stopGPSMessages(){
		// The symbol goes back to its not-initialised box, and IsValidGPS and GetCoordGPS fail
		// until the next good fix.
		gpsSymbol.StopGPSMessages();
		nPosStatus=GPS_DISCONNECTED;
		for(Enumeration enumListeners=gpsListeners.elements(); enumListeners.hasMoreElements();){
			((IGPSStateListener)enumListeners.nextElement()).gpsStateChanged();
		}
		myMidlet.mapDisplay.repaint();
	}
	public void notifyGPSMessage(byte quality, boolean warning, double lon, double lat, float course, float speed, String utc_time){
		// Speeds below 1 count as standing still, so course is zeroed too.
		if(speed<1){
			speed=0;
			course=0;
		}
		int nPointState = gpsSymbol.PutGPSMessage(quality, warning, lon, lat, course, speed);
		// While OK, only changed points update lastPosition and the track; an unchanged point just
		// refreshes the time. While lost or disconnected, any graded fix, even an unchanged one,
		// is stored and restores OK, but is not added to the track.
		switch(nPosStatus){
		case GPS_OK:
			switch(nPointState){
			case GPSSymbol.GPS_POINT_NOT_CHANGED:
				lastPosition.timeRecord = System.currentTimeMillis();
				break;
			case GPSSymbol.GPS_POINT_IN_TRACE_FRAME:
			case GPSSymbol.GPS_POINT_OUT_TRACE_FRAME:
				lastPosition.timeRecord = System.currentTimeMillis();
				lastPosition.gpsQuality = quality;
				lastPosition.gpsWarning = warning;
				// Example: longitude 37.6173 gives 376173000. At most 180 degrees gives
				// 1800000000, which fits below the int limit of 2147483647; the cast truncates
				// toward zero.
				lastPosition.lon = (int)(lon*1E07);
				lastPosition.lat = (int)(lat*1E07);
				lastPosition.course = (short)course;
				lastPosition.speed = (short)speed ;
				// The track gets the unscaled degrees but the already truncated course and speed.
				myMidlet.trackManager.AddTrackPoint(lat, lon,lastPosition.course,lastPosition.speed);
				break;
			default:
				nPosStatus=GPS_LOST;
				break;
			}
			break;
		case GPS_LOST:
		case GPS_DISCONNECTED:
			switch(nPointState){
			case GPSSymbol.GPS_POINT_NOT_CHANGED:
			case GPSSymbol.GPS_POINT_IN_TRACE_FRAME:
			case GPSSymbol.GPS_POINT_OUT_TRACE_FRAME:
				lastPosition.timeRecord = System.currentTimeMillis();
				lastPosition.gpsQuality = quality;
				lastPosition.gpsWarning = warning;
				lastPosition.lon = (int)(lon*1E07);
				lastPosition.lat = (int)(lat*1E07);
				lastPosition.course = (short)course;
				lastPosition.speed = (short)speed;
				nPosStatus=GPS_OK;
				break;
			}
			break;
		}	
		for (Enumeration enumListeners=gpsListeners.elements(); enumListeners.hasMoreElements();){
			IGPSStateListener gpsl = (IGPSStateListener)enumListeners.nextElement();
			gpsl.gpsStateChanged();
		}
		// Calls gc on the 10th, 20th, 30th message and so on.
		if(++CounterNotifyGPS%10==0){
			System.gc();
		}
		myMidlet.mapDisplay.repaint();
	}
	public boolean IsValidGPS(){
		return nPosStatus==GPS_OK;
	}
	public boolean IsEmulatingMode(){
		return gpsReader.isEmulating();
	}
	public boolean IsDevicesInSearch(){
		if(btProvider==null) return false;
		return btProvider.IsDevicesInSearch();
	}
	public boolean IsGPSExists() {
		return btProvider != null;
	}
	/**
	 * Both GPS_OK and GPS_LOST count as connected, and so does a running device search.
	 */
	public boolean IsGPSConnected() {
		if(IsDevicesInSearch()) return true;
		if(nPosStatus==GPS_DISCONNECTED) return false;
		return true;
	}
	/**
	 * Fills p only with a valid fix. Example: a stored lat of 557558123 divided by 1E07 gives
	 * 55.7558123.
	 */
	public boolean GetCoordGPS(GeoPoint p) {
		if(nPosStatus!=GPS_OK) return false;
		p.lat = lastPosition.lat/1E07;
		p.lon = lastPosition.lon/1E07;
		return true;
	}
	public void Draw(Graphics g, int themeWidth, int themeHeight, int x, int y){
		if(strGpsLocat!=null)
			gpsSymbol.Draw(g, themeWidth, themeHeight, x, y, strGpsLocat);
	}
	public MapPoint GetGPSSymbolSize(){
		return gpsSymbol.gpsSymbolSize;
	}
	/**
	 * Record layout after the header: long time, byte quality, boolean warning, short course,
	 * short speed, int lat, int lon, UTF name, UTF URL, byte type. RestoreSettings reads it in
	 * this exact order. Any write error nulls the buffer so nothing is stored.
	 */
	public void StoreSettings() { 
    	ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
    	DataOutputStream dataoutputstream = new DataOutputStream(byteoutputstream);
    	try {
    		RMSSupport.putRecHeader(dataoutputstream, Settings.RMS_GPS_SETTINGS_NAME);
    		dataoutputstream.writeLong(lastPosition.timeRecord);
    		dataoutputstream.writeByte(lastPosition.gpsQuality);
    		dataoutputstream.writeBoolean(lastPosition.gpsWarning);
    		dataoutputstream.writeShort(lastPosition.course);
    		dataoutputstream.writeShort(lastPosition.speed);
    		dataoutputstream.writeInt(lastPosition.lat);
    		dataoutputstream.writeInt(lastPosition.lon);
    		dataoutputstream.writeUTF(nameBtGPS);
    		dataoutputstream.writeUTF(urlBtGPS);
    		dataoutputstream.writeByte(typeConnection);
    		dataoutputstream.close();
    		byteoutputstream.close();
    	} catch (Exception _e) {byteoutputstream = null; }
    	if (byteoutputstream == null) return;
    	RMSSupport.putRecordDB(Settings.RMS_DB_SETTINGS_NAME, Settings.REC_ID_GPS_SETTINGS, byteoutputstream.toByteArray());
    }
	/**
	 * A negative position means no record; otherwise pos is the length of the header to skip. A
	 * read error midway keeps the fields read so far and leaves the rest unchanged.
	 */
	private void RestoreSettings() { 
    	RecordDB recordDB = new RecordDB(Settings.REC_ID_GPS_SETTINGS);
    	int pos = RMSSupport.getRecordDB(Settings.RMS_DB_SETTINGS_NAME,recordDB);
		if(pos < 0) return;
    	ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordDB.dataRecord); 
    	DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
    	try { 
    		datainputstream.skipBytes(pos);
    		lastPosition.timeRecord=datainputstream.readLong();
    		lastPosition.gpsQuality=datainputstream.readByte();
    		lastPosition.gpsWarning=datainputstream.readBoolean();
    		lastPosition.course=datainputstream.readShort();
    		lastPosition.speed=datainputstream.readShort();
    		lastPosition.lat=datainputstream.readInt();
    		lastPosition.lon=datainputstream.readInt();
    		nameBtGPS=datainputstream.readUTF();
    		urlBtGPS=datainputstream.readUTF();
    		typeConnection=datainputstream.readByte();
    		datainputstream.close();
    		bytearrayinputstream.close();
    	} catch (Exception ex) {
    	}
    }	
}
