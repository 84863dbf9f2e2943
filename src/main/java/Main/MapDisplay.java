/*
 * Shows the current map layer around a movable pointer and turns key, touch and menu input into
 * navigation, zoom, route and marker actions through the MIDlet's managers. Each paint takes the
 * pointer, or the GPS fix while following GPS, clamps the view center with AdjustCenter,
 * translates the graphics into map coordinates and draws the manager layers back to front. Arrow
 * keys scroll and repeat while held, at most one step per paint. FIRE and clear arm a long-press
 * timer, and keyReleased runs the short or the long action depending on whether that timer fired.
 * Touch presses hit the zoom and GPS buttons, drag the map, tap to move the pointer, or hold to
 * set route ends or add a marker. Initialize must run after construction to build the menu and
 * size the S and F boxes.
 */
package Main;

import Structs.GeoPoint;
import Structs.MapPoint;

import Utilities.Misc;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// CityGuide MIDlet - content locator application
//
// MapDisplay shows map and handles user inputs

////////////////////////////////////////////////////////////////////

public
class MapDisplay extends GameCanvas implements CommandListener {

    ////////////////////////////////////////////////////////////////////
    // direction codes
    public static final int SCROLL_LEFT		= 0;
    public static final int SCROLL_RIGHT	= 1;
    public static final int SCROLL_UP		= 2;
    public static final int SCROLL_DOWN		= 3;
    public static final int SCROLL_FIRE		= 4;

    // margine to restrict checked box by 1 pixel
    // from middle of scale symbol
    public static final int MARGINE_BOX_EX =1;

    /**
     * Owning MIDlet; map, roads, route, traffic, markers, GPS and pointer managers are all reached
     * through it.
     */
    private CityGuideMIDlet myMidlet=null;

    /**
     * View center in map coordinates, recomputed on each paint from mapPointer and clamped to the
     * layer bounds.
     */
    private MapPoint centerPoint = new MapPoint();
    /**
     * Scratch point shared by many methods and overwritten by GetPosition, ConvertGeoToMap and
     * GetStartFinish, so its value only holds right after the call that filled it.
     */
    private MapPoint mapPointer = new MapPoint();

    /**
     * Map coordinates of the top-left corner of the last painted frame; the touch handlers add
     * them to screen positions to get map positions.
     */
    private int frameX;
    private int frameY;

    /**
     * Full-screen state toggled by key 0, a long FIRE or the menu, and passed on to the search
     * display.
     */
    private boolean bFullScreen = false;
    /**
     * While true, paint follows the GPS fix; FixGPS sets it only when the fix lies on the map, and
     * manual navigation such as scrolling or jumping to a marker or route end clears it.
     */
    private boolean bDrawGPSPosition = false;

    /**
     * Height of the last drawn corner logo, used to stack the S and F boxes above it; zero until
     * the first paint.
     */
    private int logoHeight = 0;
    private GeoPoint geoPoint = new GeoPoint();

    //////////////////////////////////////////
    // to enable or disable removing logo on Splash form
    private boolean bSplashDrawDelayExpired = false;
    /**
     * Keeps StartSplashDrawSupport from scheduling more than one splash timer.
     */
    private boolean bSplashDrawDelayStarted = false;    
    private Timer timerSplashDrawDelay = null;
    //////////////////////////////////////////

    //////////////////////////////////////////
    // fields connected with arrows support
    private int numbKeyStroke = 0;

    /**
     * Last pressed key, replayed by TimerKeyRepetition while the key is held.
     */
    private int keyCode = -1;
    /**
     * Throttles repetition: keyPressed and the repetition task set it to 1, paint decrements it,
     * and the task scrolls again only once it is zero or below, so each step waits for the
     * previous one to be painted.
     */
    private int numbScrollActions = 0;

    /**
     * Used for key repetition and long-press detection; a cancelled java.util.Timer cannot
     * schedule again, so every new use creates a fresh instance.
     */
    private Timer timerKeys = new Timer();

    /**
     * False while a FIRE or clear press still counts as a short click; the long-press task sets it
     * to true, and keyReleased uses it to pick the short or long action.
     */
    private boolean bLongClickHandled = true;
    //////////////////////////////////////////

    //////////////////////////////////////////
    // fields connected with main menu support
    private Command infoCommand = null;
    private Command exitCommand = null;

    private Command zoomInCommand = null;
    private Command zoomOutCommand = null;
    /**
     * Created only when a GPS device is reported; otherwise it stays null and never matches in
     * commandAction.
     */
    private Command fixBtGpsCommand = null;
    private Command fullScreenCommand = null;
    private Command scrollStepCommand = null;

    private Command putStartCommand = null;
    private Command putFinishCommand = null;

    /**
     * Created by PutStartFinishWay when a route end is placed while GetStartFinish reports it not
     * yet set, and null until then.
     */
    private Command goToStartCommand = null;
    private Command goToFinishCommand = null;

    private Command aboutCommand = null;
    /**
     * Created only when a search display exists.
     */
    private Command searchCommand = null;

    private Command clearCommand = null;

    private Command addMarkerCommand = null;
    private Command toMarkerCommand = null;

    private Command helpCommand = null;
    /////////////////////////////////////////////////////////////
    // fields connected with draw buttons and touch support
    // size of scale buttons field (30x30)
    private static final int BUTTONS_SIZE = 30;
    // distance between pointer coordinates to allow drawing
    private static final int CATCH_RECTANGLE = 10;
    // touch states
    private static final byte STATE_TOUCH_NO = 0;
    /**
     * STATE_TOUCH_MAP means a map press that may still become a tap or long touch;
     * STATE_TOUCH_DRAG_FRAME means it has moved far enough to scroll the map.
     */
    private static final byte STATE_TOUCH_MAP = 1;
    private static final byte STATE_TOUCH_DRAG_FRAME = 2;
    // long touch delay, milliseconds
    private static final int  DELAY_TOUCH_LONG_ACTION = 800;

    /**
     * Fill colors of the S (route start) and F (route finish) boxes shown on touch screens.
     */
    private static final int RGB_START = 0xc0ffc0;
    private static final int RGB_FINISH =0xffc0c0;

    private byte statePointerTouch = STATE_TOUCH_NO;

    /**
     * Last pointer position accepted by pointerDragged, the reference for the CATCH_RECTANGLE dead
     * zone.
     */
    private int draggedX;
    private int draggedY;
    /////////////////////////////////////////////////////////////

    private int pointerX;
    /**
     * Screen position of the press, updated on each accepted drag; used for drag deltas and for S
     * and F hit tests.
     */
    private int pointerY;
    /**
     * S and F box size in pixels; the height is set equal to the width.
     */
    private int boxWidthSF;
    private int boxHeightSF;

    /**
     * Screen-space corners of the S and F boxes, which the hit tests treat as bottom-left; set in
     * DrawScaleButtons and zero until a touch device has painted once.
     */
    private int xStart;
    private int yStart;

    private int xFinish;
    private int  yFinish;
    
    /**
     * False only while a map press waits to become a tap or long touch; a drag or the long-touch
     * task sets it to true, which makes pointerReleased ignore the release.
     */
    boolean bLongTouchHandled = true;

    /**
     * Long-touch timer, recreated on each map press because a cancelled Timer cannot be reused.
     */
    private Timer timer = new Timer();

    //////////////////////////////////////////////////////////////////
    // MapDisplay() -- constructor, initialize internal data
    //
    //////////////////////////////////////////////////////////////////
    public MapDisplay( CityGuideMIDlet m ) {
        // False keeps ordinary key events delivered to keyPressed and keyReleased.
        super( false );

        myMidlet = m;
    }

    //////////////////////////////////////////////////////////////////
    // Initialize() -- start MapDisplay processing
    //
    //////////////////////////////////////////////////////////////////
    public void Initialize(){

        // InitCommands queries the GPS manager and search display to decide which commands to add,
        // so both must already exist.
        InitCommands();

        // The S and F boxes are square, sized from the box Misc computes for the letter S in the
        // cell font.
        boxWidthSF = Misc.GetTextInBoxSizeEx("S", Settings.fontCell, 1); 
        boxHeightSF = boxWidthSF;
    }

    public void StartSplashDrawSupport(){

        if( bSplashDrawDelayStarted ) return;

        timerSplashDrawDelay = new Timer();
        // After 3000 ms the task marks the splash expired and repaints, which stops paint from
        // drawing the centered logo.
        timerSplashDrawDelay.schedule( new TimerSplashDrawDelay( this ), 3000);

        bSplashDrawDelayStarted = true;
    }
    //////////////////////////////////////////////////////////////////////////
    // Uninitialize() -- finish MapDisplay processing
    //
    //////////////////////////////////////////////////////////////////////////
    public void Uninitialize(){
    }

    protected void sizeChanged( int width, int height ){
    }

    /**
     * Picks the large logo on big screens and the smaller one otherwise, anchors it at the
     * bottom-right of the visible area (frame offset plus size, since graphics are translated) and
     * records its height for the S and F layout.
     */
    public void DrawLogo( Graphics g, int width, int height, int frameX, int frameY){
        Image imgLogo = null;

        if( Settings.bigScreen ){
            imgLogo = myMidlet.imagesManager.getImage( ImagesManager.LOGO_APP );
        }
        else {
            imgLogo = myMidlet.imagesManager.getImage( ImagesManager.LOGO_APP_INST );
        }

        // draw program name
        g.drawImage( imgLogo, frameX + width, frameY + height, Graphics.RIGHT | Graphics.BOTTOM );

        logoHeight = imgLogo.getHeight();
    }

    /**
     * Each repaint redraws everything: background, map layers in a fixed order, overlays, buttons,
     * then the splash logo while it is active.
     */
    public void paint( Graphics g ) {

        g.setStrokeStyle( Graphics.SOLID );

        int width = getWidth();
        int height = getHeight();

        g.setStrokeStyle( Graphics.SOLID );
        g.setColor( Settings.RGB_BACKGROUND );
        g.fillRect( 0, 0, width, height );

        MapLayer ml = null;

        // GPS follow mode: the fix is converted into mapPointer, and the shared pointer moves
        // there only when the fix lies on the current map.
        if( bDrawGPSPosition &&
            myMidlet.gpsManager.GetCoordGPS( geoPoint ) ) {

            ml = myMidlet.mapManager.GetCurrMapLayer();

            // Without a current layer nothing but the background is drawn.
            if( ml == null ){
                return;
            }

            ml.ConvertGeoToMap( geoPoint, mapPointer, true );

            if( myMidlet.mapManager.IsGeoPointOnMap( geoPoint ) ) {
                myMidlet.mapPointer.SetPosition( mapPointer.x, mapPointer.y );
            }
        }
        else {
            // Otherwise the view follows the shared map pointer.
            myMidlet.mapPointer.GetPosition( mapPointer );
        }

        boolean bSuccess = AdjustCenter( centerPoint );

        // AdjustCenter fails only when no layer is current.
        if( !bSuccess ) {
            return;
        }

        g.setClip(0, 0, width, height);

        // Example: center (500, 400) on a 240x320 screen gives frame (380, 240); after
        // translate(-380, -240) map point (380, 240) lands at screen (0, 0), so every manager
        // draws in map coordinates and receives the frame rectangle.
        frameX = centerPoint.x - width / 2; 
        frameY = centerPoint.y - height / 2;

        g.translate(-frameX, -frameY);

        // When cached images cannot cover the view, the road network is drawn directly as the
        // bottom layer and AdjustCoverage runs after the frame.
        boolean bRenderMapByCacheImages =
            myMidlet.mapManager.PrepareCacheInds( width, height, frameX, frameY );

        if( !bRenderMapByCacheImages ){
            myMidlet.roadsManager.DrawNet( g, width, height, frameX, frameY );
        }

        // The call order sets the stacking: map, selected road, route, traffic, road info and
        // markers, each over the previous ones.
        myMidlet.mapManager.Draw( g, width, height, frameX, frameY );

        myMidlet.roadsManager.DrawSelectedRoad( g, width, height, frameX, frameY );

        myMidlet.shortWayManager.Draw( g, width, height, frameX, frameY );

        myMidlet.trJamManager.Draw( g, width, height, frameX, frameY );

        myMidlet.roadsManager.DrawSelectedInfo( g, width, height, frameX, frameY );

        myMidlet.mapMarkers.Draw( g, width, height, frameX, frameY );

        // Must come before DrawScaleButtons, which places the S and F boxes from the logoHeight
        // recorded here.
        DrawLogo(g, width, height, frameX, frameY);

        // Connection info is drawn on the bottom edge 2 pixels right of the x reported by the
        // traffic manager; these locals shadow the xStart and yStart fields used for touch hit
        // tests.
        String timeStr = myMidlet.dataRequest.getConnInfo();

        int xStart = frameX + myMidlet.trJamManager.GetXCoordTimeText() + 2;
        int yStart = frameY + height;

        Misc.DrawTextInBox(g,
                           timeStr,
                           Settings.fontCell,
                           xStart, yStart,
                           0xffffff, 0);        

        //Draw gps
        myMidlet.gpsManager.Draw( g, width, height, frameX, frameY );

        // draw pointer
        myMidlet.mapPointer.Draw( g, width, height, frameX, frameY );

        if( !bRenderMapByCacheImages ){
            myMidlet.mapManager.AdjustCoverage();
        }

        DrawScaleButtons( g, width, height );

        // Until the splash timer expires, the large logo covers the center of the view on every
        // repaint.
        if(!bSplashDrawDelayExpired) {
            Image imgLogo = myMidlet.imagesManager.getImage( ImagesManager.LOGO_APP );
            //draw splash
            g.drawImage( imgLogo, frameX + width / 2, frameY + height / 2, Graphics.VCENTER | Graphics.HCENTER );
        }

        // Tells TimerKeyRepetition that this paint has shown the last scroll step.
        numbScrollActions--;
    }

    /**
     * Clamps the view center so the screen stays inside the map where it can. Example: map width
     * 1000, screen 240, pointer x 950: 950+120 exceeds 1000, so cp.x becomes 880. The low-side
     * checks run last and win when the map is narrower than the screen: map 200, pointer 100 first
     * gives 80, then 100-120 < 0 gives 120, aligning the map's left edge with the screen's.
     * Returns false only when no layer is current.
     */
    public boolean AdjustCenter( MapPoint cp )
    {
        MapLayer ml = myMidlet.mapManager.GetCurrMapLayer();

        if( ml == null ){
            return false;
        }

        int width = getWidth();
        int height = getHeight();

        int maxx = ml.mapSizeX; 
        int maxy = ml.mapSizeY;

        cp.x = mapPointer.x;
        cp.y = mapPointer.y;

        if( mapPointer.x + width / 2 > maxx ) {
            cp.x = maxx - width / 2;
        }
        if( mapPointer.y + height / 2 > maxy ) {
            cp.y = maxy - height / 2;
        }

        if( mapPointer.x - width / 2 < 0 ) {
            cp.x = width / 2;
        }
        if( mapPointer.y - height / 2 < 0 ) {
            cp.y = height / 2;
        }

        return true;
    }

    protected void keyReleased(int keyCode) {

        repaint();
        // Cancelling first keeps a pending long-press task or key repetition from firing after
        // release.
        timerKeys.cancel();

        // Still false means the long-press task never ran, so this was a short FIRE or clear
        // click; the flag is reset for the next press.
        if( bLongClickHandled == false ) {
            bLongClickHandled = true;

            switch(keyCode) {

            case Settings.CLEAR_KEY:
                ActionShortClear();
                break;
            default:
                int gameAction = getGameAction(keyCode);
                switch(gameAction) {
                case Canvas.FIRE:
                    ActionShortFire();
                    break;
                }
                break;
            }
        }
        else {
            // Flag true: the long-press task fired for FIRE or clear, giving the long action; any
            // other released key matches nothing here and does nothing.
            switch(keyCode) {

            case Settings.CLEAR_KEY:
                    ActionLongClear();
                    break;
            default:
                int gameAction = getGameAction(keyCode);
                switch(gameAction) {
                case Canvas.FIRE:
                    ActionLongFire();
                    break;
                }
                break;
            }
        }
    }

    protected void keyPressed(int keyCode)
    {
        // Stops repetition of a previously held key.
        timerKeys.cancel();
        this.keyCode = keyCode;

        boolean bKeyAction = KeyAction( keyCode );

        // Only arrow scrolling returns true, so only arrows auto-repeat.
        if( !bKeyAction ) return;

        // Makes the first repetition tick wait until this scroll step is painted.
        numbScrollActions = 1;

        timerKeys = new Timer();
        // Ticks start after DELAY_KEY_REPETITION and recur every DELAY_KEY_RATE milliseconds, but
        // a tick scrolls only if a paint has happened since the last step.
        timerKeys.scheduleAtFixedRate( new TimerKeyRepetition( this ), Settings.DELAY_KEY_REPETITION, Settings.DELAY_KEY_RATE );
    }

    protected void hideNotify(){
        timerKeys.cancel();
    }

    /*
      1------------------------------------------------------------------------------------------------------
      GKI action constants:
      Name		Description

      UP		This value is returned by getGameAction(int) to represent the user action of the same name.
      DOWN		This value is returned by getGameAction(int) to represent the user action of the same name.
      LEFT		This value is returned by getGameAction(int) to represent the user action of the same name.
      RIGHT		This value is returned by getGameAction(int) to represent the user action of the same name.

      GAME_A	This value is returned by getGameAction(int) to represent the user action of the same name.
      GAME_B	This value is returned by getGameAction(int) to represent the user action of the same name.
      GAME_C	This value is returned by getGameAction(int) to represent the user action of the same name.
      GAME_D	This value is returned by getGameAction(int) to represent the user action of the same name.

      FIRE      This value is returned by getGameAction(int) to represent the user action of the same name.

      2------------------------------------------------------------------------------------------------------
      Key code constants:
      Name		Description

      KEY_NUM0	Numeric key 0
      KEY_NUM1	Numeric key 1
      KEY_NUM2	Numeric key 2
      KEY_NUM3	Numeric key 3
      KEY_NUM4	Numeric key 4
      KEY_NUM5	Numeric key 5
      KEY_NUM6	Numeric key 6
      KEY_NUM7	Numeric key 7
      KEY_NUM8	Numeric key 8
      KEY_NUM9	Numeric key 9
      KEY_STAR	"*" key
      KEY_POUND	"#" key
     */

    private boolean KeyAction( int keyCode )
    {
        // Every tenth keystroke (10, 20 and so on give s == 0) requests garbage collection.
        int s = ++numbKeyStroke % 10;

        if( s == 0 ){

            System.gc();
        }

        // Number, star, pound and clear keys run one-shot actions and return false, so they never
        // repeat; they are matched before game actions, so a number key that a device also maps to
        // a direction acts as its number function.
        switch( keyCode ) {

        case Canvas.KEY_NUM0:
            bFullScreen = !bFullScreen;
            setFullScreenMode( bFullScreen );
            repaint();
            return false;
        case Canvas.KEY_NUM1:
            AddMarker();
            return false;
        case Canvas.KEY_NUM2:
            myMidlet.mapPointer.ChangeScrollStep(); 
            return false;
        case Canvas.KEY_NUM3:
            bDrawGPSPosition = false;
            myMidlet.mapMarkers.ToMarkers();
            return false;
        case Canvas.KEY_NUM4:
            PutStartFinishWay( true );
            return false;
        case Canvas.KEY_NUM5:
            repaint();
            return false;
        case Canvas.KEY_NUM6:
            PutStartFinishWay( false );
            return false;
        case Canvas.KEY_NUM7:
            bDrawGPSPosition = false;
            GoToStartFinishWay( true );
            return false;
        // Clear only arms the long-press timer; its action runs on release.
        case Settings.CLEAR_KEY:
            ActionPrepClear();
            return false;
        case Canvas.KEY_NUM8:
            bDrawGPSPosition = false;
            SearchDisplay();
            return false;
        case Canvas.KEY_NUM9:
            bDrawGPSPosition = false;
            GoToStartFinishWay( false );
            return false;
        case Canvas.KEY_STAR:
            ActionStar();
            return false;
        case Canvas.KEY_POUND:
            ActionPound();
            return false;
        }

        // Remaining keys go through game actions; arrows scroll and stop GPS following.
        int gameAction = getGameAction(keyCode);

        int direction = -1;

        switch(gameAction) {
        case Canvas.UP:
            bDrawGPSPosition = false;
            direction = SCROLL_UP;
            break;
        case Canvas.DOWN:
            bDrawGPSPosition = false;
            direction = SCROLL_DOWN;
            break;
        case Canvas.LEFT:
            bDrawGPSPosition = false;
            direction = SCROLL_LEFT;
            break;
        case Canvas.RIGHT:
            bDrawGPSPosition = false;
            direction = SCROLL_RIGHT;
            break;
        // FIRE only arms the long-press timer; its short or long action runs in keyReleased.
        case Canvas.FIRE:
            ActionPrepFire(); 
            break;

        default:

            return false;
        }

        repaint();

        // FIRE arrives here with direction -1 and returns false, so it is never repeated.
        if( direction == -1 ) return false;

        // Direction is one of the SCROLL_ codes above.
        myMidlet.mapPointer.ScrollPosition( direction );

        return true;
    }

    private void ActionPrepFire(){

        // keyPressed has cancelled timerKeys, so a new Timer is needed; the task only flips
        // bLongClickHandled after DELAY_KEY_LONG_ACTION.
        timerKeys = new Timer();
        bLongClickHandled = false;
        timerKeys.schedule( new TimerLongFire( this), Settings.DELAY_KEY_LONG_ACTION);
    }

    private void ActionPrepClear(){
    
        // Same arming as ActionPrepFire, for the clear key.
        timerKeys = new Timer();
        bLongClickHandled = false;
        timerKeys.schedule( new TimerLongClear( this ), Settings.DELAY_KEY_LONG_ACTION);
    }

    private void ActionLongClear(){

        // Long clear disconnects the Bluetooth GPS.
        myMidlet.gpsManager.DisconnectBtGps();
        repaint();
    }
    
    private void ActionShortClear(){

        // Short clear removes the route and selected road and hides markers, traffic and route
        // overlays.
        myMidlet.shortWayManager.Remove();
        myMidlet.roadsManager.RemoveSelected();
        myMidlet.mapMarkers.SetToDraw( false );
        myMidlet.trJamManager.SetToDraw( false );
        myMidlet.shortWayManager.SetToDraw( false );

        repaint();
    }

    private void ActionStar(){
        // Star steps layers with false and pound with true, the same as the zoom-in and zoom-out
        // commands and the top-left and top-right touch buttons.
        myMidlet.mapManager.NextLayer( false );
        repaint();
    }

    private void ActionPound(){
        myMidlet.mapManager.NextLayer( true );
        repaint();   
    }

    public void ActionShortFire(){
        FixGPS();
        repaint();
    }

    public void ActionLongFire(){
        // Long FIRE toggles full screen, like key 0 and the menu command.
        bFullScreen = !bFullScreen;
        setFullScreenMode( bFullScreen );
        repaint();
    }

    private void AddMarker(){

        // The marker goes at the current shared pointer position.
        myMidlet.mapPointer.GetPosition( mapPointer );
        myMidlet.mapMarkers.AddMarker( mapPointer );
        repaint();
    }

    private void PutStartFinishWay( boolean bPutStart ){

        // Fills mapPointer with the stored end, if any; false means this end is new, so its jump
        // command is added, only once thanks to the null check.
        boolean isSetUp = myMidlet.shortWayManager.GetStartFinish( mapPointer, bPutStart );

        if( bPutStart && !isSetUp && goToStartCommand == null ){
            goToStartCommand = new Command("7.На начало маршрута", Command.ITEM, 30);
            addCommand(goToStartCommand);
        }

        if( !bPutStart && !isSetUp && goToFinishCommand == null ){
            goToFinishCommand = new Command("9.На конец маршрута", Command.ITEM, 32);
            addCommand(goToFinishCommand);
        }
        
        myMidlet.shortWayManager.PutStartFinish( bPutStart );
        repaint();
        
        // A route calculation is requested after each placement of either end.
        myMidlet.shortWayManager.MakeRequest();
    }

    private void FixGPS(){

        myMidlet.gpsManager.FixGPS();
        
        // Without a fix nothing changes and GPS following stays as it was.
        if( !myMidlet.gpsManager.GetCoordGPS( geoPoint ) ) {
            return;
        }
        
        MapLayer ml = myMidlet.mapManager.GetCurrMapLayer();
        ml.ConvertGeoToMap( geoPoint, mapPointer, true );
        
        // Following starts only when the fix lies on the current map; otherwise the converted
        // mapPointer is replaced at the next paint.
        if( myMidlet.mapManager.IsGeoPointOnMap( geoPoint ) ) {
            bDrawGPSPosition = true;
        }
    }
    
    private void GoToStartFinishWay( boolean bStart ){

        boolean isSetUp = myMidlet.shortWayManager.GetStartFinish( mapPointer, bStart );

        // Moves the shared pointer only when that route end has been set; otherwise the call just
        // repaints.
        if( isSetUp ) myMidlet.mapPointer.SetPosition( mapPointer.x, mapPointer.y );

        repaint();
    }

    private void SearchDisplay(){

        // Does nothing unless a search display exists.
        if( !myMidlet.searchDisplay.IsExists() ) return;

        // Road data, the selected road and the map image cache are released before the search
        // display opens in the current full-screen mode.
        myMidlet.roadsManager.Uninitialize();
        myMidlet.roadsManager.RemoveSelected();
        myMidlet.mapManager.ResetImagesCache();
        
        myMidlet.searchDisplay.Initialize( bFullScreen );
    }

    protected void showNotify() {

        // Re-registered every time the canvas becomes visible.
        setCommandListener( this );
    }

    public void commandAction( Command c, Displayable displayable ){

        // Commands are matched by identity; command fields that were never created stay null and
        // cannot match the command passed in.
        if( c == exitCommand ) {
            myMidlet.exitMIDlet();
        } else if( c == infoCommand ){
            // Info toggles the traffic, route and marker overlays together.
            myMidlet.trJamManager.ToggleDraw();
            myMidlet.shortWayManager.ToggleDraw();
            myMidlet.mapMarkers.ToggleDraw();

            repaint();
        }
        else if( c == zoomInCommand ){
            // set next (larger) scale
            myMidlet.mapManager.NextLayer( false );

            // draw display
            repaint();
        } else if( c == zoomOutCommand ){
            // set next (less) scale
            myMidlet.mapManager.NextLayer( true );

            // draw display
            repaint();
        } else if( c == fixBtGpsCommand ) {
            FixGPS();
            repaint();
        } else if( c == clearCommand ) {
            ActionShortClear();
            
        } else if( c == fullScreenCommand ){
            bFullScreen = !bFullScreen;
            setFullScreenMode( bFullScreen );
            repaint();
        } else if( c == scrollStepCommand ){
            myMidlet.mapPointer.ChangeScrollStep(); 
            repaint();
        } else if( c == putStartCommand ){   
            PutStartFinishWay( true );
        } else if( c == putFinishCommand ){   
            PutStartFinishWay( false );
        } else if( c == goToStartCommand ){   
            bDrawGPSPosition = false;
            GoToStartFinishWay( true );
        } else if( c == goToFinishCommand ){   
            bDrawGPSPosition = false;
            GoToStartFinishWay( false );
        }
        else if( c == aboutCommand ) {
            // Version comes from the MIDlet-Version application property and is shown in an info
            // alert.
            String version = myMidlet.getAppProperty("MIDlet-Version");
                        
            myMidlet.messageBox.show(myMidlet.mapDisplay,
                                myMidlet,
                                " Пробки@CityGuide\n Версия " + version + "\n (С) ПримерСофт 2006-2008",
                                CityGuideMIDlet.CONFIRM_HELP,
                                AlertType.INFO,
                                0 );
        }
        else if( c == searchCommand ){   
            bDrawGPSPosition = false;
            SearchDisplay();
        }
        else if( c == addMarkerCommand ){   
            AddMarker();
        }
        else if( c == toMarkerCommand ){   
            bDrawGPSPosition = false;
            myMidlet.mapMarkers.ToMarkers();
        } 
        else if( c == helpCommand ) {
            String touch =
                "Клик на GPS-На позицию GPS\n"+
                "Клик на '+'-Приблизить\n"+
                "Клик на '-'-Отдалить\n"+
                "Клик на 'S'-На старт маршрута\n"+
                "Клик на 'F'-На конец маршрута\n"+
                "Держ.на 'S'-Уст. старт маршрута\n"+
                "Держ.на 'F'-Уст. конец маршрута\n"+
                "Держ.на карте-Добавить пометку\n";

            String keys ="Star-Приблизить\n"+
                "Grid-Отдалить\n"+
                "Fire-На позицию GPS\n"+
                "0-Полный экран\n"+
                "1-Добавить пометку\n"+
                "2-Шаг прокруткм\n"+
                "3-Выбрать пометку\n"+
                "4-Уст. старт маршрута\n"+
                "6-Уст. конец маршрута\n"+
                "7-На старт маршрута\n"+
                "9-На конец маршрута\n";

            String base = "";

            // Touch help lines are prepended only on devices reporting pointer events.
            if (hasPointerEvents()) base = touch;

            String help = base + keys;
            
            myMidlet.messageBox.show(myMidlet.mapDisplay,
                                myMidlet,
                                help,
                                CityGuideMIDlet.CONFIRM_HELP,
                                AlertType.INFO,
                                0 );
        }
    }

    private void InitCommands(){

        // Labels start with their key shortcut, and priorities from 19 to 35 order the menu.
        exitCommand = new Command( "Выход", Command.EXIT, 19);
        addCommand( exitCommand );

        zoomInCommand = new Command("*.Увеличить", Command.ITEM, 20);
        addCommand(zoomInCommand);

        zoomOutCommand = new Command("#.Уменьшить", Command.ITEM, 21);
        addCommand(zoomOutCommand);

        // GPS command only when a GPS device exists.
        if( myMidlet.gpsManager.IsGPSExists() ) {

            fixBtGpsCommand = new Command("Fire.GPS Положение", Command.ITEM, 22);
            addCommand(fixBtGpsCommand);
        }

        clearCommand = new Command("C.Очистить", Command.ITEM, 23);
        addCommand(clearCommand);

        fullScreenCommand = new Command("0.Размер экрана", Command.ITEM, 24);
        addCommand( fullScreenCommand );

        addMarkerCommand = new Command("1.Пометка", Command.ITEM, 25);
        addCommand(addMarkerCommand);

        scrollStepCommand = new Command("2.Шаг прокрутки", Command.ITEM, 26);
        addCommand(scrollStepCommand);

        toMarkerCommand = new Command("3.На пометку", Command.ITEM, 27);
        addCommand(toMarkerCommand);

        putStartCommand = new Command("4.Начало маршрута", Command.ITEM, 28);
        addCommand(putStartCommand);

        putFinishCommand = new Command("6.Конец маршрута", Command.ITEM, 29);
        addCommand(putFinishCommand);

        // Search command only when a search display exists.
        if( myMidlet.searchDisplay.IsExists() ) {
            searchCommand = new Command("8.Поиск", Command.ITEM, 32);
            addCommand(searchCommand);
        }

        infoCommand = new Command( "Инфо", Command.ITEM, 33 );
        addCommand( infoCommand );

        aboutCommand = new Command( "О программе", Command.ITEM, 34 );
        addCommand( aboutCommand );

        helpCommand = new Command( "Помощь", Command.ITEM, 35 );
        addCommand( helpCommand );
    }

    private void DrawScaleButtons( Graphics g, int width, int height){

        // Buttons and S and F boxes are drawn only on touch devices.
        if( !hasPointerEvents() ){
            return;
        }

        //DRAW SCALE BUTTONS

        g.setColor( 0 );

        // draw border square for scale button mark
        g.setStrokeStyle( Graphics.SOLID );

        // The plus box sits at the top-left and the minus box at the top-right, 30 pixels square,
        // matching the hit areas in pointerPressed; frame offsets are added because graphics are
        // translated.
        int xStartPlus = frameX;
        int yStartPlus = frameY;

        int xStartMinus = frameX + width - BUTTONS_SIZE;
        int yStartMinus = frameY;

        g.drawRect( xStartPlus, yStartPlus, BUTTONS_SIZE, BUTTONS_SIZE);
        g.drawRect( xStartMinus, yStartMinus, BUTTONS_SIZE, BUTTONS_SIZE);

        //draw symbols

        Misc.DrawCut( g, xStartPlus + 5, yStartPlus + BUTTONS_SIZE / 2, xStartPlus + BUTTONS_SIZE - 5, yStartPlus + BUTTONS_SIZE / 2 );
        // Strokes are inset 5 pixels: for the plus box the horizontal line runs from x+5 to x+25
        // at y+15.
        Misc.DrawCut( g, xStartPlus + BUTTONS_SIZE / 2, yStartPlus + 5, xStartPlus + BUTTONS_SIZE / 2, yStartPlus + BUTTONS_SIZE - 5 );

        Misc.DrawCut( g, xStartMinus + 5, yStartMinus + BUTTONS_SIZE / 2, xStartMinus + BUTTONS_SIZE - 5, yStartMinus + BUTTONS_SIZE / 2 );
        
        // Anchors are kept in screen coordinates for the touch handlers and offset by the frame
        // only when drawing. Example: 240x320 screen, boxWidthSF 12, logoHeight 20 gives S at
        // (228, 288) and F at (228, 300), so S sits above F, which sits above the logo.
        xStart = width - boxWidthSF;
        yStart = height - logoHeight - boxHeightSF;

        xFinish = width - boxWidthSF;
        yFinish = height - logoHeight;

        Misc.DrawTextInBoxEx(g,
                             "F",
                             Settings.fontCell,
                             frameX + xFinish, frameY + yFinish,
                             RGB_FINISH, 0, 1);

        Misc.DrawTextInBoxEx(g,
                             "S",
                             Settings.fontCell,
                             frameX + xStart, frameY + yStart,
                             RGB_START, 0, 1);
    }

    //////////////////////////////////////////////////////////////////////////////
    // pointerPressed handling:
    //
    ////////////////////////////////////////////////////////////////////////////
    protected void pointerPressed(int x, int y){

        // Each press resets the drag reference and touch state.
        draggedX = x;
        draggedY = y;

        bLongTouchHandled = true;

        statePointerTouch = STATE_TOUCH_NO;

        // Drops any long touch pending from an earlier press.
        timer.cancel();

        MapPoint gpsSymbolSize = myMidlet.gpsManager.GetGPSSymbolSize();

        boolean bFireGPS = false;

        int width = getWidth();
        int height = getHeight();

        // The GPS symbol area at the bottom-left is checked before the zoom boxes.
        if( x < gpsSymbolSize.x && y > height - (gpsSymbolSize.y) ){

            FixGPS();       

            bFireGPS = true;
        }
        else if( x < BUTTONS_SIZE  && y < BUTTONS_SIZE ) {

            myMidlet.mapManager.NextLayer( false );

            bFireGPS = true;
        }
        else if( x > width - BUTTONS_SIZE  && y < BUTTONS_SIZE ) {

            myMidlet.mapManager.NextLayer( true );

            // draw display
            
            bFireGPS = true;
        }

        // Button presses end here: no long-touch timer, state stays STATE_TOUCH_NO and
        // bLongTouchHandled stays true, so a drag does not scroll and release does nothing.
        if( bFireGPS ) {
            repaint();

            return; //NO MAP FRAME MOVE
        }

        bLongTouchHandled = false;

        timer = new Timer();

        // A map press becomes a long touch if neither a drag nor a release cancels the timer
        // within 800 ms.
        timer.schedule( new TimerLongTouch( this ), DELAY_TOUCH_LONG_ACTION);

        pointerX = x;
        pointerY = y;

        statePointerTouch = STATE_TOUCH_MAP;
    }

    ////////////////////////////////////////////////////////////////
    // pointerDragged handling:

    ////////////////////////////////////////////////////////////////
    protected void pointerDragged(int x, int y){

        // Moves under 10 pixels on both axes from the last accepted point are ignored: from
        // (100,100), (105,108) is ignored but (112,100) is accepted.
        if( (Math.abs( draggedX - x ) < CATCH_RECTANGLE) &&
            (Math.abs( draggedY - y ) < CATCH_RECTANGLE) ) return;

        //SCROLL MAP
        draggedX = x;
        draggedY = y;

        int stateTouchPrev = statePointerTouch;

        // Any accepted move cancels the long touch and turns the coming release into a no-op.
        bLongTouchHandled = true;

        timer.cancel();

        switch( stateTouchPrev ) {

        case STATE_TOUCH_NO:
            break;

        case STATE_TOUCH_MAP:
        case STATE_TOUCH_DRAG_FRAME:

            statePointerTouch = STATE_TOUCH_DRAG_FRAME;

            //ACTION FRAME DRAG
            myMidlet.mapPointer.GetPosition( mapPointer );

            // Subtracting the finger delta moves the pointer against the finger so the map follows
            // it: dragging 20 pixels right lowers the pointer x by 20.
            mapPointer.x -= (x - pointerX);
            mapPointer.y -= (y - pointerY);

            // The next delta is measured from here.
            pointerX = x;
            pointerY = y;

            myMidlet.mapPointer.SetPosition( mapPointer.x, mapPointer.y);
                       
            repaint();

            break;
        }
    }

    ////////////////////////////////////////////////////////////////
    // pointerReleased handling:
    //
    ////////////////////////////////////////////////////////////////
    protected void pointerReleased( int x, int y ) {

        timer.cancel();

        // True after a drag, a long touch or a button press, none of which should also act as a
        // tap.
        if( bLongTouchHandled ) return;

        switch( statePointerTouch ) {

        case STATE_TOUCH_NO:
            break;

        case STATE_TOUCH_MAP:

            // SET MAP POSITION
            if( ( pointerX > xStart ) &&
                ( pointerY > (yStart - boxHeightSF) ) &&
                ( pointerX < (xStart + boxWidthSF) ) &&
                ( pointerY < yStart ) ) {

                // A tap on S or F jumps to that route end.
                GoToStartFinishWay( true );
            }
            else if( ( pointerX > xFinish ) &&
                     ( pointerY > (yFinish - boxHeightSF)  ) &&
                     ( pointerX < (xFinish + boxWidthSF )) &&
                     ( pointerY < yFinish) )
            {
                GoToStartFinishWay( false );
            }
            else {                
                // Any other tap moves the pointer to the tapped map position, converting screen to
                // map coordinates through the last frame.
                mapPointer.x = frameX + pointerX;
                mapPointer.y = frameY + pointerY;

                myMidlet.mapPointer.SetPosition( mapPointer.x, mapPointer.y);
            }

            repaint();
            
            break;
        }

        statePointerTouch = STATE_TOUCH_NO;
    }

    /**
     * Runs on the long-touch Timer thread, not the UI event thread. Holding S sets the route
     * start, holding F sets the finish, and holding elsewhere moves the pointer there and adds a
     * marker.
     */
    private void actionLongTouch(){

        if( (pointerX > xStart) &&
            (pointerY > (yStart - boxHeightSF)) && 
            (pointerX < (xStart + boxWidthSF)) &&
            (pointerY < yStart) ){

            PutStartFinishWay( true );
        }
        else if ( ( pointerX > xFinish ) &&
                  ( pointerY > (yFinish - boxHeightSF) ) &&
                  ( pointerX < (xFinish + boxWidthSF) ) &&
                  ( pointerY < yFinish) )
        {
            PutStartFinishWay( false );
        }
        else {                
            mapPointer.x = frameX + pointerX;
            mapPointer.y = frameY + pointerY;

            myMidlet.mapPointer.SetPosition( mapPointer.x, mapPointer.y);

            AddMarker();
        }

        repaint();

        // Makes the following release a no-op.
        bLongTouchHandled = true;

        statePointerTouch = STATE_TOUCH_NO;
    }

    //////////////////////////////////////////////////////////////////
    // TimerLongTouch class
    //
    //////////////////////////////////////////////////////////////////
    private static class TimerLongTouch extends TimerTask {
        /**
         * Calls actionLongTouch once the long-touch delay passes without cancellation.
         */
        private final MapDisplay disp;

        private TimerLongTouch( MapDisplay disp ) {
            this.disp = disp;
        }

        public void run() {

            disp.actionLongTouch();
        }
    }

    //////////////////////////////////////////////////////////////////
    // TimerLongClear class
    //
    //////////////////////////////////////////////////////////////////
    private static class TimerLongClear extends TimerTask {
        private final MapDisplay disp;

        private TimerLongClear( MapDisplay disp ) {
            this.disp = disp;
        }

        public void run() {
            // Marks the clear press as long so keyReleased runs ActionLongClear.
            disp.bLongClickHandled = true;
        }
    }

    //////////////////////////////////////////////////////////////////
    // TimerLongFire class
    //
    //////////////////////////////////////////////////////////////////
    private static class TimerLongFire extends TimerTask {
        private final MapDisplay disp;

        private TimerLongFire( MapDisplay disp ) {
            this.disp = disp;
        }

        public void run() {
            // Marks the FIRE press as long so keyReleased runs ActionLongFire.
            disp.bLongClickHandled = true;
        }
    }

    //////////////////////////////////////////////////////////////////
    // TimerKeyRepetition class
    //
    //////////////////////////////////////////////////////////////////
    private static class TimerKeyRepetition extends TimerTask {

        private final MapDisplay disp;

        private TimerKeyRepetition( MapDisplay disp ) {
            this.disp = disp;
        }

        public void run() {

            // Scrolls only if a paint has decremented the counter since the last step, then marks
            // one step pending again.
            if( disp.numbScrollActions <= 0) {
                disp.KeyAction( disp.keyCode );
                disp.numbScrollActions = 1;
            }
        }
    }

    //////////////////////////////////////////////
    // TimerSplashDrawDelay task class
    //
    //////////////////////////////////////////////
    private static class TimerSplashDrawDelay extends TimerTask {

	private final MapDisplay disp;

	private TimerSplashDrawDelay( MapDisplay disp ) {
	    this.disp = disp;
	}

	public void run() {

            // Ends the splash and repaints so the logo disappears without user input.
            disp.bSplashDrawDelayExpired = true;
            disp.repaint();
	}
    }
}
