package Main;

import Interfaces.IMapCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Caches map segment bytes in the "MapCache" record store. Record 1 holds the signature, map ID
 * and edition; every other record holds layer, X and Y as ints followed by the segment bytes.
 * mapTable maps the key from MakeKey to the record ID.
 */
public class MapCacheRMS implements IMapCache
{
    private static final int MAX_MAP_TABLE_SIZE  = 1000;
    private static final int HASH_TABLE_RESIZE   = 100;
    public static final String RMS_DB_CACHE_NAME = "MapCache";
    public static final int RMS_DB_CACHE_SIGN = 0xF16A834A;

    //Дополнительная информация о картосохранёном участке
    public class MapRecord
    {
        public int dbRecordID = -1;
        public int useNumber = 0;//номер уровня + 1: записи с меньшим значением вытесняются первыми

        public MapRecord(final int dbRecordID, final int useNumber)
        {
            this.dbRecordID = dbRecordID;
            this.useNumber = useNumber;
        }
    }

    private RecordStore recordStore = null;
    private Hashtable mapTable      = new Hashtable(HASH_TABLE_RESIZE);
    private CityGuideMIDlet myMidlet = null;
    private boolean bStopped        = false;

    public MapCacheRMS(final CityGuideMIDlet parent)
    {
    	this.myMidlet = parent;
    }

    /**
     * Always returns true. Cached records are kept only if the store opens, its header matches
     * mapID and mapEdition, and every other record reads back; otherwise the store is deleted and
     * rebuilt with a fresh header, and an empty index also forces a rebuild.
     */
    public boolean initialize(final int mapID, final int mapEdition)
    {
        try
        {
            this.bStopped = false;

            //очистить кэш
            this.mapTable.clear();

            if (!OpenDB())
                RecreateDB(mapID, mapEdition);
            else
            {
                int recordCount = 0;

                try {recordCount = this.recordStore.getNumRecords();}
                catch(Exception Ex) {}

                //Если уже есть и первая запись - сигнатурная - то всё хорошо, иначе - пересоздать КЭша
                if (recordCount == 0)
                    RecreateDB(mapID, mapEdition);
                else
                {
                    //прочитать первую запись с сигнатурой БД и двумя числами: номер и редакция карты. Если они не совпадают,
                    //то пересоздание БД, иначе - пытаться составлять хэш-таблицу и просто её заполнять
                    int CacheMapID = -1;
                    int CacheMapEdition = -1;

                    try
                    {
                        //Получение первой записи
                        byte[] data = this.recordStore.getRecord(1);

                        ByteArrayInputStream  Inp  = new ByteArrayInputStream(data);
                        DataInputStream       DI   = new DataInputStream(Inp);

                        // A wrong signature or a short header leaves both values at -1, which
                        // normally forces a rebuild below.
                        try
                        {
                            //Сверить подпись
                            if (DI.readInt() != RMS_DB_CACHE_SIGN) throw new Exception();

                            //Сверить две последующие цифры
                            CacheMapID = DI.readInt();
                            CacheMapEdition = DI.readInt();
                        }
                        catch(Exception IEx) {}
                    }
                    catch(Exception Ex) {}

                    //Если не совпали номер и редакция текущей карты и закэшированной карты
                    if ((CacheMapID != mapID) || (CacheMapEdition != mapEdition))
                        RecreateDB(mapID, mapEdition);
                    else
                    {
                        //нумировка записей всё же осталась, и мы должны составить хэш-таблицу [ключ участка]-("db id")
                        boolean bException = false;

                        //Быстро пробежаться по всему КЭШ-у
                        try
                        {
                            RecordEnumeration I = this.recordStore.enumerateRecords(null, null, false);

                            // Record 1 is the header because RecreateDB adds it as the first
                            // record of an empty store.
                            while (I.hasNextElement())
                            {
                                //Считать идентификатор
                                int RecID = I.nextRecordId();

                                //Первая запись - сигнатурная, пропустить
                                if (RecID == 1) continue;

                                //Загрузить всё
                                byte[] data = this.recordStore.getRecord(RecID);

                                ByteArrayInputStream  Inp  = new ByteArrayInputStream(data);
                                DataInputStream       DI   = new DataInputStream(Inp);

                                try
                                {
                                    //считать уровень
                                    int Layer = DI.readInt();
                                    //считать глобальную координату памяти
                                    int PosU  = DI.readInt();
                                    int PosV  = DI.readInt();

                                    //Создать новую запись
                                    final String Key      = MakeKey(Layer, PosU, PosV);
                                    // useNumber is layer + 1, the same value putMapData stores, so
                                    // eviction order survives a restart.
                                    MapRecord NewRecord  = new MapRecord(RecID, Layer + 1);

                                    //Вставить в таблицу
                                    this.mapTable.put(Key, NewRecord);

                                    // Collects garbage every 10 entries to keep the heap small
                                    // while a large cache is indexed.
                                    if (this.mapTable.size() % 10 == 0)//каждые 10 записей
                                        System.gc();

                                    //закрыть данные
                                    DI.close();
                                    Inp.close();
                                }
                                catch(Exception IEx)
                                {
                                    bException = true;
                                }
                            }
                            I.destroy();
                        }
                        catch(Exception Ex)
                        {
                            bException = true;
                        }

                        //если всё-таки был крах
                        if (bException)
                            RecreateDB(mapID, mapEdition);
                        else
                          if (this.mapTable.size() == 0)//Если размер Такблицы всё-таки нулевой
                              RecreateDB(mapID, mapEdition);
                    }
                }
            }
        }
        catch(Exception E)
        {
        }

        return true;
    }

    //Пересоздать КЭШ и записать в него заголовочную информацию
    private void RecreateDB(final int mapID, final int mapEdition)
    {
        // The store is closed first because RMS refuses to delete a record store that is still
        // open.
        this.mapTable.clear();
        //закрыть RecordStore
        CloseDB();

        //Удалить БД
        try
        {
            RecordStore.deleteRecordStore(RMS_DB_CACHE_NAME);
        }
        catch(Exception E)
        {
        }

        //Заново создать
        if (!OpenDB()) return;

        ByteArrayOutputStream Osp = new ByteArrayOutputStream();
        DataOutputStream      Dos = new DataOutputStream(Osp);

        try
        {
            // If the delete failed and old records survived, no second header is written.
            int recordCount = this.recordStore.getNumRecords();

            //Если в КЭШе уже есть записи
            if (recordCount != 0)
                return;

            //записать сигнатуру
            Dos.writeInt(MapCacheRMS.RMS_DB_CACHE_SIGN);

            //записать номер и редакцию карты
            Dos.writeInt(mapID);
            Dos.writeInt(mapEdition);

            //Закрыть всё
            Dos.close();
            Osp.close();
        }
        catch(Exception E)
        {
            //Сбросить ссылка
            Osp = null;
        }

        //Если ошибка произошла
        if (Osp == null)
            return;

        byte[] data = Osp.toByteArray();

        try
        {
            this.recordStore.addRecord(data, 0, data.length);
        }
        catch(Exception Ex)
        {
        }
    }

    /**
     * After this, AddRecord, UpdateRecord and GetRecord fail until initialize runs again.
     */
    public void uninitialize()
    {
        CloseDB();
        this.bStopped = true;
    }

    /**
     * Returns null on a cache miss. If the table names a record the store no longer returns, the
     * key is dropped so the next call misses at once.
     */
    public byte[] getMapData(final int mapLayer, final int mapSegmentX, final int mapSegmentY)
    {
        if (this.mapTable == null)
            return null;

        if (this.mapTable.isEmpty())
            return null;

        //получить данные по карте из кэша воспользовавшись хеш таблицей
        final String Key             = MakeKey(mapLayer, mapSegmentX, mapSegmentY);
        final MapRecord MapRecordObj = (MapRecord)this.mapTable.get(Key);

        //если нет записи в хеш таблице - выходим с null
        if (MapRecordObj == null)
            return null;

        byte[] RetBytes = GetRecord(MapRecordObj.dbRecordID);

        //Если рассинхронизация (в КЭш-памяти не оказалось элемента)
        if (RetBytes == null)
        {
            this.mapTable.remove(Key);

            return null;
        }

        return RetBytes;
    }

    public void removeMapData(final int mapLayer, final int mapSegmentX, final int mapSegmentY)
    {
        if (this.mapTable == null)
            return;

        if (this.mapTable.isEmpty())
            return;

        //получить данные по карте из кэша воспользовавшись хеш таблицей
        final String Key                = MakeKey(mapLayer, mapSegmentX, mapSegmentY);
        final MapRecord MapRecordObj    = (MapRecord)this.mapTable.get(Key);

        //если нет записи в хеш таблице - выходим
        if (MapRecordObj == null)
            return;

        this.mapTable.remove(Key);

        //Удалить физически..
        DeleteRecord(MapRecordObj.dbRecordID);
    }

    /**
     * Ignores a segment whose key is already cached. Evicts when the table holds more than 1000
     * entries or free space is under three times data.length; e.g. a 4000-byte array needs 12000
     * bytes free. The victim is the entry with the lowest useNumber, so lower layers go first.
     */
    public void putMapData(final int mapLayer, final int mapSegmentX, final int mapSegmentY, final byte[] data, final int Offset, final int Length)
    {
        //Если запись в таблице уже существует
        final String Key             = MakeKey(mapLayer, mapSegmentX, mapSegmentY);
        final MapRecord MapRecordObj = (MapRecord)this.mapTable.get(Key);

        //Если нашли - выйти
        if (MapRecordObj != null)
            return;

        //получить размер доступной памяти в байтах
        int availableMem = 0;

        // When stopped or the store cannot open, availableMem stays 0, so every put searches for a
        // victim.
        try{if (!this.bStopped && OpenDB()) availableMem = this.recordStore.getSizeAvailable();}
        catch(Exception E) {}

        //Найти запись в Кэше с наименьшим использованием (если превышается лимит записей или мало памяти)
        int           minUse      = Integer.MAX_VALUE;
        String        minKey      = null;
        MapRecord     minMapRecord = null;

        if ((this.mapTable.size() > MAX_MAP_TABLE_SIZE) ||
            (availableMem < data.length * 3))
        {
            for (Enumeration E = this.mapTable.keys(); E.hasMoreElements();)
            {
                final Object Key2 = E.nextElement();
                final MapRecord MapRecordObj2 = (MapRecord)this.mapTable.get(Key2);

                if (MapRecordObj2.useNumber < minUse)
                {
                    minUse       = MapRecordObj2.useNumber;
                    minKey       = (String)Key2;
                    minMapRecord = MapRecordObj2;

                    if (minUse == -1)
                        break;
                }
            }
        }

        //Сформировать байтовый массив записи
        ByteArrayOutputStream Osp = new ByteArrayOutputStream();
        DataOutputStream      Dos = new DataOutputStream(Osp);

        // Same layout initialize reads back: three ints (12 bytes), then Length bytes starting at
        // Offset.
        try
        {
            //записать уровень
            Dos.writeInt(mapLayer);
            //записать глобальную координату памяти
            Dos.writeInt(mapSegmentX);
            Dos.writeInt(mapSegmentY);
            //Записать всё
            Dos.write(data, Offset, Length);
            //Закрыть всё
            Dos.close();
            Osp.close();
        }
        catch(Exception E)
        {
            //Сбросить ссылка
            Osp = null;
        }

        //Если ошибка произошла
        if (Osp == null)
            return;

        //Создать объект с ключом
        byte[] NewData = Osp.toByteArray();
        // On replacement the victim leaves the table before setRecord and returns only if the
        // write fails; on success the new segment reuses its record ID.
        final String NewKey = MakeKey(mapLayer, mapSegmentX, mapSegmentY);

        //Если найдена запись для замены
        if (minKey != null)
        {
            //удалить старую запись от туда
            this.mapTable.remove(minKey);

            //Заменить запись в базе данных
            boolean Success = UpdateRecord(NewData, minMapRecord.dbRecordID);

            //Если всё нормально записалось, то добавить новый ключ и Рекорд
            if (Success)
            {
                MapRecord NewRecord = new MapRecord(minMapRecord.dbRecordID, mapLayer + 1);

                //добавить в хеш-таблицу
                this.mapTable.put(NewKey, NewRecord);
            }
            else//старая запись осталась в базе - вернуть её в таблицу
                this.mapTable.put(minKey, minMapRecord);
        }
        else
        {
            // Without a victim the segment gets a new record; a failed add leaves the table
            // unchanged.
            int NewID = AddRecord(NewData);

            if (NewID != -1)
            {
                MapRecord NewRecord = new MapRecord(NewID, mapLayer + 1);

                //добавить в хеш-таблицу
                this.mapTable.put(NewKey, NewRecord);
            }
        }

        System.gc();
    }

    private boolean OpenDB()
    {
        // An open store is reused. The first attempt opens the store by vendor and suite name; if
        // that fails, this suite's own store is opened or created, writable by other suites.
        if (this.recordStore != null) return true;

        //попытаться открыть RMS
        try {this.recordStore = RecordStore.openRecordStore(RMS_DB_CACHE_NAME, Settings.VENDOR_DB, Settings.SUIT_NAME);}
        catch(Exception E) {}

        if (this.recordStore == null)
        {
            //создать если не вышло
            try {this.recordStore = RecordStore.openRecordStore(RMS_DB_CACHE_NAME, true, RecordStore.AUTHMODE_ANY, true);}
            catch(Exception E) {}
        }

        return (this.recordStore != null);
    }

    private void CloseDB()
    {
        if (this.recordStore == null) return;

        //попытаться закрыть RMS
        try {this.recordStore.closeRecordStore();}
        catch(Exception E) {}

        this.recordStore = null;
    }

    private int AddRecord(byte[] data)
    {
        if (this.bStopped)
            return -1;

        if (!OpenDB())
            return -1;

        int id = -1;

        try
        {
            id = this.recordStore.addRecord(data, 0, data.length);
        }
        catch(Exception E)
        {
            id = -1;
        }

        return id;
    }

    /**
     * Closes the store after writing; the next access reopens it.
     */
    private boolean UpdateRecord(byte[] data, int id)
    {
        if (this.bStopped)
            return false;

        if (!OpenDB())//открыть RMS
            return false;

        boolean success = true;

        try
        {
            this.recordStore.setRecord(id, data, 0, data.length);
        }
        catch(Exception E)
        {
            success = false;
        }

        CloseDB();//закрыть RMS

        return success;
    }

    private byte[] GetRecord(int id)
    {
        if (this.bStopped)
            return null;

        if (!OpenDB())
            return null;

        byte[] data = null;

        try
        {
            data = this.recordStore.getRecord(id);
        }
        catch(Exception E)
        {
            data = null;
        }

        return data;
    }

    private void DeleteRecord(int id)
    {
        if (!OpenDB())
            return;

        try
        {
            this.recordStore.deleteRecord(id);
        }
        catch(Exception E)
        {
        }

        CloseDB();
    }

    /**
     * Example: layer 2, segment (3, 4) and 256x256 tiles give "L2X3Y4U768V1024". mapManager must
     * return a layer for mapLayer, since its tile size is read.
     */
    private String MakeKey(final int mapLayer, final int x, final int y)
    {
        //Произвести конвертирование в координаты карты
        final MapLayer MapObj = this.myMidlet.mapManager.GetMapLayer(mapLayer);

        return "L" + Integer.toString(mapLayer) + "X" + Integer.toString(x) + "Y" + Integer.toString(y) +
                     "U" + Integer.toString(MapObj.tileSizeX * x) + "V" + Integer.toString(MapObj.tileSizeY * y);
    }
}
