/*
 * Converts between geographic coordinates and pixel coordinates of one layer bounded by the NW and
 * SE corners. Longitude is always linear in x. Latitude is linear in y when latList is empty,
 * otherwise piecewise linear across latList breakpoints in equal-height bands.
 * ConvertFromMainLayer maps a main-layer pixel to geo and then into this layer's pixels.
 */
package Main;

import Structs.GeoPoint;
import Structs.MapPoint;

public class MapLayer
{
	public int scale;
	public String resName;
	public double lonNW;
	public double latNW;
	public double lonSE;
	public double latSE;
	public int mapSizeX;
	public int mapSizeY;

	public int  numbTilesX;
	public int  numbTilesY;
	public int  tileSizeX;
	public int  tileSizeY;

	/**
	 * The lookup and interpolation treat this as ascending latitudes between latSE and latNW,
	 * splitting the map into length + 1 bands of mapSizeY / (length + 1) pixels.
	 */
	public double[] latList = null;

	/**
	 * Scratch point overwritten by every ConvertFromMainLayer call.
	 */
	private GeoPoint geoPoint = new GeoPoint();
	private MapLayer mainLayer = null;

	public void SetMainLayer(MapLayer ML)
	{
		//Сам для себя поставил - выходим
		if (ML == this) return;

		this.mainLayer = ML;
	}

	//Попадает ли координата в карту
	public boolean IsGeoPointInLayer(final GeoPoint p)
	{
		return ((p.lon >= this.lonNW) &&
				(p.lon <= this.lonSE) &&
				(p.lat >= this.latSE) &&
				(p.lat <= this.latNW));
	}

	//Произвести конвертирование в пиксельные координаты карты
	//detail - ограничить координаты границами карты и вернуть код положения точки
	public int ConvertGeoToMap(final GeoPoint GT, MapPoint MT, final boolean detail)
	{
		// Only a caller-supplied MT receives the result; a point created here is dropped on
		// return.
		if (MT == null) MT = new MapPoint();

		//Вычислить X-координату
		MT.x = (int)((GT.lon - this.lonNW)/(this.lonSE - this.lonNW) * this.mapSizeX);

		int latListSize = (this.latList == null ? 0 : this.latList.length);

		if (latListSize == 0)
		{
			//Вычислить Y-координату
			MT.y = (int)((GT.lat - this.latNW)/(this.latSE - this.latNW) * this.mapSizeY);
		}
		else
		{
			//Определить длину одного полюса
			int latSize  = mapSizeY / (latListSize + 1);

			int LatIndex = 0;

			// Example: latList {50, 60}, mapSizeY 300 gives latSize 100; lat 52 stops at index 1,
			// so y from the bottom is 100 + 0.2*100 = 120, flipped to 180.
			for (LatIndex = 0; LatIndex < latListSize; LatIndex++)
			{
				if (GT.lat <= this.latList[LatIndex])
					break;
			}

			//Если координата меньше первой точки
			if (LatIndex == 0)
			{
				MT.y = (int)( ((GT.lat - latSE)/(latList[0] - latSE)) * latSize );
			}
			else
			//если координата больше последней точки
			if (LatIndex == latListSize)
			{
				// The top band runs from the last breakpoint to latNW and takes all remaining
				// pixels, including the integer-division remainder.
				double Ratio = (GT.lat - latList[latListSize - 1])/(latNW - latList[latListSize - 1]);

				MT.y  = latSize * latListSize + (int)((mapSizeY - latSize * latListSize)*Ratio );
			}
			else //Если между соседними точками
				MT.y = latSize * LatIndex  +
				       (int)((GT.lat - latList[LatIndex-1]) / (latList[LatIndex] - latList[LatIndex-1]) * latSize);

			//Изменить координату
			MT.y = mapSizeY - MT.y;
		}

		// With detail, 15 means inside, 10 left, 5 right, 12 above, 3 below, and 8, 4, 2, 1 the
		// top-left, top-right, bottom-left and bottom-right corners. Without detail, the result
		// stays 0 and nothing is clamped.
		int result = 0;

		//Если нужно ограничить координаты границами карты
		if (detail)
		{
			//Выбрав определённые точки вернуть результат
			if (MT.x < 0)
			{
				MT.x = 0;

				if (MT.y < 0)
				{
					MT.y = 0;
					result = 8;
				}
				else
				if (MT.y > mapSizeY)
				{
					MT.y = mapSizeY;
					result = 2;
				}
				else result = 10;
			}
			else
			if (MT.x > mapSizeX)
			{
				MT.x = mapSizeX;

				if (MT.y < 0)
				{
					MT.y = 0;
					result = 4;
				}
				else
				if (MT.y > mapSizeY)
				{
					MT.y = mapSizeY;
					result = 1;
				}
				else result = 5;
			}
			else
			{
				if (MT.y < 0)
				{
					MT.y = 0;
					result = 12;
				}
				else
				if (MT.y > mapSizeY)
				{
					MT.y = mapSizeY;
					result = 3;
				}
				else result = 15;
			}
		}

		return result;
	}

	public void ConvertMapToGeo(final MapPoint MT, GeoPoint GT)
	{
		// As in ConvertGeoToMap, a null GT means the result is lost.
		if (GT == null) GT = new GeoPoint();

		int latListSize = (this.latList == null ? 0 : this.latList.length);

		if (latListSize == 0)
		{
			//Вычислить X-координту
			GT.lon = lonNW + (lonSE - lonNW) * MT.x / mapSizeX;
			GT.lat = latNW + (latSE - latNW) * MT.y / mapSizeY;
		}
		else
		{
			//Определить длину одного полюса
			int latSize  = mapSizeY / (latListSize + 1);
			// worldY counts up from the bottom edge, undoing the flip in ConvertGeoToMap; worldY /
			// latSize selects the band.
			int worldY   = mapSizeY - MT.y;

			//Определить широту
			if ((worldY / latSize) >=  latListSize) //считать по граничным точкам
			{
				int Left  = latSize * latListSize;
				int Right = mapSizeY;

				double latMaxY = latList[latListSize - 1];
				double latMinY = latNW;

				GT.lat = latMaxY + (latMinY - latMaxY)*(worldY - Left)/(Right - Left);
			}
			else if ((worldY / latSize) > 0)  //считать по точкам
			{
				int Left  = latSize *  (worldY/latSize);

				double latMinY = latList[worldY/latSize - 1];
				double latMaxY = latList[worldY/latSize];

				GT.lat = latMinY + (latMaxY - latMinY)*(worldY - Left)/latSize;
			}
			else
			{
				// The bottom band spans latSE up to the first breakpoint.
				int Left = 0;

				double latMinY = latSE;
				double latMaxY = latList[0];

				GT.lat = latMinY + (latMaxY - latMinY)*(worldY - Left)/latSize;
			}

			//Вычислить X-координту
			GT.lon = lonNW + (lonSE - lonNW) * MT.x / mapSizeX;
		}
	}

	public void ConvertFromMainLayer(final MapPoint MapSrc, final MapPoint MapDest)
	{
		// Without a main layer, pixels pass through unchanged.
		if (this.mainLayer == null)
		{
			MapDest.x = MapSrc.x;
			MapDest.y = MapSrc.y;
			return;
		}

		this.mainLayer.ConvertMapToGeo(MapSrc, this.geoPoint);
		// False skips clamping, so points outside this layer keep out-of-range pixels.
		this.ConvertGeoToMap(this.geoPoint, MapDest, false);
	}
}
