/*
 * Holds the map cursor position in map pixel coordinates, moves it in steps of a variable size and
 * draws it as a cross whose arm length equals the current step. SetPosition and ScrollPosition
 * clamp the position to the current layer's size, and Draw only reads it. The step ranges from
 * MIN_STEP_SCROLL_MAP to maxStepScrollMap, which the constructor derives from the display size,
 * and ChangeScrollStep sweeps it up and down between these ends.
 */
package Main;

import Structs.MapPoint;

import javax.microedition.lcdui.Graphics;

public class MapPointer
{
    // Positioning
    private static final int STEP_SCROLL_MAP = 50;            // Initial step when scrolling map
    /**
     * Static and overwritten by every constructor with half the shorter display side minus 2; a
     * 240x320 display gives 118.
     */
    private static int        maxStepScrollMap = 150;
    private static final int STEP_SCROLL_MAP_CHANGE_STYLE = 15;  // Above this step the pointer is drawn with dotted lines
    /**
     * Integer division 50/15, so the minimum step is 3.
     */
    private static final int MIN_STEP_SCROLL_MAP = (STEP_SCROLL_MAP/15);      // Minimum step
    private static int pntCrossSize = 12;
    private static int pntLineWidth = 4;

    /**
     * Static, so the sweep direction is shared by all instances.
     */
    private static boolean  bInIncreaseMode = true;  // Step change mode
    private int stepScrollMap = STEP_SCROLL_MAP;

	private CityGuideMIDlet myMidlet;

    private int       xCoord = 0, yCoord = 0; // Pointer position in map coordinates
  
    public MapPointer(CityGuideMIDlet aMidlet)
	{
		myMidlet = aMidlet;
        maxStepScrollMap = Math.min(myMidlet.mapDisplay.getWidth(), myMidlet.mapDisplay.getHeight()) / 2 - 2;
	}
    public void GetPosition(MapPoint mapPoint){
        if (mapPoint==null) return;
        mapPoint.x = xCoord; 
        mapPoint.y = yCoord;
    }
	
    public void SetPosition(int x, int y)
    {
        MapLayer mapLayer = myMidlet.mapManager.GetCurrMapLayer();
        if (mapLayer==null) return;
        // Clamps to 0..mapSizeX and 0..mapSizeY inclusive; with no layer the old position is kept.
        xCoord = Math.max(x, 0);
        yCoord = Math.max(y, 0);
        xCoord = Math.min(xCoord, mapLayer.mapSizeX);
        yCoord = Math.min(yCoord, mapLayer.mapSizeY);
    }
 
    public void Draw(Graphics g, int w, int h, int XX, int YY)
    {
        MapLayer mapLayer = myMidlet.mapManager.GetCurrMapLayer();
        if (mapLayer==null) return;
		int xHor = xCoord;
        int yVert = yCoord;
        // Edge compensation for drawing to stay visible
        if (xHor == XX) xHor += 1;
        else if (xHor == XX + w) xHor -= 1;
        if (yVert == YY) yVert += 1;
        else if (yVert == YY + h) yVert -= 1;

        // Steps above 15 draw dotted arms with solid bars where a scroll move would land; smaller
        // steps draw a plain solid cross.
        if (stepScrollMap > STEP_SCROLL_MAP_CHANGE_STYLE) {
            g.setColor(Settings.RGB_POINTERS);  // Dark Green lines
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(xHor-stepScrollMap, yVert, xHor+stepScrollMap, yVert);
            g.drawLine(xHor, yVert-stepScrollMap, xHor, yVert+stepScrollMap);
            g.setStrokeStyle(Graphics.SOLID);
            // Draw bars at the end points of the cross
            g.fillRect(  xHor+stepScrollMap-pntLineWidth/2, yVert-pntCrossSize/2,
                         pntLineWidth, pntCrossSize);
            g.fillRect(  xHor-stepScrollMap-pntLineWidth/2, yVert-pntCrossSize/2,
                         pntLineWidth, pntCrossSize);
            g.fillRect(  xHor-pntCrossSize/2, yVert+stepScrollMap-pntLineWidth/2,
                         pntCrossSize, pntLineWidth);
            g.fillRect(  xHor-pntCrossSize/2, yVert-stepScrollMap-pntLineWidth/2,
                         pntCrossSize, pntLineWidth);
        }
        else {
            g.setColor(Settings.RGB_POINTERS);  // Dark Green lines
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(xHor-stepScrollMap, yVert, xHor+stepScrollMap, yVert);
            g.drawLine(xHor, yVert-stepScrollMap, xHor, yVert+stepScrollMap);
        }
	}

	public boolean ScrollPosition(int iDirection)
    {
        MapLayer mapLayer = myMidlet.mapManager.GetCurrMapLayer();
        if (mapLayer==null) return false;
        int XX = mapLayer.mapSizeX;
        int YY = mapLayer.mapSizeY;

        // Each move is clamped to the layer edges; an unknown direction leaves the position
        // unchanged and still returns true.
        switch(iDirection)
		{
        case MapDisplay.SCROLL_LEFT: xCoord = Math.max(xCoord-stepScrollMap, 0); break;
        case MapDisplay.SCROLL_RIGHT: xCoord = Math.min(xCoord+stepScrollMap, XX); break;
        case MapDisplay.SCROLL_UP: yCoord = Math.max(yCoord-stepScrollMap, 0); break;
        case MapDisplay.SCROLL_DOWN: yCoord = Math.min(yCoord+stepScrollMap, YY); break;
        }
        return true;
	}
	
    // Scroll increment
    public void IncreaseScrollStep()
    {
        // Doubling is capped at maxStepScrollMap; from 50 with a maximum of 118 it goes 100, then
        // 118.
        stepScrollMap *= 2;
        stepScrollMap = Math.min(stepScrollMap, maxStepScrollMap);
    }
    // Reduce scroll increment
    public void DecreaseScrollStep()
    {
        // Halving is floored at the minimum: 118, 59, 29, 14, 7, 3.
        stepScrollMap /= 2;
        stepScrollMap = Math.max(stepScrollMap, MIN_STEP_SCROLL_MAP);
    }
       public void ChangeScrollStep()
	{
        // The direction flips only when the step sits exactly at an end; with a maximum of 118 the
        // sweep from 50 runs 100, 118, 59, 29, 14, 7, 3, then 6, 12, 24, 48, 96, 118 again.
        if (bInIncreaseMode==true && stepScrollMap==maxStepScrollMap) bInIncreaseMode = false;
        else if (bInIncreaseMode==false && stepScrollMap==MIN_STEP_SCROLL_MAP) bInIncreaseMode = true;
        if (bInIncreaseMode==true) IncreaseScrollStep(); else DecreaseScrollStep();
	}

 
}
