/*
 * Shows traffic-jam markers on the map. A java.util.Timer periodically queues a request carrying
 * the map identity, and the reply reaches incomingData, which checks the header and reads every
 * record before keeping the raw bytes and a time string. On each repaint Draw reparses those
 * bytes, skips records outside the viewport and fills one triangle per record, rotated to its
 * direction and coloured by its speed. It then draws the time of the last accepted data in a box.
 * Each record is an int latitude, int longitude, short direction in degrees and byte speed.
 */
package Main;

import Interfaces.IDataHandler;
import Interfaces.IDataRequest;

import Structs.GeoPoint;
import Structs.MapPoint;

import Utilities.Conversions;
import Utilities.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class TrJamManager implements IDataHandler 
{
	/**
	 * Speed at which GetRGBBySpeed switches from the red-to-yellow ramp to the yellow-to-green
	 * ramp.
	 */
	private final static int ROUTER_DEFSPEED = 50;
	private final static int RGB_TIME_LAST_DATA_BACKGR = 0x00ffffff;
	private final static int RGB_TIME_LAST_DATA_FOREGR = 0;
	/**
	 * Markers are drawn only while the current layer's scale is below this; the time text is drawn
	 * at any scale.
	 */
	private final static int MAX_SCALE_DRAW = 500000;
	
	private final static int TR_JAM_IN_SIGN = 0x65768798;
	private final static byte TR_JAM_IN_VERSION = 1;
	
	/**
	 * Marker triangle as x,y pairs before rotation: apex 15 pixels along +x, with an 80-pixel base
	 * on the y axis.
	 */
	public final static int [] trian = 
			{0, 40, 
			15, 0, 
			0, -40};	
		/**
		 * Scale-adjusted copy of trian, rewritten on each Draw below MAX_SCALE_DRAW; it is static,
		 * so all instances share it.
		 */
		public final static int [] trianDraw = {0, 0, 0, 0, 0, 0};
		private int [] tr = {0, 0, 0, 0, 0, 0};
	
	private CityGuideMIDlet myMidlet;
	
	private MapPoint mapPoint = new MapPoint();
	private GeoPoint geoPoint = new GeoPoint();
	private GeoPoint geoPointLeftTop = new GeoPoint();
	private GeoPoint geoPointRightBottom = new GeoPoint();
	private IDataHandler dataHandler;
	private String timeLastData = null;
	
	/**
	 * Period handed to the timer; only the value held when Initialize runs takes effect.
	 */
	private int trafJamRequestRate = Settings.TR_JAM_REQUEST_RATE;
	private int xCoordTimeText = 0;
	
	private byte [] trJamData = null;
	private int offsData = 0;
	/**
	 * Set by Draw rather than by IncomingDataProcess, so GetNumberTrJamRecords reports the count
	 * from the last Draw that parsed the data.
	 */
	private int numbTrJamRecs = 0;
	private boolean bToDraw = true;
	
	private Timer timerTrJamRequest = new Timer();	
	
	public TrJamManager(CityGuideMIDlet myMidletParam)
	{
		myMidlet = myMidletParam;
		// The timer task uses this reference as the handler for replies.
		dataHandler = this;
	}
	
	public void Initialize()
	{
		// Starts after TR_JAM_REQUEST_DELAY, then repeats every trafJamRequestRate milliseconds. A
		// java.util.Timer cancelled by Uninitialize cannot schedule again, so calling Initialize
		// after it fails.
		timerTrJamRequest.schedule(new TimerTaskTrJamRequest(this), Settings.TR_JAM_REQUEST_DELAY, trafJamRequestRate);
	}
	
	public void Uninitialize()
	{
		timerTrJamRequest.cancel();
	}
	
	public void ToggleDraw()
	{
		bToDraw = !bToDraw;
	}
	
	public void SetToDraw(boolean bValue)
	{
		bToDraw = bValue;
	}
	
	public int GetNumberTrJamRecords()
	{
		return (trJamData == null) ? 0 : numbTrJamRecs;
	}
	
	public void SetRateParams(int trafJamRequestRateParam)
	{
		trafJamRequestRate = trafJamRequestRateParam;
	}
	
	public void Draw(Graphics g, int widthParam, int heightParam, int mX, int mY)
	{
		int yCoord, xCoord;
		
		MapLayer mLayer;
		DataInputStream dis;
		ByteArrayInputStream bais;
		
		if (trJamData == null || !bToDraw)
			return;
		
		mLayer = myMidlet.mapManager.GetCurrMapLayer();
		if (mLayer == null)
			return;
		
		if (mLayer.scale < MAX_SCALE_DRAW)
		{						
			mapPoint.x = mX;
			mapPoint.y = mY;
			mLayer.ConvertMapToGeo(mapPoint, geoPointLeftTop);
			mapPoint.x += widthParam;
			mapPoint.y += heightParam;			
			mLayer.ConvertMapToGeo(mapPoint, geoPointRightBottom);
			
			// Viewport corners in the records' integer scale, so each record is culled with int
			// comparisons before any conversion.
			int posYLeftTop = (int) ((geoPointLeftTop.lat / 90.0) * 1.073741824E09);
			int posXLeftTop = (int) ((geoPointLeftTop.lon / 90.0) * 1.073741824E09);
			int posYRightBottom = (int) ((geoPointRightBottom.lat / 90.0) * 1.073741824E09);
			int posXRightBottom = (int) ((geoPointRightBottom.lon / 90.0) * 1.073741824E09);
			
			// Markers scale with the ratio of the main layer's scale to the current one, with
			// minimum sizes. Example: ratio 0.1 gives 4, 1 and -4 at indices 1, 2 and 5, which are
			// clamped to 7, 5 and -7, a triangle 14 pixels tall and 5 wide.
			double scaleRat = (double)myMidlet.mapManager.GetMainMapLayer().scale / mLayer.scale;
			
			for (int i = 0; i < trian.length; i++) 
			{
				trianDraw[i] = (int) (scaleRat * trian[i]);
				switch (i) 
				{
					case 2:
						trianDraw[i] = Math.max(trianDraw[i], 5);
						break;
					case 1:
						trianDraw[i] = Math.max(trianDraw[i], 7);
						break;
					case 5:
						trianDraw[i] = Math.min(trianDraw[i], -7);
						break;						
				}
			}
			
			// Initialize data input stream.
			bais = new ByteArrayInputStream(trJamData);
			dis = new DataInputStream(bais);
			
			try
			{
				dis.skip(offsData);
				
				// Same header checks as IncomingDataProcess; a failure here draws no markers.
				int sign = dis.readInt();
				if (sign != TR_JAM_IN_SIGN)
					throw new Exception();
				
				
				// Check version.
				int version = dis.readByte();
				if (version > TR_JAM_IN_VERSION)
					throw new Exception();
									
				numbTrJamRecs = dis.readInt();
				
				for (int iRec = 0; iRec < numbTrJamRecs; iRec++)
				{			
					yCoord = dis.readInt();
					xCoord = dis.readInt();
					short trDirection = dis.readShort();
					byte trSpeed = dis.readByte();
					
					// Latitude grows northward, so a record is outside when it is north of the top
					// edge, south of the bottom edge or beyond either side.
					if (yCoord > posYLeftTop || xCoord < posXLeftTop ||
							yCoord < posYRightBottom || xCoord > posXRightBottom)
						continue;
										
					geoPoint.lat = yCoord / 1.073741824E09 * 90.0;
					geoPoint.lon = xCoord / 1.073741824E09 * 90.0;
											
					mLayer.ConvertGeoToMap(geoPoint, mapPoint, false);
					
					g.setColor(GetRGBBySpeed(trSpeed));
					
					// Degrees are converted to radians; the rotation below turns the +x apex
					// toward trDirection.
					double sina = Math.sin(Math.PI * trDirection / 180.);
					double cosa = Math.cos(Math.PI * trDirection / 180.);
					
					for (int iPnt = 0; iPnt < 3; iPnt++) 
					{
						int iPnt2 = iPnt << 1;
						int iPnt2P1 = iPnt2 + 1;
						
						tr[iPnt2] = (int) (trianDraw[iPnt2] * cosa - trianDraw[iPnt2P1] * sina);
						tr[iPnt2P1] = (int) (trianDraw[iPnt2] * sina + trianDraw[iPnt2P1] * cosa);						
					}
					
					g.fillTriangle(
							tr[0] + mapPoint.x, 
							tr[1] + mapPoint.y,
							tr[2] + mapPoint.x, 
							tr[3] + mapPoint.y,
							tr[4] + mapPoint.x, 
							tr[5] + mapPoint.y);
				}
			}
			catch (Exception e) 
			{
			}
			
			// Close stream.
			try
			{
				dis.close();
				bais.close();
			}
			catch (Exception e) 
			{
			}
		}

		// Shown whenever accepted data exists, including scales where markers are skipped.
		if (trJamData != null && timeLastData != null)
		{
			int dXSign = myMidlet.gpsManager.GetGPSSymbolSize().x + 1;
			xCoordTimeText = Misc.DrawTextInBox(
					g, 
					timeLastData, 
					Settings.fontCell, 
					mX + dXSign, 
					mY + heightParam, 
					RGB_TIME_LAST_DATA_BACKGR, 
					RGB_TIME_LAST_DATA_FOREGR);
		}
	}
	
	/**
	 * Adds the same GPS-symbol gap Draw used for the text's left edge to the value the last
	 * DrawTextInBox call returned; before any text is drawn, that value is 0.
	 */
	public int GetXCoordTimeText()
	{
		int dXSign = myMidlet.gpsManager.GetGPSSymbolSize().x + 1;		
		return xCoordTimeText + dXSign;
	}
	
	//---------- Interface functions. ----------
	///////////////////////////////////////////////////////////////////////////////
	
	// Data returned from a server.
	public void incomingData(
			boolean bFromCache, 
			int numCommand, 
			String strText, 
			byte [] byteData, 
			int offsMessage, 
			int cookie)
	{
		System.gc();
		
		// Parse data depending on command.
		switch(numCommand)
		{
			case IDataRequest.CGJS_REQ_TYPE_TRAF_JAM:
			{
				// The repaint happens whether or not the reply was accepted.
				IncomingDataProcess(byteData, offsMessage);
				myMidlet.mapDisplay.repaint();
				break;
			}
		}
	}
	
	/**
	 * Keeps byteData only if the signature matches, the version is not above 1 and every declared
	 * record can be read; otherwise trJamData and timeLastData keep their previous values.
	 */
	private void IncomingDataProcess(byte [] byteData, int offsMessage)
	{
		DataInputStream dis;
		ByteArrayInputStream bais;
		
		// Initialize data input stream.
		bais = new ByteArrayInputStream(byteData);
		dis = new DataInputStream(bais);
			
		offsData = offsMessage;
		
		try
		{
			dis.skip(offsData);
			
			int sign = dis.readInt();
			if (sign != TR_JAM_IN_SIGN)
				throw new Exception();
			
			
			// Check version.
			int version = dis.readByte();
			if (version > TR_JAM_IN_VERSION)
				throw new Exception();
								
			int numbTrJamRecsIn = dis.readInt();
			
			// Read through all records to validate the data.
			for (int iRec = 0; iRec < numbTrJamRecsIn; iRec++)
			{
				dis.readInt();
				dis.readInt();
				dis.readShort();
				dis.readByte();
			}
			
			// Data is correct.
			trJamData = byteData;
			// Stamped with the local receipt time; nothing in the reply supplies it.
			timeLastData = Conversions.timeToShortString(System.currentTimeMillis());
			
			System.gc();
		}
		catch (Exception e) 
		{
		}
		
		// Close stream.
		try
		{
			dis.close();
			bais.close();
		}
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Every cookie is accepted.
	 */
	public boolean isCookieStillValid(int numCommand, int cookie) 
	{
		return true;
	}
	
	/**
	 * Below 50, red stays 255 and green rises with speed (25 gives 127). From 50 up, green stays
	 * 255 and red falls, reaching 0 at 100 (75 gives 127); speeds above 100 count as 100. Blue is
	 * always 0.
	 */
	private int GetRGBBySpeed(short trSpeed)
	{
		int red = 0;
		int green = 0;
		if (trSpeed < ROUTER_DEFSPEED)
		{
			red = 255;
			green = (int) ((255. * trSpeed) / ROUTER_DEFSPEED);
		}
		else
		{
			red = (int) ((255. * ((100 - (trSpeed > 100 ? 100 : trSpeed)))) / ROUTER_DEFSPEED);
			green = 255;
		}
		
		return red<<16 | green<<8 | 0;
	}
	
	/**
	 * Runs on the Timer thread. It builds the request from the owner's current map ID and edition,
	 * without coordinates, and queues it with the owner as handler so replies reach incomingData.
	 */
	private static class TimerTaskTrJamRequest extends TimerTask
	{
		private final TrJamManager owner;
		
		private TimerTaskTrJamRequest(TrJamManager owner) 
		{
			this.owner = owner;
		}		
		
		public void run()
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			synchronized(this)		
			{
				try
				{
					// Command: get traffic jam data.
					dos.writeInt(IDataRequest.CGJS_REQ_TYPE_TRAF_JAM);
					dos.writeInt(1);
					dos.writeInt(Settings.uniqueDeviceCode);
					dos.writeInt(owner.myMidlet.mapManager.mapID);
					dos.writeInt(owner.myMidlet.mapManager.mapEdition);
					
					dos.close();
					baos.close();
				}
				catch (Exception e) 
				{
					baos = null;
				}
				
				if (baos == null)
					return;
			}
			
			byte [] dataRequest = baos.toByteArray();
			
			owner.myMidlet.dataRequest.addInQueue(
					false, 
					true, 
					null, 
					IDataRequest.CGJS_REQ_TYPE_TRAF_JAM, 
					dataRequest, 
					owner.dataHandler, 
					0);
			owner.myMidlet.dataRequest.processQueue();
		}
	}	
}
