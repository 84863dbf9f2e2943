/*
 * Grades each GPS fix passed to PutGPSMessage and draws the receiver marker for that grade. Each
 * fix is compared with the previous one using the dLon, dLat, dSpeed and dCourse thresholds, then
 * tested against the trace frame. The current position, course and speed are kept for Draw. Until
 * a fix is available, Draw shows a coloured text box; afterwards it converts the position with the
 * current map layer and draws a dot when slow or an arrow turned to the course. A point outside
 * the view is drawn in a framed box at the lower-left corner, and gpsSymbolSize records that box's
 * size, or zero when the marker is on the map.
 */
package Main;

import Structs.GPSRecord;
import Structs.GeoPoint;
import Structs.MapPoint;

import Utilities.Misc;

import javax.microedition.lcdui.Graphics;

//	draw by map object
public class GPSSymbol {
	private CityGuideMIDlet myMidlet;
	/**
	 * GPSManager treats only the last three values as a usable fix.
	 */
	public static final int GPS_POINT_NOT_INIT = 0;
	public static final int GPS_POINT_OPENED = 1;
	public static final int GPS_POINT_STARTED = 2;
	public static final int GPS_POINT_NOT_VALID = 3;
	public static final int GPS_POINT_LOST = 4;
	public static final int GPS_POINT_NOT_CHANGED = 5;
	public static final int GPS_POINT_IN_TRACE_FRAME = 6;
	public static final int GPS_POINT_OUT_TRACE_FRAME = 7;
	private static final int RGB_DEVICESINSEARCH = 0x808080;
	private static final int RGB_DISCONNECTED = 0xFF8080;
	private static final int RGB_OPENED = 0xA0A0A0;
	private static final int RGB_STARTED = 0xFFFFFF;
	private static final int RGB_NOTVALID = 0xFFFF00;
	private static final int RGB_VALID = 0x80FF80;
	private int gpsPointState=GPS_POINT_NOT_INIT;
	private double currLon = 0., currLat = 0.;
	private int currSpeed = 0, currCourse = 0;
	private boolean gpsParamValid=false;
	private GeoPoint geoGpsPoint=new GeoPoint();
	private MapPoint mapGpsPoint=new MapPoint();
	/**
	 * A fix counts as unchanged when longitude and latitude each move less than 0.000001 degrees,
	 * course less than 3 and speed less than 2. PutDifferenceGap replaces these thresholds.
	 */
	private double dLon = 0.000001, dLat = 0.000001;
	private double dSpeed = 2.; 
	private int dCourse = 3;
	private int gpsFrameSize;
	public static final int GPS_MIN_SPEED = 1;
	/**
	 * The frame starts unbounded on every side, so no point is out of frame until PutTraceFrame
	 * sets limits.
	 */
	private double lonWestTrack=Double.NEGATIVE_INFINITY, latNorthTrack=Double.POSITIVE_INFINITY;
	private double lonEastTrack=Double.POSITIVE_INFINITY, latSouthTrack=Double.NEGATIVE_INFINITY;
	private double epsilon=0.00003;
	private int spare= 0;
	/**
	 * Rotated working copies of the Settings shapes: two triangles of three x,y pairs each, and a
	 * five-point outline drawn as four lines.
	 */
	private int trian1[]=new int[6];
	private int trian2[]=new int[6];
	private int cont[]=new int[10];
	/**
	 * 180 matches the unrotated copies made in the constructor, since rotating by 180+180 degrees
	 * is the identity.
	 */
	private int currArrowAngle = 180; 
	public MapPoint gpsSymbolSize=new MapPoint();
    
	public GPSSymbol(CityGuideMIDlet m) { 
		myMidlet=m;
		for(int i=0;i<6;i++){
			trian1[i]=Settings.trianOrig1[i];
			trian2[i]=Settings.trianOrig2[i];
		}
		for(int i=0;i<10;i++)
			cont[i]=Settings.contOrig[i];
	}
	/**
	 * Clearing gpsParamValid also stops the next fix from being compared with the old one.
	 */
	public int StopGPSMessages(){
		gpsParamValid=false;
		gpsPointState=GPS_POINT_NOT_INIT;
		return gpsPointState;
	}
	/**
	 * The three status codes return before the stored position is touched, so the last real fix
	 * stays available for drawing.
	 */
	public int PutGPSMessage(byte gpsQuality,boolean gpsWarning, double lon ,double lat,double course, double speed){
		if(gpsQuality==-2) {// opened
			gpsPointState=GPS_POINT_OPENED;
			return gpsPointState;
		}
		if(gpsQuality==-1) {// started
			gpsPointState=GPS_POINT_STARTED;
			return gpsPointState;
		}
		if(gpsQuality==0) {// not valid or lost
			// LOST only if a real fix was seen since the last reset.
			if(gpsParamValid)
				gpsPointState=GPS_POINT_LOST;
			else
				gpsPointState=GPS_POINT_NOT_VALID;
			return gpsPointState;
		}
		// we must be compare current and last point
		double prevLon=currLon, prevLat=currLat;
		int prevSpeed=currSpeed, prevCourse=currCourse;
		boolean prevGPSParamValid=gpsParamValid;
		currLon=lon;
		currLat=lat;
		currCourse=(int)course;
		currSpeed=(int)speed;
		// The new values are stored before comparing, so the next call compares against this fix
		// even when it is graded unchanged.
		gpsParamValid=true;
		if(prevGPSParamValid){
			// When stopped, speed is not compared and the course difference is taken modulo 360.
			// Example: courses 10 then 12 differ by 2, which is below 3, so the point is
			// unchanged.
			if(currSpeed <1 && 
					Math.abs(prevLon- currLon) < dLon && Math.abs(prevLat - currLat) < dLat && 
					Math.abs((prevCourse - currCourse)%360) < dCourse)
				{ 
					gpsPointState=GPS_POINT_NOT_CHANGED;
					return gpsPointState;
				}
			// When moving, all four differences must be below their thresholds. Example: speed 40
			// then 41 differs by 1, below 2.
			if(Math.abs(prevLon- currLon) < dLon && Math.abs(prevLat - currLat) < dLat && 
				Math.abs(prevCourse - currCourse) < dCourse &&
				Math.abs(prevSpeed - currSpeed) < dSpeed)
			{ 
				gpsPointState=GPS_POINT_NOT_CHANGED;
				return gpsPointState;
			}
		}
		// Both frame results count as changed points, so GPSManager adds either one to the track.
		if(currLon<lonWestTrack || currLon>lonEastTrack || 
			currLat<latSouthTrack || currLat>latNorthTrack){
				gpsPointState=GPS_POINT_OUT_TRACE_FRAME;
				return GPS_POINT_OUT_TRACE_FRAME;
		}
		gpsPointState=GPS_POINT_IN_TRACE_FRAME;
		return gpsPointState;
	}
	public void PutDifferenceGap(double dLon,double dLat,double dSpeed,int dCourse){
		this.dLon=dLon;
		this.dLat=dLat;
		this.dSpeed=dSpeed;
		this.dCourse=dCourse;
	}
	public void PutTraceFrame(double lonWestTrack, double latNorthTrack,
			double lonEastTrack,double latSouthTrack){
		this.lonWestTrack=lonWestTrack;
		this.latNorthTrack=latNorthTrack;
		this.lonEastTrack=lonEastTrack;
		this.latSouthTrack=latSouthTrack;
	}
	public int GetState(){
		return gpsPointState;
	}
	/**
	 * mapGpsPoint is only refreshed by Draw once a fix exists.
	 */
	public void GetGPSMapPoint(MapPoint p){
		if(p==null)p=new MapPoint();
		p.x=mapGpsPoint.x;
		p.y=mapGpsPoint.y;
	}
	public void Draw(Graphics g, int themeWidth, int themeHeight,
			int x, int y, String gpsLocat) {
		int x0=x,y0=y+themeHeight;
		int h=Misc.GetTextInBoxHeight(Settings.fontCell);
		// The box is at least as tall as a text box in the cell font.
		gpsFrameSize=Math.max(Settings.gpsFrame,h);
		// Grey while a device search runs, otherwise the disconnected colour.
		if(gpsPointState==GPS_POINT_NOT_INIT) {
			if(myMidlet.gpsManager.IsDevicesInSearch()){
				DrawGPSRect(g,x0,y0,RGB_DEVICESINSEARCH,0x0,gpsLocat);
				return;
			}else{	
				DrawGPSRect(g,x0,y0,RGB_DISCONNECTED,0x0,gpsLocat);
				return;
			}
		}
		if(gpsPointState==GPS_POINT_OPENED) {
			DrawGPSRect(g,x0,y0,RGB_OPENED,0x0,gpsLocat);
			return;
		}
		if(gpsPointState==GPS_POINT_STARTED) {
			DrawGPSRect(g,x0,y0,RGB_STARTED,0x0,gpsLocat);
			return;
		}
		if(gpsPointState==GPS_POINT_NOT_VALID) {
			DrawGPSRect(g,x0,y0,RGB_NOTVALID,0x0,gpsLocat);
			return;
		}
		geoGpsPoint.lon=currLon;
		geoGpsPoint.lat=currLat;
		myMidlet.mapManager.GetCurrMapLayer().ConvertGeoToMap(geoGpsPoint, mapGpsPoint,false);
		// Strict bounds, so a point exactly on the view edge is drawn in the corner box.
		if(mapGpsPoint.x>x&&mapGpsPoint.x<x+themeWidth && 
				mapGpsPoint.y>y&&mapGpsPoint.y<y+themeHeight){ // draw curr symbol
			DrawGPSSymb(g, mapGpsPoint.x, mapGpsPoint.y,gpsPointState,currCourse,currSpeed);
			gpsSymbolSize.PutZero();
		}else {
			g.setColor(0xFFFFFF);
			g.fillRect(x0,y0-gpsFrameSize, gpsFrameSize,gpsFrameSize);
			g.setColor(0x0);
			g.drawRect(x0,y0-gpsFrameSize, gpsFrameSize,gpsFrameSize);
	
			DrawGPSSymb(g,x0+gpsFrameSize/2,y0-gpsFrameSize/2,
					gpsPointState,currCourse,currSpeed);
		}
	}
	/**
	 * Rotates the shapes by course plus 180 degrees. Example: course 90 gives 270 degrees, sin -1
	 * and cos 0, so (x,y) becomes (y,-x). Changes smaller than dCourse keep the previous arrays,
	 * and the int casts truncate.
	 */
	private void ComputeSymbolAngle(int nAngle)
	{
		if( Math.abs((nAngle - currArrowAngle) % 360) < dCourse)
			return;

		currArrowAngle = nAngle;
		double angle = (currArrowAngle+180) * Math.PI / 180.;
		double rsin = Math.sin(angle), rcos = Math.cos(angle);
		
		for(int i=0;i<3;i++){
			trian1[i<<1]=(int)(rcos*Settings.trianOrig1[i<<1]-
					rsin*Settings.trianOrig1[(i<<1)+1]);
			trian1[(i<<1)+1]=(int)(rsin*Settings.trianOrig1[i<<1]+
					rcos*Settings.trianOrig1[(i<<1)+1]);
			trian2[i<<1]=(int)(rcos*Settings.trianOrig2[i<<1]-
					rsin*Settings.trianOrig2[(i<<1)+1]);
			trian2[(i<<1)+1]=(int)(rsin*Settings.trianOrig2[i<<1]+
					rcos*Settings.trianOrig2[(i<<1)+1]);
		}
		for(int i=0;i<5;i++){
			cont[i<<1]=(int)(rcos*Settings.contOrig[i<<1]-
					rsin*Settings.contOrig[(i<<1)+1]);
			cont[(i<<1)+1]=(int)(rsin*Settings.contOrig[i<<1]+
					rcos*Settings.contOrig[(i<<1)+1]);
		}
	}
	private void DrawGPSSymb(Graphics g, int x, int y, int gpsPointState, int course, int speed)
	{
		// Below speed 1 a dot is drawn, otherwise an arrow. Lost fixes use the not-valid colour
		// and keep the last heading; good fixes use the valid colour, and only they rotate the
		// arrow.
		if (speed<GPS_MIN_SPEED){
			switch(gpsPointState){
			case GPS_POINT_LOST: 
				DrawGPSArc(g,x,y,RGB_NOTVALID,0x0);
				break;
			case GPS_POINT_NOT_CHANGED: 
			case GPS_POINT_IN_TRACE_FRAME: 
			case GPS_POINT_OUT_TRACE_FRAME: 
				DrawGPSArc(g,x,y,RGB_VALID,0x0);
				break;
			}
		}else{
			switch(gpsPointState){
			case GPS_POINT_LOST: 
				DrawGPSArrow(g,x,y,RGB_NOTVALID,0x0);
				break;
			case GPS_POINT_NOT_CHANGED: 
			case GPS_POINT_IN_TRACE_FRAME: 
			case GPS_POINT_OUT_TRACE_FRAME: 
				ComputeSymbolAngle(course);
				DrawGPSArrow(g,x,y,RGB_VALID,0x0);
				break;
			}
		}
	}

	private void DrawGPSRect(Graphics g, int x, int y,int bgColor,int textColor,String gpsLocat){
		// Width comes from the drawn text box, height from the font's box height.
		gpsSymbolSize.x=Misc.DrawTextInBox(g, gpsLocat, Settings.fontCell, x, y, bgColor, textColor);
		gpsSymbolSize.y=Misc.GetTextInBoxHeight(Settings.fontCell);
	}
	/**
	 * A full circle of gpsArcWidth centred on x,y.
	 */
	private void DrawGPSArc(Graphics g, int x, int y,int fillColor,int borderColor){
		g.setColor(fillColor);
		g.fillArc(x-(Settings.gpsArcWidth/2),y-(Settings.gpsArcWidth/2),Settings.gpsArcWidth,Settings.gpsArcWidth,0,360);	
		g.setColor(borderColor);
		g.drawArc(x-(Settings.gpsArcWidth/2),y-(Settings.gpsArcWidth/2),Settings.gpsArcWidth,Settings.gpsArcWidth,0,360);
		gpsSymbolSize.x=gpsFrameSize;
		gpsSymbolSize.y=gpsFrameSize;
	}
	private void DrawGPSArrow(Graphics g, int x, int y,int fillColor,int borderColor){
	    
		g.setColor(fillColor);
		g.fillTriangle(trian1[0]+x,trian1[1]+y,trian1[2]+x,trian1[3]+y,trian1[4]+x,trian1[5]+y);
		g.fillTriangle(trian2[0]+x,trian2[1]+y,trian2[2]+x,trian2[3]+y,trian2[4]+x,trian2[5]+y);
		g.setColor(borderColor);
		// Joins the five outline points one after another.
		for(int i=0;i<4;i++)
			g.drawLine(cont[i<<1]+x,cont[(i<<1)+1]+y,cont[(i<<1)+2]+x,cont[(i<<1)+3]+y);
		gpsSymbolSize.x=gpsFrameSize;
		gpsSymbolSize.y=gpsFrameSize;
	}
	/**
	 * Uses the same rotated arrays as the live marker, so drawing a record can turn them to that
	 * record's course.
	 */
	public void DrawArrowSymbol(Graphics g, GPSRecord rec, int pX, int pY){
		DrawGPSSymb(g, pX, pY, GPS_POINT_IN_TRACE_FRAME, rec.course, rec.speed);
	}
}
