/*
 * Loads a tiled map's binary header from a bundled resource into a list of layer descriptors, then
 * keeps a fixed-size cache of tile images for the layer on screen. Per frame, PrepareCacheInds
 * turns the viewport into a rectangle of tile indices and collects the cached tiles inside it,
 * Draw paints them, and AdjustCoverage queues requests for missing tiles on the midlet's data
 * request queue. Replies come back through incomingData, which puts the decoded tile into a slot
 * chosen by GetFreeInCache and repaints. The cache and the visible rectangle are shared state, and
 * the code that reads them locks on the data request object. Switching layers clears the queue,
 * resets the rectangle and moves the pointer to the same geographic spot; the layer and position
 * are saved to and restored from the record store.
 */
package Main;

import Interfaces.IDataHandler;
import Interfaces.IDataRequest;

import Structs.GeoPoint;
import Structs.MapPoint;
import Structs.RecordDB;

import Utilities.RMSSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapManager implements IDataHandler{

    /**
     * The header resource must begin with this int, or LoadMapHeader rejects it.
     */
    private static final int SIGN_HEAD = 0x16195401;
    /**
     * Suffixes that GetMapBuffer appends to the map resource path; RES_HEADER with layer -1 and
     * map folder "m" gives "/Map/m/m.rct".
     */
    static public final String RES_HEADER = "rct";
    static public final String RES_COORDS = "rsc";
    static public final String RES_NAMES = "rse";
    static public final String RES_ADDRS = "rsh";
    /**
     * One cache slot: the tile's column, row and layer plus its decoded image; a null image marks
     * the slot as free, and -1 indices mark a slot never filled.
     */
    public class ImageCache{
        public int indX;
        public int indY;
        public int indLayer;
        public Image image;
        public int requestID;
    }
    /**
     * Offsets alternating around zero, used by AdjustCoverage to visit tiles from the centre of
     * the visible range outward; for columns 10..14 the centre is 12 and the order is
     * 12,11,13,10,14. A visible range wider than 19 tiles would index past the end.
     */
    static public final int indFromCenter[] = new int[]{0,-1,1,-2,2,-3,3,-4,4,-5,5,-6,6,-7,7,-8,8,-9,9};

    private CityGuideMIDlet myMidlet;

    /**
     * Layers in header order; mainMapLayer is the one at indMainLayer and currMapLayer the one at
     * indCurrLayer.
     */
    private Vector mapLayers = null;
    private MapLayer mainMapLayer = null;
    private MapLayer currMapLayer = null;

    private int indMainLayer = -1;
    private int indCurrLayer = -1;
    /**
     * Set from the header and sent with every tile request; -1 until a header has loaded.
     */
    public int mapID = -1;
    public int mapEdition = -1;
    /**
     * Folder and file stem of the map resources, taken from the "Map" application property.
     */
    private String strResMap;

    private ImageCache[] imageCache = null;
    /**
     * Slot indexes of the cached tiles inside the visible rectangle, filled by PrepareCacheInds;
     * filledInds counts the valid entries.
     */
    private int[] imageCacheInds = null;
    private int filledInds = 0;

    /**
     * Visible tile rectangle, left/top inclusive and right/bottom exclusive; reset to -1 on a
     * layer change so no cached tile or pending reply matches it until the next PrepareCacheInds.
     */
    private int indLeftX = -1;
    private int indTopY = -1;
    private int indRightX = -1;
    private int indBottomY = -1;

    /**
     * Direction for the cycling NextLayer(); it flips at either end.
     */
    private boolean bIncreaseLayer = true;

    /**
     * Pointer position in degrees; restored from the record store, used to place the pointer after
     * the header loads and overwritten by StoreSettings.
     */
    private GeoPoint geoCurrPoint = new GeoPoint();

    /**
     * Start slot for the next GetFreeInCache search; it advances by one on every call so eviction
     * rotates through the cache.
     */
    private int indCacheNext = 0;

    public MapManager(CityGuideMIDlet parent){
        myMidlet = parent;
    }

    public boolean Initialize(){

        // Must run before LoadMapHeader, which clamps the restored layer index and places the
        // pointer from the restored position.
        RestoreSettings();
        // Must be set before GetMapBuffer, which builds the resource path from it.
        strResMap = myMidlet.getAppProperty("Map");

        byte[] tempBuffer = GetMapBuffer(MapManager.RES_HEADER,-1);

        if(tempBuffer == null){
            return false;
        }
        if (!LoadMapHeader(tempBuffer)){
            return false;
        }

        // Both IDs start at -1 and are only set while parsing, so this rejects a header that
        // stores -1 in either.
        if(mapID == -1 || mapEdition == -1){
            return false;
        }
        return true;
    }

    public void Uninitialize(){
        
        // Saves the layer and pointer position so the next Initialize can restore them.
        StoreSettings();
    }

    
    public MapLayer GetCurrMapLayer(){

        return currMapLayer;
    }

    /**
     * Returns null past the end; the index must be non-negative and the header already loaded,
     * since mapLayers is null before that.
     */
    public MapLayer GetMapLayer(int ind){

        if (ind >= mapLayers.size()){
            return null;
        }
        return (MapLayer)mapLayers.elementAt(ind);
    }

    
    public MapLayer GetMainMapLayer(){

        return mainMapLayer;
    }
    public int GetIndMapLayer(){
         return indCurrLayer;
    }

    /**
     * Converts the viewport (offset xc,yc and size, in map pixels) into tile indices and gathers
     * the cached tiles inside it. It returns true only when every tile in the rectangle is cached.
     * With 256-pixel tiles, xc=300 and width=240, left=1 and right=540/256+1=3, so columns 1 and
     * 2.
     */
    public boolean PrepareCacheInds(int width,int height,int xc,int yc){

        if (currMapLayer == null){
            return false;
        }
        
        // Draw and AdjustCoverage use the same lock, so the rectangle and the slot list are read
        // consistently.
        synchronized(myMidlet.dataRequest){
            filledInds = 0;
            indLeftX = xc / currMapLayer.tileSizeX;
            indTopY = yc / currMapLayer.tileSizeY;
            indRightX = (xc + width) / currMapLayer.tileSizeX + 1;
            indBottomY = (yc + height) / currMapLayer.tileSizeY + 1;
            //Cache
            for(int i = 0; i < imageCache.length; i++){
                if (imageCache[i].image != null && imageCache[i].indX >= indLeftX && imageCache[i].indX < indRightX &&
                    imageCache[i].indY >= indTopY && imageCache[i].indY < indBottomY && imageCache[i].indLayer == indCurrLayer)
                {
                    imageCacheInds[filledInds++] = i;
                }
            }
        }
        // The rectangle can reach past the map's last row or column, which is never requested, so
        // near the right or bottom edge this stays false even when every drawable tile is cached.
        if (filledInds == (indRightX - indLeftX) * (indBottomY - indTopY)){
            return true;
        }
        return false;
    }

    
    /**
     * Paints the slots collected by the last PrepareCacheInds at absolute map-pixel positions
     * (column × tile width), not relative to xc,yc.
     */
    public void Draw(Graphics g,int xc,int yc,int width,int height){

        if (currMapLayer == null){
           return;
        }
        synchronized(myMidlet.dataRequest){
            for (int i = 0,ind = 0; i < filledInds; i++){
                ind = imageCacheInds[i];
                // The slot is checked again because a reply may have refilled it, or the layer may
                // have changed, since the list was built.
                if (imageCache[ind].image != null && imageCache[ind].indLayer == indCurrLayer){
                    g.drawImage(imageCache[ind].image,imageCache[ind].indX * currMapLayer.tileSizeX,
                            imageCache[ind].indY * currMapLayer.tileSizeY,Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

        /**
         * Requests every tile in the visible rectangle that is neither cached nor already queued,
         * starting at the centre, then starts the queue if anything was added.
         */
        public void AdjustCoverage(){

        if (currMapLayer == null){
            return;
        }

        boolean bNewRequested = false;
        int indImageX = -1;
        int indImageY = -1;
        for (int iy = indTopY,i; iy < indBottomY; iy++){
            
            // Centre-out row index; rows at or past numbTilesY are skipped because the map has no
            // tile there.
            indImageY = indTopY + (indBottomY - indTopY) / 2 + indFromCenter[iy - indTopY];
            if (indImageY >= currMapLayer.numbTilesY){
                continue;
            }
            for (int ix = indLeftX; ix < indRightX; ix++){

                indImageX = indLeftX + (indRightX - indLeftX) / 2 + indFromCenter[ix - indLeftX];
                if (indImageX >= currMapLayer.numbTilesX){
                    continue;
                }
                boolean bExist = false;
                //Find exist
                synchronized(myMidlet.dataRequest){
                    for(i = 0; i < imageCache.length; i++){
                        if (imageCache[i].indX == indImageX && imageCache[i].indY == indImageY && imageCache[i].indLayer == indCurrLayer){
                            bExist = true;
                            break;
                        }
                    }
                }
                if (bExist == false){
                    // Packs the column into bits 0-11, the row into bits 12-23 and the layer from
                    // bit 24; column 5, row 3, layer 2 gives 5 + 12288 + 33554432 = 33566725.
                    int iCookie = (indImageX | indImageY << 12 | indCurrLayer << 24);
                    // Skips tiles whose request is still pending, so repeated calls do not queue
                    // duplicates.
                    if (myMidlet.dataRequest.isCookieRequested(iCookie) == false){
                        //request image
                        ByteArrayOutputStream ba = new ByteArrayOutputStream();
                         DataOutputStream da = new DataOutputStream(ba);
                         try{
                            // Request body of big-endian ints: type, the constant 1, device code,
                            // map id, edition, layer, grid size, then tile column and row.
                            da.writeInt(IDataRequest.CGJS_REQ_TYPE_MAP_IMAGE);
                            da.writeInt(1);
                            da.writeInt(Settings.uniqueDeviceCode);
                            da.writeInt(mapID);
                            da.writeInt(mapEdition);
                            da.writeInt(indCurrLayer);
                            da.writeInt(currMapLayer.numbTilesX);
                            da.writeInt(currMapLayer.numbTilesY);
                            da.writeInt(indImageX);
                            da.writeInt(indImageY);
                            da.close();
                            da = null;
                            ba.close();
                         }
                         catch(Exception ex){
                            ba = null;
                         }
                         // If building the body fails, the whole pass ends, and processQueue is
                         // not called for tiles queued earlier in it.
                         if (ba == null){
                             return;
                         }
                         byte[] localBuffer = ba.toByteArray();
                         // This manager is the handler, so the reply and its cookie come back to
                         // incomingData and isCookieStillValid.
                         myMidlet.dataRequest.addInQueue(false,true,null,IDataRequest.CGJS_REQ_TYPE_MAP_IMAGE,localBuffer,
                                 this,iCookie);
                         bNewRequested = true;
                    }
                }
            }//end for
        }
        if (bNewRequested){
            // The queue is started once, after all missing tiles are added.
            myMidlet.dataRequest.processQueue();
        }
    }

    /**
     * Starting at indCacheNext, returns the first slot that is empty or holds a tile outside the
     * current rectangle or layer. If all slots hold visible tiles, the loop goes full circle and
     * returns the start slot, evicting a visible tile. With 4 slots, indCacheNext=1, slot 1
     * visible and slot 2 empty, it returns 2 and indCacheNext becomes 2.
     */
    private int GetFreeInCache(){

        int indCurr = indCacheNext;
        for (int ci = 0; ci < imageCache.length; ci++){
            if (imageCache[indCurr].image == null)
                break;
            
           if (imageCache[indCurr].indX < indLeftX || imageCache[indCurr].indX >= indRightX ||
               imageCache[indCurr].indY < indTopY || imageCache[indCurr].indY >= indBottomY ||
                imageCache[indCurr].indLayer != indCurrLayer)
           {
               break;
           }
           indCurr = ++indCurr % imageCache.length;
        }

        indCacheNext = ++indCacheNext % imageCache.length;
        return indCurr;
    }

    /**
     * Lets the queue drop stale work: a tile reply is still wanted only if its cookie's column,
     * row and layer fall in the current rectangle and layer, which always fails just after a layer
     * change. Header replies are always wanted, and other types never are.
     */
    public boolean isCookieStillValid(int idTypeData,int cookie){

        
        switch(idTypeData){
            case IDataRequest.CGJS_REQ_TYPE_MAP_IMAGE:{
                int indImageX = cookie & 0xFFF;
                int indImageY = (cookie >> 12) & 0xFFF;

                if (indImageX >= indLeftX && indImageX < indRightX &&
                        indImageY >= indTopY && indImageY < indBottomY && 
                        ((cookie >> 24) == indCurrLayer))
                {
                    return true;
                }
                return false;
            }
            case IDataRequest.CGJS_REQ_TYPE_MAP_HEADER:{

                return true;
            }
        }
        return false;
    }

    /**
     * Stores a tile reply in a cache slot, keeps the persistent map cache in step with whether it
     * decoded, and repaints. Replies of 8 bytes or fewer are ignored.
     */
    public void incomingData(boolean fromCache,int idTypeData,
            String urlDescript,byte[] data,int indStart,int cookie)
    {
        switch(idTypeData){
            case IDataRequest.CGJS_REQ_TYPE_MAP_IMAGE:{
                if (data.length > 8){
                     try{
                        int ind = GetFreeInCache();
                        int xi = cookie & 0xFFF;
                        int yi = (cookie >> 12) & 0xFFF;
                        // Layer is read from bits 24-27 of the cookie.
                        int li = (cookie >> 24) & 0xF;

                        imageCache[ind].indX = xi;
                        imageCache[ind].indY = yi;
                        // The slot is cleared before decoding, so a failed decode leaves an empty
                        // slot rather than the old image under new indices.
                        imageCache[ind].image = null;
                        imageCache[ind].requestID = -1;

                        try{
                            imageCache[ind].image = Image.createImage(data,indStart,data.length - indStart);
                        }
                        catch(Exception ex){
                            imageCache[ind].image = null;
                        }
                        imageCache[ind].indLayer = li;
                        boolean bCanAddInCache = (imageCache[ind].image != null);
                        // Freshly downloaded data that decodes is saved to mapCache; data from
                        // mapCache that fails to decode is removed so it is not served again.
                        if (fromCache == false && bCanAddInCache){
                            myMidlet.mapCache.putMapData(li, xi, yi, data, indStart, data.length - indStart);
                        }
                        else if (fromCache == true && bCanAddInCache == false){
                            myMidlet.mapCache.removeMapData(li, xi, yi);
                        }
                        System.gc();
                        // Repaint so the new tile is drawn on the next PrepareCacheInds/Draw pass.
                        myMidlet.mapDisplay.repaint();
                    }
                    catch(Exception ex){

                    }
                }
                break;
            }
        }
    }

    /**
     * Reads the header: signature, a skipped int, map id, edition, a length-prefixed block and 5
     * bytes (both skipped), jar and device codes, another int, the main layer index and a layer
     * count of 1 to 20, then one record per layer. It then links the layers, picks the current
     * layer, places the pointer and allocates the tile cache. Returns false on any read or
     * validation failure.
     */
    private boolean LoadMapHeader(byte[] buffer){

        ByteArrayInputStream pFile = new ByteArrayInputStream(buffer);
        DataInputStream pDataFile = new DataInputStream(pFile);

        // The smallest tile size over all layers sizes the cache, so it can hold a full screen at
        // the smallest tiles.
        int minTileX = Integer.MAX_VALUE;
        int minTileY = Integer.MAX_VALUE;
        try{
            //Head
            int temp = pDataFile.readInt();
            if (temp != MapManager.SIGN_HEAD){
                throw (new Exception());
            }
            pDataFile.readInt();
            mapID = pDataFile.readInt();
            mapEdition = pDataFile.readInt();

            //skip length-prefixed block
            pDataFile.skipBytes(pDataFile.readUnsignedShort());
            //skip fixed-size block
            pDataFile.skipBytes(5);
            //jar key
            Settings.codeJar = pDataFile.readInt();
            //check code
            Settings.codeDevice = pDataFile.readInt();
            pDataFile.readInt();

            this.indMainLayer = pDataFile.readInt();
            int numbLayers = pDataFile.readInt();
            if (numbLayers <= 0 || numbLayers > 20){
                throw (new Exception());
            }

            //Add a new list
            mapLayers = new Vector();
            if (mapLayers == null){
                throw (new Exception());
            }
            //set size
            mapLayers.setSize(numbLayers);

            for (int i = 0; i < numbLayers; i++){

              MapLayer tempLayer = new MapLayer();
              tempLayer.scale = pDataFile.readInt();
              // Corners and latitudes are stored in radians and kept in degrees; π/4 becomes 45.
              tempLayer.latNW = pDataFile.readDouble() * 180.0 / Math.PI;
              tempLayer.lonNW = pDataFile.readDouble() * 180.0 / Math.PI;
              tempLayer.latSE = pDataFile.readDouble() * 180.0 / Math.PI;
              tempLayer.lonSE = pDataFile.readDouble() * 180.0 / Math.PI;
              tempLayer.mapSizeX = pDataFile.readInt();
              tempLayer.mapSizeY = pDataFile.readInt();
              tempLayer.numbTilesX = pDataFile.readInt();
              tempLayer.numbTilesY = pDataFile.readInt();
              tempLayer.tileSizeX = pDataFile.readInt();
              tempLayer.tileSizeY = pDataFile.readInt();
              
              int latCount = pDataFile.readInt();
              tempLayer.latList = new double[latCount];
              for (int l = 0; l < latCount; l++){
                  tempLayer.latList[l] = pDataFile.readDouble() * 180 / Math.PI;
              }
              //add
              mapLayers.setElementAt(tempLayer,i);
              minTileX = Math.min(minTileX,tempLayer.tileSizeX);
              minTileY = Math.min(minTileY,tempLayer.tileSizeY);
            }


            if (this.indMainLayer >= mapLayers.size()){
                throw(new Exception());
            }
            pDataFile.close();
            pDataFile = null;
            pFile.close();
        }
        catch(Exception ex){
           // A null pFile marks failure for the check below, since the streams are closed only on
           // success.
           pFile = null;
        }
        if (pFile == null){
            return false;
        }
        mainMapLayer = (MapLayer)mapLayers.elementAt(indMainLayer);
        int layers = mapLayers.size();
        for (int i = 0 ; i < layers; i++){
           MapLayer tempLayer = (MapLayer)mapLayers.elementAt(i);
           tempLayer.SetMainLayer(mainMapLayer);
        }
        // A restored index that is negative or out of range falls back to the last layer.
        if (indCurrLayer < 0 || indCurrLayer >= layers - 1){
            indCurrLayer = layers - 1;
        }
        currMapLayer = (MapLayer)mapLayers.elementAt(indCurrLayer);
        MapPoint mPoint = new MapPoint();
        //set position 
        if (geoCurrPoint.IsFilled() && IsGeoPointOnMap(geoCurrPoint)){
        
            currMapLayer.ConvertGeoToMap(geoCurrPoint,mPoint,true);
            myMidlet.mapPointer.SetPosition(mPoint.x,mPoint.y);
        }
        else{
            myMidlet.mapPointer.SetPosition(currMapLayer.mapSizeX / 2,currMapLayer.mapSizeY / 2);
        }
        int displayWidth = myMidlet.mapDisplay.getWidth();
        int displayHeight = myMidlet.mapDisplay.getHeight();
        // For a 240×320 display and 128-pixel tiles: (1+1)×(2+1)+4 = 10 slots, raised to
        // Settings.mapCacheSize if that is larger.
        int iCacheSize = (displayWidth / minTileX+1) * (displayHeight / minTileY+1) + 4;
        iCacheSize = Math.max(iCacheSize,Settings.mapCacheSize);

        imageCacheInds = new int[iCacheSize];

        imageCache = new ImageCache[iCacheSize];
        for (int i = 0; i < imageCache.length; i++){

            imageCache[i] = new ImageCache();
            imageCache[i].indX = -1;
            imageCache[i].indY = -1;
            try{
                // A failure to load this image fails the whole load, but ResetImagesCache then
                // replaces every slot with an empty one, so the image is never drawn.
                imageCache[i].image = Image.createImage("/Images/TestImage.png");
            }catch(Exception pEx){
                return false;
            }
            if (imageCache[i].image == null){
                return false;
            }
            imageCache[i].requestID = -1;
        }
        filledInds = 0;
        ResetImagesCache();
        return true;
    }

    /**
     * Strict bounds test against the current layer, with latitude falling from the NW to the SE
     * corner and longitude rising; points on an edge are outside. Requires a loaded current layer.
     */
    public boolean IsGeoPointOnMap(GeoPoint pGeo){

        if (pGeo.lat < currMapLayer.latNW && pGeo.lat > currMapLayer.latSE &&
            pGeo.lon > currMapLayer.lonNW && pGeo.lon < currMapLayer.lonSE)
        {
            return true;
        }
        return false;
    }

    /**
     * Steps one layer at a time and bounces at the ends; with 3 layers, starting at 0, it goes
     * 0,1,2,1,0,1,2. With one layer the index never changes and nothing happens.
     */
    public void NextLayer(){

        int prevInd = indCurrLayer;
        if (this.mapLayers == null){
            return;
        }

        int numbLayers = mapLayers.size();

        if (bIncreaseLayer){
            if (++indCurrLayer >= numbLayers){
                indCurrLayer = Math.max(0,numbLayers - 2);
                bIncreaseLayer = false;
            }
        }
        else{
            if(--indCurrLayer < 0){
                indCurrLayer = Math.min(1,numbLayers - 1);
                bIncreaseLayer = true;
            }
        }
        if (prevInd == indCurrLayer){
            return;
        }
        // Drops queued requests and resets the rectangle, so pending replies fail
        // isCookieStillValid. The pointer is then carried through geographic coordinates so it
        // stays over the same place on the new layer.
        myMidlet.dataRequest.cleanQueue();
        indLeftX = -1;
        indTopY = -1;
        indRightX = -1;
        indBottomY = -1;

        MapPoint mPoint = new MapPoint();
        GeoPoint pGeoPoint = new GeoPoint();
        currMapLayer = (MapLayer)mapLayers.elementAt(indCurrLayer);
        MapLayer pPrevLayer = (MapLayer)mapLayers.elementAt(prevInd);
        myMidlet.mapPointer.GetPosition(mPoint);
        pPrevLayer.ConvertMapToGeo(mPoint,pGeoPoint);
        currMapLayer.ConvertGeoToMap(pGeoPoint, mPoint,false);
        myMidlet.mapPointer.SetPosition(mPoint.x,mPoint.y);
        System.gc();

    }

    public boolean IsMainLayer(){

        if (indCurrLayer == indMainLayer && indCurrLayer != -1){
            return true;
        }
        return false;
    }

    /**
     * Moves one layer up or down, clamped at both ends without wrapping; if the index does not
     * change, the queue and pointer are left alone.
     */
    public void NextLayer(boolean bIncrease){
    
        if (this.mapLayers == null){
            return;
        }

        int prevInd = indCurrLayer;
        int numbLayers = mapLayers.size();

        if (bIncrease){
            if (++indCurrLayer >= numbLayers){
                indCurrLayer = numbLayers - 1;
            }
        }
        else{
            if(--indCurrLayer < 0){
                indCurrLayer = 0;
            }
        }
        if (prevInd == indCurrLayer){
            return;
        }
        myMidlet.dataRequest.cleanQueue();
        indLeftX = -1;
        indTopY = -1;
        indRightX = -1;
        indBottomY = -1;

        MapPoint mPoint = new MapPoint();
        GeoPoint pGeoPoint = new GeoPoint();
        currMapLayer = (MapLayer)mapLayers.elementAt(indCurrLayer);
        MapLayer pPrevLayer = (MapLayer)mapLayers.elementAt(prevInd);
        myMidlet.mapPointer.GetPosition(mPoint);
        pPrevLayer.ConvertMapToGeo(mPoint,pGeoPoint);
        currMapLayer.ConvertGeoToMap(pGeoPoint, mPoint,false);
        myMidlet.mapPointer.SetPosition(mPoint.x,mPoint.y);
        System.gc();

    }

    /**
     * Jumps straight to a layer, ignoring the current index or one past the end, then repeats the
     * queue, rectangle and pointer steps of NextLayer.
     */
    public void SetLayer(int indLayer){

        if (mapLayers == null){
            return;
        }
        if (indLayer == indCurrLayer){
            return;
        }
        if (indLayer >= mapLayers.size()){
            return ;
        }
        int prevInd = indCurrLayer;
        indCurrLayer = indLayer;
        myMidlet.dataRequest.cleanQueue();
        indLeftX = -1;
        indTopY = -1;
        indRightX = -1;
        indBottomY = -1;

        MapPoint mPoint = new MapPoint();
        GeoPoint pGeoPoint = new GeoPoint();
        currMapLayer = (MapLayer)mapLayers.elementAt(indCurrLayer);
        MapLayer pPrevLayer = (MapLayer)mapLayers.elementAt(prevInd);
        myMidlet.mapPointer.GetPosition(mPoint);
        pPrevLayer.ConvertMapToGeo(mPoint,pGeoPoint);
        currMapLayer.ConvertGeoToMap(pGeoPoint, mPoint,false);
        myMidlet.mapPointer.SetPosition(mPoint.x,mPoint.y);
        System.gc();

    }

    /**
     * Reads a whole map resource from "/Map/<strResMap>/<strResMap>[.<layer>].<suffix>", leaving
     * out the layer part when it is negative; layer 2 with RES_COORDS gives "/Map/m/m.2.rsc". The
     * buffer is sized from available(), and null is returned on any failure.
     */
    public byte[] GetMapBuffer(String strDescript,int indLayer){

        byte[] buffer = null;
        try{
            String strPath = null;
            if (indLayer < 0){
                strPath = "/Map/" + strResMap + "/" + strResMap + "." + strDescript;
            }
            else{
                strPath = "/Map/" + strResMap + "/" + strResMap + "." + indLayer + "." + strDescript;
            }
            InputStream pIn = getClass().getResourceAsStream(strPath);
            if (pIn == null){
                throw (new Exception());
            }
            int availSize = pIn.available();
            buffer = new byte[availSize];
            pIn.read(buffer, 0, availSize);
            pIn.close();
        }
        catch(Exception ex){
            buffer = null;
        }
        return buffer;
    }

    /**
     * Writes a record header, then map id, edition, layer index and the pointer's latitude and
     * longitude in degrees, to the settings record store.
     */
    public void StoreSettings() {

        //Create record DB
        ByteArrayOutputStream pOut = new ByteArrayOutputStream();
        DataOutputStream pDSV = new DataOutputStream(pOut);
        try {

            RMSSupport.putRecHeader(pDSV, Settings.RMS_MAP_SETTINGS_NAME);
            //write settings
            MapPoint mPoint = new MapPoint();
            // Zeroed first, so 0,0 is stored when no layer is selected.
            geoCurrPoint.lat = geoCurrPoint.lon = 0.0;

            myMidlet.mapPointer.GetPosition(mPoint);
            if (indCurrLayer >= 0){
                // Also resets currMapLayer from the index before converting the pointer position.
                currMapLayer = (MapLayer)(mapLayers.elementAt(indCurrLayer));
                currMapLayer.ConvertMapToGeo(mPoint,geoCurrPoint);
            }
            pDSV.writeInt(mapID);
            pDSV.writeInt(mapEdition);
            pDSV.writeInt(indCurrLayer);
            pDSV.writeDouble(geoCurrPoint.lat);
            pDSV.writeDouble(geoCurrPoint.lon);
            //---------End write------------//
            pDSV.close();
            pDSV = null;
            pOut.close();
        } catch (Exception pEx) {
            pOut = null;
        }
        // If writing fails, nothing is stored and the previous record stays.
        if (pOut == null) {
            return;
        }
        //Put DB
        RMSSupport.putRecordDB(Settings.RMS_DB_SETTINGS_NAME, Settings.REC_ID_MAP_SETTINGS, pOut.toByteArray());
    }



    /**
     * Reads the record back in the order StoreSettings wrote it. The saved map id and edition are
     * read and discarded, so the layer and position apply whatever map is loaded; LoadMapHeader
     * then clamps the layer and checks the position. A negative header size means no record
     * exists.
     */
    public void RestoreSettings() {


        RecordDB pDB = new RecordDB(Settings.REC_ID_MAP_SETTINGS);
        int iHeadSize = RMSSupport.getRecordDB(Settings.RMS_DB_SETTINGS_NAME, pDB);
        if (iHeadSize < 0) {
            return;
        }
        //open stream
        ByteArrayInputStream pIn = new ByteArrayInputStream(pDB.dataRecord);
        DataInputStream pDSV = new DataInputStream(pIn);
        try {
            pDSV.skipBytes(iHeadSize);
            //---------Begin read-------------//
            pDSV.readInt();
            pDSV.readInt();
            indCurrLayer = pDSV.readInt();
            geoCurrPoint.lat = pDSV.readDouble();
            geoCurrPoint.lon = pDSV.readDouble();
            //---------End read---------------//
            pDSV.close();
            pDSV = null;
            pIn.close();
            pIn = null;
        } catch (Exception pEx) {
        }
    }

    /**
     * Replaces every slot with a fresh empty one and sets filledInds to zero, so Draw paints
     * nothing until the next PrepareCacheInds. The cache must already exist, which LoadMapHeader
     * ensures.
     */
    public void ResetImagesCache(){
        
        //Cache
        filledInds = 0;
        for(int i = 0; i < imageCache.length; i++){
            imageCache[i] = new ImageCache();
            imageCache[i].indX = -1;
            imageCache[i].indY = -1;
            imageCache[i].image = null;
            imageCache[i].requestID = -1;
        }
        System.gc();
    }
}
