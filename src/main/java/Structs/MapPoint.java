package Structs;

// Точка в пиксельных координатах слоя карты
public class MapPoint
{
	public int x;
	public int y;

	public void PutZero()
	{
		x = 0;
		y = 0;
	}
}
