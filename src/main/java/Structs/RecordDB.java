package Structs;

// Запись RMS: номер, данные и имя из заголовка записи
public class RecordDB
{
	public int indRecord;
	public byte[] dataRecord = null;
	public String nameRecord = null;

	public RecordDB(int indRecord)
	{
		this.indRecord = indRecord;
	}
}
