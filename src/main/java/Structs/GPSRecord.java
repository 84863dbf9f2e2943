package Structs;

// Одна GPS позиция: координаты в градусах * 1E7
public class GPSRecord
{
	public long timeRecord;
	public byte gpsQuality;
	public boolean gpsWarning;
	public int lat;
	public int lon;
	public short course;
	public short speed;
}
