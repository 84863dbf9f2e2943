/*
 * Loads four icons once in Initialize, choosing the "_b" or "_s" resource by Settings.bigScreen
 * and falling back to the plain ".png" name, then serves them by the index constants below.
 * getImage returns null before Initialize, for an out-of-range ID, or for an icon whose loads both
 * failed.
 */
package Main;

import javax.microedition.lcdui.Image;

public class ImagesManager
{
	/**
	 * Each constant is the position of its name in PRELOAD_ICONS, so both must change together.
	 */
	public static final int LOGO_APP      = 0;
	public static final int LOGO_APP_INST = 1;
	public static final int START_WAY     = 2;
	public static final int FINISH_WAY    = 3;

	private Image[] preloadImages = null;
	private static final String[] PRELOAD_ICONS = {"CityGuide", "CityGuide_inst", "Start", "Finish"};

	public Image getImage(int ID)
	{
		if (preloadImages == null)
		    return null;

		if ((ID < 0) || (ID  >= this.preloadImages.length))
		    return null;

		return preloadImages[ID];
	}

	public void Initialize()
	{
		//Загрузка базовых изображений
		preloadImages = new Image[PRELOAD_ICONS.length];

		for (int I = 0; I < PRELOAD_ICONS.length; I++)
		{
		    try
		    {
		        if (Settings.bigScreen) preloadImages[I] = Image.createImage("/Images/" + PRELOAD_ICONS[I] + "_b.png");
		        else
		            preloadImages[I] = Image.createImage("/Images/" + PRELOAD_ICONS[I] + "_s.png");
		    }
		    catch(Exception E) {}

		    //Дефолтные Изображения
		    if (preloadImages[I] == null)
		    {
		    	try
        		{
		    		preloadImages[I] = Image.createImage("/Images/" + PRELOAD_ICONS[I] + ".png");
        		}
        		catch(Exception Ex) {}
		    }
		}
	}
}
