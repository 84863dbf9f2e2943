/*
 * Holds a route between two user-chosen points. PutStartFinish stores the start and finish as
 * geographic points taken from the map pointer. MakeRequest packs them, with the map identity,
 * into a request queued on myMidlet.dataRequest. incomingData checks the reply's header and keeps
 * the raw bytes plus a bounding box. On each repaint Draw renders the route straight from those
 * bytes in three passes over the same buffer (background line, foreground line, direction arrows),
 * then draws the start and finish icons on top.
 */
package Main;

import Interfaces.IDataHandler;
import Interfaces.IDataRequest;

import Structs.GeoPoint;
import Structs.MapPoint;

import Utilities.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class ShortWayManager implements IDataHandler
{
	/**
	 * Expected first int of a reply at offsMessage; any other value makes incomingData discard the
	 * reply.
	 */
	private final static int SHORT_WAY_SIGN = 0xf576b398;
	/**
	 * Replies with a higher version byte are rejected; equal or lower versions are accepted.
	 */
	private final static byte SHORT_WAY_VERSION = 1;
	/**
	 * Upper bound on the point count a reply may declare; a larger count is rejected before
	 * anything is kept.
	 */
	private final static int SHORT_WAY_MAX_POINTS = 2000;
	
	private final static int RGB_SHORT_WAY_BACK = 0x000000ff;
	private final static int RGB_SHORT_WAY_FORE = 0x00ffff00;	
	
	/**
	 * Arrow triangle as x,y vertex pairs relative to the arrow position, before rotation to the
	 * segment direction.
	 */
	public final static int [] trian = 
		{0, 9, 
		-11, 0, 
		0, -9};	
	/**
	 * Scratch buffer for the rotated triangle, rewritten for each segment that receives arrows.
	 */
	public int [] tr = {0, 0, 0, 0, 0, 0};
	
	/**
	 * Spacing in map pixels between consecutive direction arrows, measured along the drawn path
	 * rather than per segment.
	 */
	private final static int PICS_GAP_TO_DRAW_DIR = 60;
	
	/**
	 * Offset in wayData where the reply header starts; every drawing pass skips to it before
	 * reading.
	 */
	private int offsData = 0;
	
	private CityGuideMIDlet myMidlet;
	private GeoPoint geoPointStart = new GeoPoint();
	private GeoPoint geoPointFinish = new GeoPoint();
	/**
	 * Raw reply bytes, kept only after the header passed validation; null means there is no route
	 * to draw.
	 */
	private byte [] wayData = null;
	/**
	 * Reused scratch points, so drawing allocates no per-point objects; mapPoint also carries the
	 * previous path vertex between loop iterations.
	 */
	private MapPoint mapPointCurr = new MapPoint();
	private GeoPoint geoPointCurr = new GeoPoint();
	private MapPoint mapPoint = new MapPoint();
	/**
	 * Route bounding box in degrees, filled by incomingData; DrawWay compares it with the visible
	 * area to skip all parsing when the route is off screen.
	 */
	private GeoPoint geoPointWayNW = new GeoPoint();	
	private GeoPoint geoPointWaySE = new GeoPoint();
	private GeoPoint geoPointLeftTop = new GeoPoint();
	private GeoPoint geoPointRightBottom = new GeoPoint();	
	/**
	 * Checked only by DrawWay, so the start and finish icons are drawn even when the route is
	 * hidden.
	 */
	private boolean bToDraw = true;
	
	public ShortWayManager(CityGuideMIDlet myMidletParam)
	{
		myMidlet = myMidletParam;
	}
	
	public void Initialize()
	{
		
	}
	
	public void Uninitialize()
	{
		
	}
	
	public void ToggleDraw()
	{
		bToDraw = !bToDraw;
	}
	
	public void SetToDraw(boolean bValue)
	{
		bToDraw = bValue;
	}
	
	/**
	 * Returns when no map layer is current, so DrawWay never sees a null layer. The route is drawn
	 * first so the icons end up on top of it.
	 */
	public void Draw(Graphics g, int widthParam, int heightParam, int mX, int mY)
	{
		MapLayer mLayer = myMidlet.mapManager.GetCurrMapLayer();
		if (mLayer == null)
			return;

		DrawWay(g, widthParam, heightParam, mX, mY);
			
		// Start/finish.
		if (geoPointStart.IsFilled())
		{
			mLayer.ConvertGeoToMap(geoPointStart, mapPoint, false);
			g.drawImage(myMidlet.imagesManager.getImage(ImagesManager.START_WAY), mapPoint.x, mapPoint.y, Graphics.HCENTER | Graphics.VCENTER);		
		}

		if (geoPointFinish.IsFilled())
		{
			mLayer.ConvertGeoToMap(geoPointFinish, mapPoint, false);
			g.drawImage(myMidlet.imagesManager.getImage(ImagesManager.FINISH_WAY), mapPoint.x, mapPoint.y, Graphics.HCENTER | Graphics.VCENTER);		
		}
	}
	
	/**
	 * Clears the route bytes and both endpoints, leaving DrawWay and the icon code nothing to
	 * draw.
	 */
	public void Remove()
	{
		wayData = null;
		geoPointStart.Erase();
		geoPointFinish.Erase();
	}
	
	/**
	 * mX and mY are the map coordinates of the viewport's top-left corner, and
	 * widthParam/heightParam give its size. Each pass reparses wayData from offsData and converts
	 * points with the current layer.
	 */
	private void DrawWay(Graphics g, int widthParam, int heightParam, int mX, int mY)
	{
		DataInputStream dis;
		ByteArrayInputStream bais;
		MapLayer mLayer;
		
		if ((wayData == null) || (!bToDraw))
			return;
		
		mLayer = myMidlet.mapManager.GetCurrMapLayer();
		
		// Converts both viewport corners to degrees so the route box can be tested before any
		// bytes are parsed.
		mapPoint.x = mX;
		mapPoint.y = mY;
		mLayer.ConvertMapToGeo(mapPoint, geoPointLeftTop);
		mapPoint.x += widthParam;
		mapPoint.y += heightParam;			
		mLayer.ConvertMapToGeo(mapPoint, geoPointRightBottom);
		
		// Latitude grows northward, so the view misses the route when its top edge is south of the
		// route's southern edge, its left edge is east of the route's eastern edge, and so on. For
		// a route with zero points the box keeps its inverted start values, and this test returns
		// at once.
		if ((geoPointLeftTop.lat < geoPointWaySE.lat) ||
			(geoPointLeftTop.lon > geoPointWaySE.lon) ||
			(geoPointRightBottom.lat > geoPointWayNW.lat) ||
			(geoPointRightBottom.lon < geoPointWayNW.lon))
			return;
		
		// Draw way's background.
		bais = new ByteArrayInputStream(wayData);
		dis = new DataInputStream(bais);
		try
		{
			// Each pass rereads the header to reach numPoints and the first point; incomingData
			// has already checked the signature and version.
			dis.skip(offsData);
			
			// Signature.
			dis.readInt();
			// Version.
			dis.readByte();
			int numPoints = dis.readInt();
			int yCoord = dis.readInt();
			int xCoord = dis.readInt();			

			// The multiplier equals 90.0 / 1.073741824E09 and undoes the scale used in
			// MakeRequest; for example 536870912 becomes 45.0 degrees.
			geoPointCurr.lon = xCoord * 8.381903171539307e-08;
			geoPointCurr.lat = yCoord * 8.381903171539307e-08;		
			mLayer.ConvertGeoToMap(geoPointCurr, mapPoint, false);
			
			// Set up colors and styles.
			g.setColor(RGB_SHORT_WAY_BACK);
			g.setStrokeStyle(Graphics.SOLID);
			
			// A numPoints below 2 skips the loop. A stream that ends early throws and stops this
			// pass, keeping the segments already drawn.
			for (int iPoint = 1; iPoint < numPoints; iPoint++)
			{
				yCoord = dis.readInt();
				xCoord = dis.readInt();
				
				geoPointCurr.lon = xCoord * 8.381903171539307e-08;
				geoPointCurr.lat = yCoord * 8.381903171539307e-08;		
				mLayer.ConvertGeoToMap(geoPointCurr, mapPointCurr, false);
				
				int maxx = Math.max(mapPoint.x, mapPointCurr.x);
				int minx = Math.min(mapPoint.x, mapPointCurr.x);
				int maxy = Math.max(mapPoint.y, mapPointCurr.y);
				int miny = Math.min(mapPoint.y, mapPointCurr.y);
				
				// Segments under 4 pixels on both axes are skipped without moving mapPoint, so
				// short steps add up until the distance from the last kept vertex reaches 4
				// pixels; this thins dense routes.
				if ((maxx - minx) < 4 && (maxy - miny) < 4)
					continue;				
				
				// Draws only when the segment's bounding rectangle overlaps the viewport; segments
				// wholly outside are still walked so mapPoint stays in step.
				if ((mX < maxx) && (mX + widthParam > minx) && (mY < maxy) && (mY + heightParam > miny))
				{
					Misc.DrawWay1(g, mapPoint.x, mapPoint.y, mapPointCurr.x, mapPointCurr.y);
				}
				
				mapPoint.x = mapPointCurr.x;
				mapPoint.y = mapPointCurr.y;
			}			
		}
		catch (Exception e) 
		{
		}
		
		// Draw way's foreground.
		try
		{
			// A ByteArrayInputStream's mark defaults to position 0, so reset rewinds to the buffer
			// start before the skip.
			dis.reset();
			dis.skip(offsData);
				
			// Signature.
			dis.readInt();
			// Version.
			dis.readByte();
			int numPoints = dis.readInt();
			
			int yCoord = dis.readInt();
			int xCoord = dis.readInt();			

			geoPointCurr.lon = xCoord * 8.381903171539307e-08;
			geoPointCurr.lat = yCoord * 8.381903171539307e-08;			
			mLayer.ConvertGeoToMap(geoPointCurr, mapPoint, false);
			
			// Set up colors and styles.
			g.setColor(RGB_SHORT_WAY_FORE);
			g.setStrokeStyle(Graphics.SOLID);
						
			for (int iPoint = 1; iPoint < numPoints; iPoint++)
			{			
				yCoord = dis.readInt();
				xCoord = dis.readInt();
				
				geoPointCurr.lon = xCoord * 8.381903171539307e-08;
				geoPointCurr.lat = yCoord * 8.381903171539307e-08;		
				mLayer.ConvertGeoToMap(geoPointCurr, mapPointCurr, false);
				
				int maxx = Math.max(mapPoint.x, mapPointCurr.x);
				int minx = Math.min(mapPoint.x, mapPointCurr.x);
				int maxy = Math.max(mapPoint.y, mapPointCurr.y);
				int miny = Math.min(mapPoint.y, mapPointCurr.y);
				
				if ((maxx - minx) < 4 && (maxy - miny) < 4)
					continue;				
				
				// Same thinning and clipping as the background pass, so both lines share the same
				// vertices.
				if ((mX < maxx) && (mX + widthParam > minx) && (mY < maxy) && (mY + heightParam > miny))
				{
					Misc.DrawWay2(g, mapPoint.x, mapPoint.y, mapPointCurr.x, mapPointCurr.y);
				}
				
				mapPoint.x = mapPointCurr.x;
				mapPoint.y = mapPointCurr.y;
			}			
		}
		catch (Exception e) 
		{
		}
		
		// Draw direction arrows along the way.
		try
		{	
			dis.reset();
			dis.skip(offsData);
				
			// Signature.
			dis.readInt();
			// Version.
			dis.readByte();
			int numPoints = dis.readInt();
			
			int yCoord = dis.readInt();
			int xCoord = dis.readInt();			

			geoPointCurr.lon = xCoord * 8.381903171539307e-08;
			geoPointCurr.lat = yCoord * 8.381903171539307e-08;						
			mLayer.ConvertGeoToMap(geoPointCurr, mapPoint, false);

			// Set up colors and styles.
			g.setColor(RGB_SHORT_WAY_BACK);

			// distForArr is the path distance of the last placed arrow and leftDist the path
			// length before the current segment; both run across segments, so the spacing carries
			// over vertices.
			double distForArr = 0;		
			double cosa = 1.;
			double sina = 0;
			boolean bOrientPrepared = false;
			double leftDist = 0;
			
			for (int iPoint = 1; iPoint < numPoints; iPoint++)
			{
				yCoord = dis.readInt();
				xCoord = dis.readInt();
				
				geoPointCurr.lon = xCoord * 8.381903171539307e-08;
				geoPointCurr.lat = yCoord * 8.381903171539307e-08;		
				mLayer.ConvertGeoToMap(geoPointCurr, mapPointCurr, false);
				
				// cosa and sina start as the segment's pixel deltas and are scaled to a unit
				// direction only once an arrow falls in this segment.
				cosa = mapPointCurr.x - mapPoint.x;
				sina = mapPointCurr.y - mapPoint.y;			
				
				double len = Math.sqrt(cosa * cosa + sina * sina);
				
				// Short segments add nothing to leftDist and leave mapPoint in place, matching the
				// line passes.
				if (len < 4)
					continue;				
				
				bOrientPrepared = false;
				
				// Places arrows every 60 pixels while the next position lies inside this segment.
				// Example: leftDist 0, len 130 and distForArr 0 give arrows at 60 and 120. With a
				// next segment of len 40, the test 180 < 170 fails, so the following arrow waits
				// for a later segment.
				while (distForArr + PICS_GAP_TO_DRAW_DIR < len + leftDist)
				{
					distForArr += PICS_GAP_TO_DRAW_DIR;
				
					if (!bOrientPrepared)
					{
						bOrientPrepared = true;
	
						sina /= len;
						cosa /= len;
						
						// Standard 2D rotation of each trian vertex by the unit direction,
						// truncated to whole pixels.
						tr[0] = (int) (trian[0] * cosa - trian[1] * sina);
						tr[1] = (int) (trian[0] * sina + trian[1] * cosa);
						tr[2] = (int) (trian[2] * cosa - trian[3] * sina);
						tr[3] = (int) (trian[2] * sina + trian[3] * cosa);
						tr[4] = (int) (trian[4] * cosa - trian[5] * sina);
						tr[5] = (int) (trian[4] * sina + trian[5] * cosa);
					}
						
					// Offset of the arrow from the segment start; it lies between 0 and len.
					double pictDist = distForArr - leftDist;
					
					int xPict = (int) (pictDist * cosa) + mapPoint.x;
					int yPict = (int) (pictDist * sina) + mapPoint.y;
					
					// The arrow is drawn only if its point lies within the segment's rectangle,
					// with one pixel of slack, so truncation cannot place it past the segment
					// ends.
					boolean bCondX = false;
					
					if (mapPointCurr.x >= mapPoint.x)
					{
						if((xPict <=  mapPointCurr.x + 1) && (xPict >=  mapPoint.x - 1) )
							bCondX = true;
					}
					else
					{
						if((xPict >= mapPointCurr.x - 1) && (xPict <=  mapPoint.x + 1))
							bCondX = true;
					}
					
					boolean bCondY = false;
					
					if (mapPointCurr.y >= mapPoint.y)
					{
						if((yPict <=  mapPointCurr.y + 1) && (yPict >=  mapPoint.y - 1) )
							bCondY = true;
					}
					else
					{
						if((yPict >= mapPointCurr.y - 1) && (yPict <=  mapPoint.y  + 1))
							bCondY = true;
					}

					if (bCondX && bCondY)
						g.fillTriangle(
								tr[0] + xPict, 
								tr[1] + yPict,
								tr[2] + xPict, 
								tr[3] + yPict,
								tr[4] + xPict, 
								tr[5] + yPict);
				}			
				
				// leftDist becomes the path length up to the new mapPoint, which the next segment
				// measures from.
				leftDist += len;
			
				mapPoint.x = mapPointCurr.x;
				mapPoint.y = mapPointCurr.y;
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
	
	/**
	 * For the start (bStart true) or finish, writes its map position into mPoint and returns true.
	 * Returns false, leaving mPoint untouched, when there is no layer or that point is not set.
	 */
	public boolean GetStartFinish(MapPoint mPoint, boolean bStart)
	{
		MapLayer mLayer = myMidlet.mapManager.GetCurrMapLayer();
		if (mLayer == null)
			return false;
		
		if (bStart && geoPointStart.IsFilled())
		{
			mLayer.ConvertGeoToMap(geoPointStart, mPoint, false);
			return true;
		}
		
		if (!bStart && geoPointFinish.IsFilled())
		{
			mLayer.ConvertGeoToMap(geoPointFinish, mPoint, false);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Converts the map pointer's current position to degrees and stores it as the start or finish.
	 * Does nothing without a current layer and does not clear the route already held.
	 */
	public void PutStartFinish(boolean bStart)
	{
		GeoPoint geoPointDestPut;
		
		MapLayer mLayer = myMidlet.mapManager.GetCurrMapLayer();
		if (mLayer == null)
			return;
		
		geoPointDestPut = bStart ? geoPointStart : geoPointFinish;
		
		myMidlet.mapPointer.GetPosition(mapPoint);
		mLayer.ConvertMapToGeo(mapPoint, geoPointDestPut);
	}

	/**
	 * Returns false unless both ends are set. The payload is ints: request type, 1, device code,
	 * map ID, map edition, then start and finish as latitude/longitude pairs; the reply comes back
	 * to incomingData through this handler.
	 */
	public boolean MakeRequest()
	{
		int xCoord, yCoord;
		
		if (!geoPointStart.IsFilled() || !geoPointFinish.IsFilled())
			return false;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (baos == null)
			return false;
		
		DataOutputStream dos = new DataOutputStream(baos);
		if (dos == null)
			return false;
		
		try
		{
			// Command: get shortest way.
			dos.writeInt(IDataRequest.CGJS_REQ_TYPE_SHORT_WAY);			
			dos.writeInt(1);
			dos.writeInt(Settings.uniqueDeviceCode);
			dos.writeInt(myMidlet.mapManager.mapID);
			dos.writeInt(myMidlet.mapManager.mapEdition);
						
			// Degrees are multiplied by 1.073741824E09 / 90; for instance, latitude 45.0 gives
			// 536870912. incomingData and DrawWay divide by the same factor.
			yCoord = (int) ((geoPointStart.lat / 90.0) * 1.073741824E09);
			xCoord = (int) ((geoPointStart.lon / 90.0) * 1.073741824E09);
			
			dos.writeInt(yCoord);
			dos.writeInt(xCoord);
			
			yCoord = (int) ((geoPointFinish.lat / 90.0) * 1.073741824E09);
			xCoord = (int) ((geoPointFinish.lon / 90.0) * 1.073741824E09);
			
			dos.writeInt(yCoord);
			dos.writeInt(xCoord);
			
			dos.close();
			baos.close();
		}
		catch (Exception e) 
		{
			baos = null;
		}
		
		if (baos == null)
			return false;
		
		byte [] dataRequest = baos.toByteArray();
		
		myMidlet.dataRequest.addInQueue(
				true, 
				true, 
				null, 
				IDataRequest.CGJS_REQ_TYPE_SHORT_WAY, 
				dataRequest, 
				this, 
				0);
		myMidlet.dataRequest.processQueue();
		
		return true;
	}
	
		
	//	 ---------- Interface functions. ----------
	///////////////////////////////////////////////////////////////////////////////
	public void incomingData(
			boolean bFromCache, 
			int numCommand, 
			String strText, 
			byte [] byteData, 
			int offsMessage, 
			int cookie)
	{
		// Only short-way replies are handled; other commands reach only the final gc.
		DataInputStream dis;
		ByteArrayInputStream bais;
		
		// Parse data depending on command.
		switch(numCommand)
		{
			case IDataRequest.CGJS_REQ_TYPE_SHORT_WAY:
			{
				// Drops the previous route first, so a rejected reply leaves no route drawn.
				wayData = null;
				
				System.gc();
				
				bais = new ByteArrayInputStream(byteData);
				dis = new DataInputStream(bais);
				
				// Layout at this offset: int signature, byte version, int point count, then that
				// many int pairs, latitude first.
				offsData = offsMessage;
				
				try
				{
					// Skip.
					dis.skip(offsData);
										
					int sign = dis.readInt();
					if (sign != SHORT_WAY_SIGN)
						throw new Exception();
					
					
					// Check version.
					int version = dis.readByte();
					if (version > SHORT_WAY_VERSION)
						throw new Exception();
					
					// Get number of records.
					int numbRecs = dis.readInt();
					if (numbRecs > SHORT_WAY_MAX_POINTS)
						throw new Exception();
					
					// Data is correct.
					
					wayData = byteData;
					
					// The box starts inverted so that the first point sets all four edges through
					// max and min.
					geoPointWayNW.lat = -Double.MAX_VALUE;
					geoPointWayNW.lon = Double.MAX_VALUE;
					geoPointWaySE.lat = Double.MAX_VALUE;
					geoPointWaySE.lon = -Double.MAX_VALUE;
					
					for (int iRec = 0; iRec < numbRecs; iRec++)
					{
						int posY = dis.readInt();
						int posX = dis.readInt();
									
						geoPointWayNW.lat = Math.max(
								geoPointWayNW.lat, 
								90.0 * posY / 1.073741824E09);
						geoPointWayNW.lon = Math.min(
								geoPointWayNW.lon, 
								90.0 * posX / 1.073741824E09);
						geoPointWaySE.lat = Math.min(
								geoPointWaySE.lat, 
								90.0 * posY / 1.073741824E09);
						geoPointWaySE.lon = Math.max(
								geoPointWaySE.lon,
								90.0 * posX / 1.073741824E09);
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
				
				// Repaints whether or not the reply was accepted, so a rejected reply also removes
				// the old route from the screen.
				myMidlet.mapDisplay.repaint();
				break;
			}			
		}
		
		System.gc();
	}


	/**
	 * Every cookie is accepted, so no reply is treated as stale.
	 */
	public boolean isCookieStillValid(int numCommand, int cookie)
	{
		return true;
	}	
}
