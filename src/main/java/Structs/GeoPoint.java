package Structs;

// Географическая точка в градусах; (0, 0) - точка не задана
public class GeoPoint
{
	public double lat;
	public double lon;

	public boolean IsFilled()
	{
		return (lat != 0.0 || lon != 0.0);
	}

	public void Erase()
	{
		lat = 0.0;
		lon = 0.0;
	}
}
