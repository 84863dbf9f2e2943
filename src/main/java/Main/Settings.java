/*
 * Holds the application's shared constants (colours, timings, storage names, triangle shapes) and
 * mutable globals. Initialize derives uniqueDeviceCode by folding several system properties, the
 * Bluetooth address and the first IMEI property found into a 16-bit value. It also picks the cell
 * font from the display width; fontCell stays null until Initialize runs.
 */
package Main;

import javax.microedition.lcdui.Font;

public class Settings {

    public static final int     VERSION = 1;

    public static final int		MAX_HTTP_QUEUE		= 20;
    public static final int		RGB_POINTERS		= 0x004000;
    public static final int		RGB_BACKGROUND		= 0xD0D0D0;
    public static final int		RGB_ROADS			= 0xE0E0E0;

    public static final int DELAY_KEY_REPETITION	= 400;				// Interval between two iterations of key pressing, milliseconds
    public static final int DELAY_KEY_LONG_ACTION	= 600;				// Duration of key pressing before action, milliseconds
    public static final int DELAY_FUNCTION			= 1000;
    public static final int DELAY_KEY_RATE			= 200;
    public static final int DELAY_KEY_REPETITION_TEST
            = 500;	// Interval between two iterations of key pressing, milliseconds

    public static final int GPS_POS_RECORDING_RATE	= 1000;			// Data recording interval  
    public static final int GPS_RECORDS_SENDING_RATE = 60000;			// Processing interval 

    public static final int TR_JAM_REQUEST_DELAY	= 500;				// Delay to start request the server for traffic jam 
    public static final int TR_JAM_REQUEST_RATE		= 180000;			// Rate for request the server for traffic jam

    public static final int SMALL_SCREEN =  180;

    public static final int CLEAR_KEY    = -8;

    /**
     * Mutable globals read elsewhere in the application; their defaults apply until other code
     * changes them.
     */
    public static int mapCacheSize		= 12; 

    public static boolean	bigScreen = true;

    public static     int codeJar		= 0;
    public static     int codeDevice	= 0;

    public static int uniqueDeviceCode = -1;
    public static int X_MRG_CELL		= 3 ;
    public static int Y_MRG_CELL		= 3;
    public static int gpsFrame = 24;
    public static int gpsArcWidth = 14;
    public static int gpsRectWidth = 14;

    /**
     * Triangle shapes as three x,y pairs; contOrig lists five pairs that start and end at the
     * origin, closing the outline.
     */
    public static int[] trianOrig1	= {-10, -6,  0,   12,   0, 0};
    public static int[] trianOrig2	= { 10, -6,  0,   12,   0, 0};
    public static int[] contOrig = {0,  0, -10, -6, 0,  12, 10, -6, 0,  0};

    public static final int MESSAGE_TIMEOUT = 5000;
    public static final int FLASHING_TIMEOUT = 2000;
    public static final int VIBRATE_TIMEOUT = 4000;


    public static final  String RMS_DB_SETTINGS_NAME = "Setings";
    public static final int VERSION_DB = 1;
    public static final String VENDOR_DB = "MIT";
    public static final String SUIT_NAME = "CityGuide";

    public static final String RMS_MAP_SETTINGS_NAME = "MobMapSettings";
    public static final String RMS_GPS_SETTINGS_NAME = "MobGpsSettings";
    public static final String RMS_MARKERS           = "MobMarkers";
    public static final String RMS_MAIL_SETTINGS_NAME= "MobMailSettings";
    public static final int REC_ID_MAP_SETTINGS      = 1;
    public static final  int REC_ID_GPS_SETTINGS     = 2;
    public static final int REC_ID_MAIL_SETTINGS    = 1;


    /**
     * Property keys are tried in this order by GetIMEI, and the first one that returns a value
     * wins.
     */
    public static final String strIMEIs[] =
    {
        "IMEI",
        "device.imei",
        "phone.imei",

        "com.nokia.IMEI",       // Nokia
        "com.nokia.mid.imei",   // Nokia
        
        "com.siemens.IMEI",     // Siemens
        "com.sonyericsson.imei",// SonyEricsson
        "Imei",
        "imei",
        "com.nokia.imei",
        "com.imei"
    };

    // Shrift
    public static Font fontCell = null;

    private CityGuideMIDlet  myMidlet;


    public Settings(CityGuideMIDlet midlet)
    {
        myMidlet = midlet;
    }
 
    /**
     * Needs gpsManager and mapDisplay already created on the midlet, since both are read here.
     */
    public void Initialize() 
    {
        // Determination of unique quality of application activation
        AddCode(System.getProperty("microedition.configuration"));
        AddCode(System.getProperty("microedition.profiles"));
        AddCode(System.getProperty("microedition.locale"));
        AddCode(System.getProperty("microedition.platform"));
        AddCode(myMidlet.gpsManager.getBTAddress());
        AddCode(GetIMEI());

        // Displays wider than SMALL_SCREEN get the medium font and the rest the small one;
        // RoadsManager uses fontCell to measure and draw labels.
        bigScreen = (myMidlet.mapDisplay.getWidth() > SMALL_SCREEN);
        if (bigScreen)
            fontCell = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        else
            fontCell = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    //--------------------------------------------------
    private void AddCode(String str)
    {
        // Null values, such as a missing property, leave the code unchanged.
        if (str == null)
            return;
        int n = 0;
        long dev;
        byte[] buf = str.getBytes();
        for(int i=0; i<buf.length; ++i)
        {
            // Each byte adds (byte - '0' + 1), shifted left by 0 or 8 bits in turn, with n
            // restarting at each call. Starting from -1, "12" gives 2 - 1 = 1, then 3<<8 + 1 =
            // 769.
            dev = ((long)(buf[i]-'0'+1)) << 8*(n++%2);
            dev += uniqueDeviceCode;
            // Once the sum reaches 0xFFFF it is folded back with (dev+1)&0xFFFF, so 0x10005
            // becomes 6.
            if (dev >= 0xFFFF)
                dev = (dev+1) &  0xFFFF;
            uniqueDeviceCode = (int)dev;
        }
    }

    //----------------------------------------------------------------------
    public String GetIMEI()
    {
        // Returns the value of the first property that exists, or null if none of the keys is
        // defined.
        String imei = null;
        for(int i=0; i<strIMEIs.length; ++i)
        {
            imei = System.getProperty(strIMEIs[i]);
            if (imei != null)
                return imei;
        }
        return null;
    }
}
