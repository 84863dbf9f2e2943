/*
 * Entry point of the application. It creates one instance of each manager and screen, passing
 * itself so they can reach one another through its public fields. On the first start, startApp
 * runs Initialize: settings and images, then the map. If the map fails, an error box is shown, the
 * rest is skipped and mapCache stays null, which startApp and destroyApp check. Otherwise it
 * initializes the other managers and queues an app-parameters request whose reply, handled in
 * incomingData, sets rate parameters and the device code.
 */
package Main;

import Communications.HTTPProvider;

import Interfaces.IConfirm;
import Interfaces.IDataHandler;
import Interfaces.IDataRequest;
import Interfaces.IMapCache;

import Utilities.MessageBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CityGuideMIDlet extends MIDlet implements IConfirm, IDataHandler {

	/**
	 * Kinds of confirmation passed to message boxes and handled in confirmEvent.
	 */
	public final static int CONFIRM_NO_HTTP_CONNECTION_PROBKI = 0;
	public final static int CONFIRM_NO_HTTP_CONNECTION_MAIL = 1;
	public final static int CONFIRM_NOT_ENOUGH_MEMORY = 2;
	public final static int CONFIRM_HTTP_CONNECTION_COST = 3;
	public final static int CONFIRM_HELP = 4;

	public IDataRequest dataRequest;
	public Settings settings;
	public MapCacheRMS mapCacheRMS;
	public MapManager mapManager;
	public MapDisplay mapDisplay;
	public MapPointer mapPointer;
	public ImagesManager imagesManager;
	public RoadsManager roadsManager;
	public GPSManager gpsManager;
	public TrackManager trackManager;
	public TrJamManager trJamManager;
	public ShortWayManager shortWayManager;
	public SearchDisplay searchDisplay;
	public AddrDisplay addrDisplay;
	public MapMarkers mapMarkers;
	public IMapCache mapCache;
	public MessageBox messageBox;

	/**
	 * Set by pauseApp so that the next startApp resumes instead of initializing again.
	 */
	private boolean midletPaused;

	public CityGuideMIDlet() {
		dataRequest = new HTTPProvider(this);
		settings = new Settings(this);
		mapCacheRMS = new MapCacheRMS(this);
		mapManager = new MapManager(this);
		mapDisplay = new MapDisplay(this);
		mapPointer = new MapPointer(this);
		imagesManager = new ImagesManager();
		roadsManager = new RoadsManager(this);
		gpsManager = new GPSManager(this);
		trackManager = new TrackManager(this);
		trJamManager = new TrJamManager(this);
		shortWayManager = new ShortWayManager(this);
		searchDisplay = new SearchDisplay(this);
		addrDisplay = new AddrDisplay(this);
		mapMarkers = new MapMarkers(this);
		// Stays null until the map loads in Initialize; that null marks a failed start.
		mapCache = null;

		messageBox = new MessageBox(this);

		midletPaused = false;
	}

	/**
	 * mapCacheRMS is keyed by the map's id and edition, so it is initialized only after mapManager
	 * has succeeded.
	 */
	private void Initialize() {
		settings.Initialize();
		imagesManager.Initialize();
		if (!mapManager.Initialize()) {
			messageBox.show(mapDisplay, this, "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u043a\u0430\u0440\u0442\u0443.", CONFIRM_NOT_ENOUGH_MEMORY, AlertType.ERROR, 0);
			return;
		}
		mapCacheRMS.initialize(mapManager.mapID, mapManager.mapEdition);
		mapCache = mapCacheRMS;
		dataRequest.initialize();
		mapDisplay.Initialize();
		trackManager.Initialize();
		trJamManager.Initialize();
		shortWayManager.Initialize();
		roadsManager.Initialize();
		mapMarkers.Initialize();
		gpsManager.Initialize();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);

		// Request body: the request type, a value of 1, the device code, the map id and the
		// edition, as five big-endian ints.
		try {

			//Unique mobile code request
			dos.writeInt(IDataRequest.CGJS_REQ_TYPE_APP_PARAMS);
			dos.writeInt(1);
			dos.writeInt(Settings.uniqueDeviceCode);
			dos.writeInt(mapManager.mapID);
			dos.writeInt(mapManager.mapEdition);
			
			dos.close();
			os.close();
		} catch (Exception e) {
			// A write failure leaves os null, so the request is not sent.
			os = null;
		}

		if (os != null) {
			byte[] postData = os.toByteArray();
			// The reply comes back through incomingData, with this object as handler.
			dataRequest.addInQueue(false, true, null, IDataRequest.CGJS_REQ_TYPE_APP_PARAMS, postData, this , 0);
			dataRequest.processQueue();
		}
	}

	public void destroyApp(boolean unconditional) {
		// The map was not loaded: nothing was started and nothing is stored
		if (mapCache == null) return;
		mapCache.uninitialize();
		shortWayManager.Uninitialize();
		trJamManager.Uninitialize();
		trackManager.Uninitialize();
		gpsManager.Uninitialize();
		dataRequest.uninitialize();
		mapDisplay.Uninitialize();
		mapManager.Uninitialize();
		mapMarkers.Uninitialize();
		roadsManager.Uninitialize();	
	}

	public void resumeMIDlet() {
	}

	/**
	 * A non-null alert is shown first, and nextDisplayable follows when the alert is dismissed.
	 */
	public void SwitchDisplayable(Alert alert_, Displayable nextDisplayable) {
		Display display = GetDisplay();

		if (alert_ == null)
			display.setCurrent(nextDisplayable);
		else
			display.setCurrent(alert_, nextDisplayable);
	}

	public Display GetDisplay() {
		return Display.getDisplay(this);
	}

	/**
	 * Clears the screen, releases resources, then tells the platform the MIDlet has ended.
	 */
	public void exitMIDlet() {
		SwitchDisplayable(null, null);
		destroyApp(true);
		notifyDestroyed();
	}

	// Called when MIDlet is started.
	// Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
	public void startApp() {
		if (midletPaused) {
			resumeMIDlet();
		} else {
			System.gc();
			Initialize();
			// Without the map its error message stays
			if (mapCache != null) SwitchDisplayable(null, mapDisplay);
		}
		midletPaused = false;
	}

	// Called when MIDlet is paused.
	public void pauseApp() {
		// Pausing frees the map image cache and the road data.
		midletPaused = true;
		mapManager.ResetImagesCache();
		roadsManager.Uninitialize();
	}

	/**
	 * After a no-connection box, a confirm exits. A refusal postpones network requests and returns
	 * to the previous screen if it is the map, search or address display, and otherwise to the
	 * map. Low memory exits, and help returns to the screen behind it.
	 */
	public void confirmEvent(Displayable previousScreen, boolean confirm, int confirmType)
	{
		switch (confirmType)
		{
			case CONFIRM_NO_HTTP_CONNECTION_PROBKI:
			case CONFIRM_NO_HTTP_CONNECTION_MAIL:
				if (confirm)
				{
					exitMIDlet();
				}
				else
				{
					dataRequest.delayRequests();

					Displayable prevDisplayable = previousScreen;  
					if ((prevDisplayable != mapDisplay) && (prevDisplayable != searchDisplay) && (prevDisplayable != addrDisplay))
						prevDisplayable = mapDisplay;

					SwitchDisplayable(null, prevDisplayable);
				}
				break;

			case CONFIRM_NOT_ENOUGH_MEMORY:
				exitMIDlet();
				break;

			case CONFIRM_HELP:
				SwitchDisplayable(null, previousScreen);
				break;

			default:
				break;
		}
	}

	//IDataHandler implementation
	public void incomingData(boolean fromCache, int command, String stripInfo, byte[] data, int offset, int cookie) 
	{
		DataInputStream dis;
		ByteArrayInputStream bis;

		switch (command)
		{
			case IDataRequest.CGJS_REQ_TYPE_APP_PARAMS:
				bis = new ByteArrayInputStream(data);
				dis = new DataInputStream(bis);

				try {
					dis.skip(offset);

					// Reply layout after offset: three ints of rate parameters, the first for
					// traffic jams and the next two for tracks, then the device code. A short
					// reply stops at the failing read, and values applied before it are kept.
					int rateParam1 = dis.readInt();
					int rateParam2 = dis.readInt();
					int rateParam3 = dis.readInt();

					trJamManager.SetRateParams(rateParam1);
					trackManager.SetRateParams(rateParam2, rateParam3);

					Settings.uniqueDeviceCode = dis.readInt();
				} catch (Exception e) {}

				try {
					dis.close();
					bis.close();
				} catch (Exception e) {}
				break;

			default:
				break;
		}
	}

	//IDataHandler implementation
	public boolean isCookieStillValid (int requestType, int cookie)
	{
		// Every cookie is accepted.
		return true;
	}
}
