/*
 * Reads a packed road-network buffer from the map manager and draws it, along with one selected
 * road and its label and pin. DrawNet walks every record in the buffer and skips records whose
 * zone box misses the viewport. It decodes each remaining record's delta-coded points through
 * GetNextXY into main-layer coordinates, converts them to the current layer and draws the
 * segments, using GetPntQuad to drop segments that cannot reach the view. SetSelectedRoad decodes
 * one record at a byte offset into latitude/longitude pairs and a bounding box, which
 * DrawSelectedRoad and DrawSelectedInfo later project onto the current layer. All methods share
 * the decoder scratch fields, so one call must finish before another starts.
 */
package Main;

import Structs.GeoPoint;
import Structs.MapPoint;

import Utilities.Misc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

//-----------------------------------------------------------------------------------------------
public class RoadsManager
{
    private CityGuideMIDlet	myMidlet;

    /**
     * Outline colour: used for the wide pass of the selected road and for the outer pin triangle.
     */
    private static final int RGB_BACK			= 0xFF00FF;
    /**
     * Colour of the selected road's central line and of the inner pin triangle.
     */
    private static final int RGB_FORE			= 0xFFFFFF;
    private static final int RGB_CELL_SEL_BACK	= 0xC0FFC0; 
    /**
     * Pin geometry in pixels relative to the marked point. The back triangle's apex is
     * TRIAN_DY_OFFS_BACK above the point, and its base is 2*TRIAN_DX_BACK wide at TRIAN_DY_BACK
     * above it; with these values the base runs from x-6 to x+6 at y-30. The _FORE values give a
     * narrower triangle inside it, from y-10 up to y-28.
     */
    private static final int TRIAN_DX_BACK		= 6;
    private static final int TRIAN_DY_BACK		= 30;
    private static final int TRIAN_DY_OFFS_BACK = 2;
    private static final int TRIAN_DX_FORE		= 3;
    private static final int TRIAN_DY_FORE		= 28;
    private static final int TRIAN_DY_OFFS_FORE = 10;

    /**
     * Viewport values are copied here by DrawNet so GetPntQuad can classify points without extra
     * parameters.
     */
    private int		vpWidth;						// Size of MapDisplay
    private int		vpHeight;						// Size of MapDisplay
    private int		xLeftFrame;					// Screen coord of left top visual point on the current layer
    private int		yTopFrame;					// Screen coord of left top visual point on the current layer

    /**
     * Each layer is split into a 256 by 256 grid so a zone index fits in one unsigned byte; a
     * 51200-pixel-wide layer gives zones 200 pixels wide.
     */
    private double	zoneSizeX;						// Screen size of a xy-zone 
    private double	zoneSizeY;						// Screen size of a xy-zone 

    /**
     * Record points are decoded in main-layer units, so zone indices are turned into coordinates
     * with these sizes before conversion to the current layer.
     */
    private double	zoneMainSizeX;					// Screen size of a xy-zone on main map layer 
    private double	zoneMainSizeY;					// Screen size of a xy-zone on main map layer 

    private byte[]	buffNames	= null;

    /**
     * Whole record buffer; inpCoords reads it, and reset() rewinds to offset 0 because the
     * stream's mark is never moved.
     */
    private byte[]	buffCoords	= null;
    private DataInputStream			inpCoords	= null;
    private ByteArrayInputStream	baisCoords	= null;

    /**
     * Zone bounding box of the record being decoded, each value 0..255, read as the four bytes
     * after the record size.
     */
    private int		zoneStreetMinX;
    private int		zoneStreetMinY;
    private int		zoneStreetMaxX;
    private int		zoneStreetMaxY;

    /**
     * Region codes from GetPntQuad for the previous and current point of the segment being drawn.
     */
    private int		qPrev;
    private int		qCurr;

    private MapPoint currPoint		= new MapPoint();
    private MapPoint prevPoint		= new MapPoint();
    /**
     * Decoder accumulator in main-layer coordinates: set to the record's zone origin, then
     * advanced by each delta GetNextXY reads.
     */
    private MapPoint streetPoint	= new MapPoint();

    private boolean	bInitialized = false;

    /**
     * Latitude/longitude pairs of the selected road at [2k] and [2k+1]; a pair of Double.MAX_VALUE
     * marks a break where no line is drawn. numbPntInSelectedRoad counts the pairs, markers
     * included.
     */
    private double[]		selectedRoad	   	= null;
    private	int				numbPntInSelectedRoad	= 0;
    private	GeoPoint		geoPoint				= new GeoPoint();
    /**
     * Bounding box of the selected road: NW keeps the largest latitude and smallest longitude, SE
     * the opposite; the drawing methods use it to skip work when the view misses the road.
     */
    private	GeoPoint		geoPointRoadNW			= new GeoPoint();
    private	GeoPoint		geoPointRoadSE			= new GeoPoint();
    private GeoPoint		geoPointLeftTop			= new GeoPoint();
    private GeoPoint		geoPointRightBottom	= new GeoPoint();

    private String			strSelectedRoad = null;
    private GeoPoint		geoSelectedPoint = null;
    private String			strSelectedAddr = null;

    public RoadsManager(CityGuideMIDlet midlet)
    {
            myMidlet	= midlet;
    }

    //-----------------------------------------------------------------------------------------------
    public boolean Initialize()
    {
        // Idempotent: once the buffer is loaded, later calls return at once, so every drawing
        // method can call it first.
        if (bInitialized)
            return true;
        // A null buffer leaves the manager uninitialized, and callers then draw nothing; the next
        // call tries again.
        buffCoords = myMidlet.mapManager.GetMapBuffer(MapManager.RES_COORDS, -1);

        if (buffCoords == null)
            return false;
        baisCoords	= new ByteArrayInputStream(buffCoords);
        inpCoords	= new DataInputStream(baisCoords);

        bInitialized = true;

        System.gc();

        return true;
    }

    //-----------------------------------------------------------------------------------------------
    public void Uninitialize()
    {
        // Drops every buffer reference so the memory can be reclaimed; the next Initialize reloads
        // the coordinates.
        buffCoords	= null;
        baisCoords	= null;
        inpCoords	= null;
        buffNames	= null;

        bInitialized = false;

        System.gc();
    }

    //-----------------------------------------------------------------------------------------------
    public void DrawNet(Graphics gr, int vpWidth, int vpHeight, int xLeftFrame, int yTopFrame)
    {
        // Draws nothing if the buffer is unavailable, if either layer is missing, or if the
        // current layer's scale is 300000 or more.
        if (!Initialize())
            return;
        MapLayer mainLayer = myMidlet.mapManager.GetMainMapLayer();
        MapLayer currLayer = myMidlet.mapManager.GetCurrMapLayer();
        if (mainLayer == null || currLayer == null)
            return;
        if (currLayer.scale >= 300000)
            return;

        int cntCut = 0;

        zoneSizeX = currLayer.mapSizeX/256.;
        zoneSizeY = currLayer.mapSizeY/256.;

        zoneMainSizeX = mainLayer.mapSizeX/256.;
        zoneMainSizeY = mainLayer.mapSizeY/256.;

        this.vpWidth     = vpWidth;     
        this.vpHeight    = vpHeight;    
        this.xLeftFrame  = xLeftFrame;  
        this.yTopFrame   = yTopFrame;   

        // Viewport edges turned into zone indices on the current layer; a record is skipped below
        // when its zone box lies wholly outside this range.
        int leftZone    = (int)(xLeftFrame				/zoneSizeX);
        int topZone     = (int)(yTopFrame				/zoneSizeY);
        int rightZone   = (int)((xLeftFrame + vpWidth)	/zoneSizeX);
        int bottomZone  = (int)((yTopFrame + vpHeight)	/zoneSizeY);

        //----- Visualizing
        gr.setColor(Settings.RGB_ROADS);
        gr.setStrokeStyle(Graphics.SOLID);
        try
        {
            // Rewinds to the start of the buffer; the first int is a level value that is read and
            // ignored.
            inpCoords.reset();
            inpCoords.readInt();	// Level
            while(true) 
            {
                // Byte offset where this record starts, taken from how much is left to read, so
                // the loop can realign to the next record after decoding.
                int indRecord0 = buffCoords.length - inpCoords.available();
                // The size counts the record's bytes after this two-byte field; a zero size ends
                // the record list. Reading past the end throws an IOException that the empty catch
                // turns into a normal return.
                short sizeRecord = inpCoords.readShort();
                short sizeRecord0 = sizeRecord;
                if (sizeRecord == 0)
                    break;

                zoneStreetMinX = inpCoords.readUnsignedByte();
                // Each early reject skips the size minus the bytes already read, landing exactly
                // on the next record's size field.
                if (zoneStreetMinX > rightZone) 
                {
                    inpCoords.skipBytes(sizeRecord-1);
                    continue;
                }

                zoneStreetMinY = inpCoords.readUnsignedByte();
                if (zoneStreetMinY > bottomZone) 
                {
                    inpCoords.skipBytes(sizeRecord-2);
                    continue;
                }

                zoneStreetMaxX = inpCoords.readUnsignedByte();
                if (zoneStreetMaxX < leftZone) 
                {
                    inpCoords.skipBytes(sizeRecord-3);
                    continue;
                }

                zoneStreetMaxY = inpCoords.readUnsignedByte();
                if (zoneStreetMaxY < topZone) 
                {
                    inpCoords.skipBytes(sizeRecord-4);
                    continue;
                }

                inpCoords.readUnsignedByte();	// Flags
                // The point count is one byte, or two when its high bit is set: the low 7 bits
                // plus the next byte shifted left by 7. For example, 0x85 followed by 0x02 gives 5
                // + 256 = 261. sizeRecord is reduced by one so that skipping sizeRecord-6 still
                // accounts for the seventh byte read.
                int numbPnt = inpCoords.readUnsignedByte();
                if ((numbPnt & 0x80) != 0) 
                {
                    sizeRecord -= 1;
                    numbPnt &= 0x7F;
                    numbPnt |= inpCoords.readUnsignedByte() << 7;
                }
                // A record with fewer than two points cannot form a segment and is skipped.
                if (numbPnt < 2) 
                {
                    inpCoords.skipBytes(sizeRecord-6);
                    continue;
                }

                // The first point is one delta away from the top-left corner of the record's
                // minimum zone on the main layer; with a zone 200 wide and zoneStreetMinX 10,
                // decoding starts at x = 2000.
                streetPoint.x = (int)(zoneMainSizeX * zoneStreetMinX);
                streetPoint.y = (int)(zoneMainSizeY * zoneStreetMinY);

                boolean bBreak = GetNextXY(false, inpCoords); 
                prevPoint.x = streetPoint.x;
                prevPoint.y = streetPoint.y;
                currLayer.ConvertFromMainLayer(prevPoint, prevPoint);
                qPrev = GetPntQuad(prevPoint.x, prevPoint.y);
                boolean bSkipNextCut = false;
                // i counts real points only; a break marker undoes the increment and sets
                // bSkipNextCut, so no line bridges the gap.
                for(int i=1; i<numbPnt; ++i) 
                {
                    bBreak = GetNextXY(bBreak, inpCoords); 
                    if (bBreak)
                    {
                        --i;
                        bSkipNextCut = true;
                        continue;
                    }

                    currPoint.x = streetPoint.x;
                    currPoint.y = streetPoint.y;
                    currLayer.ConvertFromMainLayer(currPoint, currPoint);
                    // Points closer than 4 pixels on both axes to the last drawn point are
                    // dropped. prevPoint is not moved, so short steps add up until one reaches
                    // that distance.
                    if (Math.abs(prevPoint.x-currPoint.x) < 4 && Math.abs(prevPoint.y-currPoint.y) < 4)
                        continue;
                    qCurr = GetPntQuad(currPoint.x, currPoint.y);

                    if (!bSkipNextCut)
                    {
                        // A segment is drawn directly when either end lies inside the viewport.
                        if (qPrev == 0 || qCurr == 0)
                        {
                            Misc.DrawCut(gr, prevPoint.x, prevPoint.y, currPoint.x, currPoint.y);
                            ++cntCut;
                        }
                        else
                        {
                            // Both points outside: skip cuts that cannot cross the visible frame
                            int d = (qPrev-qCurr)%8;
                            // d is the clockwise distance between the outside regions (Java keeps
                            // the sign of qPrev-qCurr). Same or neighbouring regions, or two
                            // corner regions on one side (1 and 3 give d = -2 with qCurr odd), lie
                            // wholly outside and are skipped. A segment from 2 to 4 (d = -2, qCurr
                            // even) may clip the frame's corner, so it is drawn.
                            if (d == 0 || d == 1 || d == -1 || ((d == 2 || d == -2) && (qCurr&1) != 0))						   	
                            {}
                            else
                            {
                                Misc.DrawCut(gr, prevPoint.x, prevPoint.y, currPoint.x, currPoint.y);
                                ++cntCut;
                            }
                        }
                    }
                    // The current point becomes the start of the next segment even when this
                    // segment was not drawn.
                    bSkipNextCut = false;
                    prevPoint.x = currPoint.x;
                    prevPoint.y = currPoint.y;
                    qPrev = qCurr;
                }

                int indRecord = buffCoords.length - inpCoords.available();
                // If decoding ended somewhere other than the record's end, it skips forward to the
                // next record's size field so the following record stays aligned.
                if (indRecord != indRecord0 + sizeRecord0+2)
                {
                    inpCoords.skipBytes(indRecord0 + sizeRecord0+2 - indRecord);
                    indRecord = 0;
                }
            }
        }
        catch (java.io.IOException e) 
        {
        }				
    }

    //-----------------------------------------------------------------------------------------------
    private boolean GetNextXY(boolean bPrevBreak, DataInputStream inp) throws IOException
    { 
        // A delta takes one byte when its low bit is 0, sign-extended from 8 bits (0xFE gives -2),
        // or two little-endian bytes when the low bit is 1, sign-extended from 16 bits (0x05 0x01
        // gives 261). The flag bit stays in the value, so one-byte deltas are even and two-byte
        // deltas odd.
        int deltaX = inp.readUnsignedByte();
        if ((deltaX & 1) != 0) 
        {
            deltaX |= inp.readUnsignedByte() << 8;
            // An X value of 65535 right after a real point is a break marker: it returns true
            // without reading Y or moving streetPoint. On the next call, with bPrevBreak true, the
            // same value is taken as a delta of -1.
            if (deltaX == 65535 && !bPrevBreak)
                return true;
            if ((deltaX & 0x8000) != 0)
                deltaX = deltaX | 0xFFFF0000;
        } 
        else if ((deltaX & 0x80) != 0)
            deltaX = deltaX | 0xFFFFFF00;

        int deltaY = inp.readUnsignedByte();
        if ((deltaY & 1) != 0) 
        {
            deltaY |= inp.readUnsignedByte() << 8;
            if ((deltaY & 0x8000) != 0)
                deltaY = deltaY | 0xFFFF0000;
        } 
        else if ((deltaY & 0x80) != 0)
            deltaY = deltaY | 0xFFFFFF00;

        streetPoint.x += deltaX;
        streetPoint.y += deltaY;
        return false;
    }

    //-----------------------------------------------------------------------------------------------
    int GetPntQuad(int x, int y)
    {
        // Classifies a point against the viewport clockwise from the top-left: 1 top-left, 2 top,
        // 3 top-right, 4 right, 5 bottom-right, 6 bottom, 7 bottom-left, 8 left, and 0 inside,
        // edges included. DrawNet relies on this order to compare regions.
        if (x < xLeftFrame)			// Left part
        {
            if (y < yTopFrame)		// Top
                return 1;
            else if (y > yTopFrame + vpHeight)	// bottom
                return 7;
            else					// between
                return 8;
        }
        else	if (x > xLeftFrame + vpWidth)	// Right part
        {
            if (y < yTopFrame)		// Top	
                return 3;
            else if (y > yTopFrame + vpHeight)
                return 5;
            else					// between
                return 4;
        }
        else // between
        {
            if (y < yTopFrame)		// Top
                return 2;
            else if (y > yTopFrame + vpHeight)	// bottom
                return 6;
            else					// between
                return 0;
        }
    }

    //-----------------------------------------------------------------------------------------------
    public void RemoveSelected()
    {
        // Clears the road, its name and the selected address together; both drawing methods return
        // early once selectedRoad is null.
        selectedRoad	   	= null;
        numbPntInSelectedRoad	= 0;
        strSelectedRoad		=  null;
        geoSelectedPoint	=  null;
        strSelectedAddr		=  null;
    }

    //-----------------------------------------------------------------------------------------------
    public void SetSelectedAddr(GeoPoint geoPoint, String strAddr)
    {
        geoSelectedPoint	=  geoPoint;		
        strSelectedAddr		=  strAddr;

        // Widens the road's bounding box to take in the address point, so the box must already
        // hold the selected road's extent.
        geoPointRoadNW.lat	= Math.max(geoPointRoadNW.lat, geoPoint.lat);
        geoPointRoadNW.lon	= Math.min(geoPointRoadNW.lon, geoPoint.lon);
        geoPointRoadSE.lat	= Math.min(geoPointRoadSE.lat, geoPoint.lat);
        geoPointRoadSE.lon	= Math.max(geoPointRoadSE.lon, geoPoint.lon);
    }

    //-----------------------------------------------------------------------------------------------
    public void SetSelectedRoad(String strName, int indexInNet, MapPoint currPoint)
    {
        // indexInNet is a byte offset from the very start of the buffer, counting the leading
        // level int, and must point at a record's size field.
        if (!Initialize())
            return;
        strSelectedRoad = strName;

        MapLayer mainLayer = myMidlet.mapManager.GetMainMapLayer();
        MapLayer currLayer = myMidlet.mapManager.GetCurrMapLayer();
        if (mainLayer == null)
            return;

        zoneMainSizeX = mainLayer.mapSizeX/256.;
        zoneMainSizeY = mainLayer.mapSizeY/256.;
        try
        {
            inpCoords.reset();

            inpCoords.skipBytes(indexInNet);	
            short sizeRecord = inpCoords.readShort();
            if (sizeRecord == 0)
                return;
            zoneStreetMinX = inpCoords.readUnsignedByte();
            zoneStreetMinY = inpCoords.readUnsignedByte();
            zoneStreetMaxX = inpCoords.readUnsignedByte();
            zoneStreetMaxY = inpCoords.readUnsignedByte();

            inpCoords.readUnsignedByte();	// Flags
            int numbPnt = inpCoords.readUnsignedByte();
            if ((numbPnt & 0x80) != 0) 
            {
                sizeRecord -= 1;
                numbPnt &= 0x7F;
                numbPnt |= inpCoords.readUnsignedByte() << 7;
            }
            if (numbPnt < 2)
                return;

            selectedRoad = new double[4 * numbPnt];

            numbPntInSelectedRoad = 0;

            // Decodes with the same rules as DrawNet, but stores geographic coordinates from the
            // main layer instead of drawing.
            streetPoint.x = (int)(zoneMainSizeX * zoneStreetMinX);
            streetPoint.y = (int)(zoneMainSizeY * zoneStreetMinY);
            boolean bBreak = GetNextXY(false, inpCoords); 
            mainLayer.ConvertMapToGeo(streetPoint, geoPoint);
            // Projects the first point onto the current layer into the caller's currPoint.
            currLayer.ConvertGeoToMap(geoPoint, currPoint, false);
            selectedRoad[2*numbPntInSelectedRoad]   = geoPoint.lat;
            selectedRoad[2*numbPntInSelectedRoad+1] = geoPoint.lon;
            numbPntInSelectedRoad++;
            prevPoint.x = streetPoint.x;
            prevPoint.y = streetPoint.y;
            // The bounding box starts as the first point and grows with each stored point.
            geoPointRoadNW.lat	= geoPoint.lat;				// NorthWest point of road MBR 
            geoPointRoadNW.lon	= geoPoint.lon;				// NorthWest point of road MBR 
            geoPointRoadSE.lat	= geoPoint.lat;				// SouthEast point of road MBR
            geoPointRoadSE.lon	= geoPoint.lon;				// SouthEast point of road MBR

            for(int i=1; i<numbPnt; ++i) 
            {
                bBreak = GetNextXY(bBreak, inpCoords); 
                if (bBreak)
                {
                    --i;
                    // A break is stored as a MAX_VALUE pair, which the drawing loops treat as a
                    // gap.
                    selectedRoad[2*numbPntInSelectedRoad]	= Double.MAX_VALUE;
                    selectedRoad[2*numbPntInSelectedRoad+1]	= Double.MAX_VALUE;
                    numbPntInSelectedRoad++;
                    continue;
                }

                // Thinning here uses a 3-unit threshold in main-layer units, measured against the
                // last stored point.
                if (Math.abs(prevPoint.x-streetPoint.x) < 3 && Math.abs(prevPoint.y-streetPoint.y) < 3)
                    continue;
                mainLayer.ConvertMapToGeo(streetPoint, geoPoint);
                selectedRoad[2*numbPntInSelectedRoad]   = geoPoint.lat;
                selectedRoad[2*numbPntInSelectedRoad+1] = geoPoint.lon;

                geoPointRoadNW.lat	= Math.max(geoPointRoadNW.lat, geoPoint.lat);
                geoPointRoadNW.lon	= Math.min(geoPointRoadNW.lon, geoPoint.lon);
                geoPointRoadSE.lat	= Math.min(geoPointRoadSE.lat, geoPoint.lat);
                geoPointRoadSE.lon	= Math.max(geoPointRoadSE.lon, geoPoint.lon);
                ++numbPntInSelectedRoad;
                prevPoint.x = streetPoint.x;
                prevPoint.y = streetPoint.y;
            }
        }
        catch (java.io.IOException e) 
        {}				
    }
    //-----------------------------------------------------------------------------------------------
    public void DrawSelectedRoad(Graphics gr, int vpWidth, int vpHeight, int leftXScr, int topYScr)
    {
        if (selectedRoad == null || numbPntInSelectedRoad < 2)
            return;

        MapLayer currLayer = myMidlet.mapManager.GetCurrMapLayer();

        currPoint.x = leftXScr;
        currPoint.y = topYScr;
        // The viewport corners are converted to geographic coordinates so they can be compared
        // with the road's stored bounding box.
        currLayer.ConvertMapToGeo(currPoint, geoPointLeftTop);
        currPoint.x += vpWidth;
        currPoint.y += vpHeight;
        currLayer.ConvertMapToGeo(currPoint, geoPointRightBottom);
        // Returns when the viewport and the road's box do not overlap: the view lies wholly south,
        // east, north or west of the road.
        if (geoPointLeftTop.lat < geoPointRoadSE.lat
                || geoPointLeftTop.lon > geoPointRoadSE.lon
                || geoPointRightBottom.lat > geoPointRoadNW.lat
                || geoPointRightBottom.lon < geoPointRoadNW.lon)
            return;

        gr.setStrokeStyle(Graphics.SOLID);

        //--- Drawing outer line
        gr.setColor(RGB_BACK);
        geoPoint.lat = selectedRoad[0];
        geoPoint.lon = selectedRoad[1];
        boolean bPrevBreak = false;
        // The first stored pair is always a real point, so it seeds prevPoint without a break
        // check.
        currLayer.ConvertGeoToMap(geoPoint, prevPoint, false);
        for(int i=1; i<numbPntInSelectedRoad; ++i) 
        {
            geoPoint.lat = selectedRoad[2*i];
            geoPoint.lon = selectedRoad[2*i+1];
            if (geoPoint.lat == Double.MAX_VALUE || geoPoint.lon == Double.MAX_VALUE)
            {
                // After a break, the next real point is only moved to and is not joined to the
                // point before the gap.
                bPrevBreak = true;
                continue;
            }
            else
                currLayer.ConvertGeoToMap(geoPoint, currPoint, false);
            if (!bPrevBreak)
            {
                Misc.DrawWay1(gr, prevPoint.x, prevPoint.y, currPoint.x, currPoint.y);
            }
            bPrevBreak = false;
            prevPoint.x = currPoint.x;
            prevPoint.y = currPoint.y;
        }

        gr.setColor(RGB_FORE);
        //--- Drawing central line
        geoPoint.lat = selectedRoad[0];
        geoPoint.lon = selectedRoad[1];
        currLayer.ConvertGeoToMap(geoPoint, prevPoint, false);
        bPrevBreak = false;
        for(int i=1; i<numbPntInSelectedRoad; ++i) 
        {
            geoPoint.lat = selectedRoad[2*i];
            geoPoint.lon = selectedRoad[2*i+1];
            if (geoPoint.lat == Double.MAX_VALUE || geoPoint.lon == Double.MAX_VALUE)
            {
                bPrevBreak = true;
                continue;
            }
            else
                currLayer.ConvertGeoToMap(geoPoint, currPoint, false);
            if (!bPrevBreak)
            {
                Misc.DrawWay2(gr, prevPoint.x, prevPoint.y, currPoint.x, currPoint.y);
            }
            bPrevBreak = false;
            prevPoint.x = currPoint.x;
            prevPoint.y = currPoint.y;
        }
    }

    //-----------------------------------------------------------------------------------------------
    public boolean isCookieStillValid(int requestType, int cookie) {
        // Accepts every request type and cookie unconditionally.
        return true;
    }

    //-----------------------------------------------------------------------------------------------
    public void DrawSelectedInfo(Graphics gr, int vpWidth, int vpHeight, int leftXScr, int topYScr)
    {
        if (selectedRoad == null || numbPntInSelectedRoad < 2)
            return;
        MapLayer currLayer = myMidlet.mapManager.GetCurrMapLayer();
        currPoint.x = leftXScr;
        currPoint.y = topYScr;
        currLayer.ConvertMapToGeo(currPoint, geoPointLeftTop);
        currPoint.x += vpWidth;
        currPoint.y += vpHeight;
        currLayer.ConvertMapToGeo(currPoint, geoPointRightBottom);
        if (geoPointLeftTop.lat < geoPointRoadSE.lat
                || geoPointLeftTop.lon > geoPointRoadSE.lon
                || geoPointRightBottom.lat > geoPointRoadNW.lat
                || geoPointRightBottom.lon < geoPointRoadNW.lon)
            return;
        // The pin is drawn only when an address point has been set; its apex sits above the point,
        // not on it.
        if (geoSelectedPoint != null)
        {
            currLayer.ConvertGeoToMap(geoSelectedPoint, currPoint, false);
                gr.setColor(RGB_BACK);
                gr.fillTriangle(currPoint.x, currPoint.y - TRIAN_DY_OFFS_BACK,
                        currPoint.x - TRIAN_DX_BACK, currPoint.y - TRIAN_DY_BACK,
                        currPoint.x + TRIAN_DX_BACK, currPoint.y - TRIAN_DY_BACK); 

                gr.setColor(RGB_FORE);
                gr.fillTriangle(currPoint.x, currPoint.y - TRIAN_DY_OFFS_FORE,
                        currPoint.x - TRIAN_DX_FORE, currPoint.y - TRIAN_DY_FORE,
                        currPoint.x + TRIAN_DX_FORE, currPoint.y - TRIAN_DY_FORE); 
        }

        // The label is the road name, prefixed by the address and ". " when an address is
        // selected.
        String strText = (strSelectedAddr == null) ? strSelectedRoad 
            : new StringBuffer().append(strSelectedAddr).append(". ").append(strSelectedRoad).toString();
        // Centres the label in the viewport, or starts it at the left edge when the text is wider
        // than the viewport.
        int leftSelectedXScr = leftXScr + Math.max((vpWidth - Settings.fontCell.stringWidth(strText))/2, 0);
        // Places the label one text-box height below the top of the viewport.
        int yScr = topYScr + Misc.GetTextInBoxHeight(Settings.fontCell);
        Misc.DrawTextInBox(gr, strText, Settings.fontCell, 
                leftSelectedXScr, 
                yScr, 
                RGB_CELL_SEL_BACK,
                0);
    }
}
