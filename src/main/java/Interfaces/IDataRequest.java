/*
 * Declares the request-queue service that HTTPProvider implements, plus integer codes for request
 * types that are stored with each request and handed back to the IDataHandler. addInQueue returns
 * an ID used by removeFromQueue, and the cookie is caller-defined data checked for validity and
 * duplicates.
 */
package Interfaces;

public interface IDataRequest
{
    /* Константы запроса функциональности */
    public static int CGJS_REQ_TYPE_MAP_CATALOG             = 1;
    public static int CGJS_REQ_TYPE_MAP_HEADER              = 2;
    public static int CGJS_REQ_TYPE_MAP_ROAD_NAMES          = 3;
    public static int CGJS_REQ_TYPE_MAP_ROAD_COORDS         = 4; 
    public static int CGJS_REQ_TYPE_MAP_BUILDINGS_COORDS    = 5;
    /**
     * For this type HTTPProvider reads the cookie as packed tile coordinates and tries the map
     * cache before the network.
     */
    public static int CGJS_REQ_TYPE_MAP_IMAGE               = 6;
    public static int CGJS_REQ_TYPE_GPS_TRACK_SENDING       = 7;
    public static int CGJS_REQ_TYPE_TRAF_JAM                = 8;
    public static int CGJS_REQ_TYPE_APP_PARAMS              = 9;
    public static int CGJS_REQ_TYPE_SHORT_WAY               = 10;
    public static int CGJS_REQ_TYPE_SHORT_WAY_EXT           = 11;
    public static int CGJS_REQ_TYPE_MAIL_STAT               = 12;
    public static int CGJS_REQ_TYPE_MAIL_BANER              = 13;

    
    public void initialize();
    
    public void cleanQueue();

    public void delayRequests();
    
    public int addInQueue(boolean isTop, boolean post, String url, int type, byte[] data, IDataHandler handler, int cookie);

    public boolean isCookieRequested(int cookie);
        
    public void removeFromQueue(int id);
     
    public void processQueue();
   
    public void uninitialize();
    
    public String getConnInfo();
}
