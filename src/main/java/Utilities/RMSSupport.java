/*
 * Saves and loads records in MIDP record stores, where each named record starts with an int
 * version tag followed by a UTF name. Every method first opens the store using the vendor and
 * suite given in Settings, and falls back to opening or creating it locally with AUTHMODE_ANY and
 * write access. Each method closes the store before it returns. putRecHeader writes the header
 * that getRecordDB and getRecordNames read back, and reads reject any record whose tag is not
 * Settings.VERSION_DB.
 */
package Utilities;

import Main.Settings;

import Structs.RecordDB;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RMSSupport {

    /**
     * Fills recordDB.dataRecord with record indRecord and nameRecord with its name, and returns
     * the header length in bytes, or -1 on any failure. The length is 4 bytes for the int plus 2
     * length bytes plus the UTF bytes, so the name "ab" gives 8, the offset in dataRecord where
     * the data after the header begins.
     */
    public static int getRecordDB(String storeStr, RecordDB recordDB) {
        RecordStore rs = null;
        int ret = -1;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // If this store does not exist, the call throws and rs stays null, so the next branch
            // runs.
            rs = RecordStore.openRecordStore(storeStr, Settings.VENDOR_DB,
                    Settings.SUIT_NAME);
        } catch (Exception e) {
        }
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(storeStr, true, RecordStore.AUTHMODE_ANY, true);
            } catch (Exception e) {
            }
        }
        // Открыли хранилище
        try {
            // Record ids start at 1, so indRecord equal to the count is the last record. If both
            // opens failed, rs is null and the NullPointerException is caught here, so -1 is
            // returned.
            if (rs.getNumRecords() < recordDB.indRecord) {
                throw new Exception();
            }
            // Считали нужную запись
            recordDB.dataRecord = rs.getRecord(recordDB.indRecord);
            bais = new ByteArrayInputStream(recordDB.dataRecord);
            dis = new DataInputStream(bais);

            // считали число
            int available = dis.available();
            int header = dis.readInt();
            // dataRecord has already been replaced when a version mismatch returns -1.
            if (header != Settings.VERSION_DB) {
                throw new Exception();
            }
            recordDB.nameRecord = dis.readUTF();

            // The bytes consumed by readInt and readUTF together make up the header length.
            ret = available - dis.available();
        } catch (Exception e) {
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
            if (dis != null) {
                dis.close();
            }
            if (bais != null) {
                bais.close();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * The order must match the readers: the int version first, then the UTF name.
     */
    public static void putRecHeader(DataOutputStream dos, String nameAdres) throws Exception {
        dos.writeInt(Settings.VERSION_DB); // Константа-версия
        dos.writeUTF(nameAdres);
    }

    /**
     * Writes data as record recordIndex, counted from 1. Returns false if data is null, the store
     * cannot be opened, or a store call throws.
     */
    public static boolean putRecordDB(String storeStr, int recordIndex, byte[] data) {
        if (data == null)
            return false;
        boolean success = true;
        RecordStore rs = null;
        int listSize;

        try {
            rs = RecordStore.openRecordStore(storeStr, Settings.VENDOR_DB,
                    Settings.SUIT_NAME);
        } catch (Exception e) {
        }
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(storeStr, true, RecordStore.AUTHMODE_ANY, true);
            } catch (Exception e) {
            }
        }
        if (rs == null)
            return false;   //Не открылось хранилище!

        // Открыли хранилище
        try {
            listSize = rs.getNumRecords();
            // Example: with 2 records and recordIndex 5, the loop runs for i=2 and i=3, adding two
            // filler records, and then data is added as the fifth record.
            if (listSize < (recordIndex - 1)) {
                // Добавляем пустые ячейки, чтобы заполнить запись
                byte[] b = " ".getBytes();
                for (int i = listSize; i < (recordIndex - 1); i++) {
                    rs.addRecord(b, 0, b.length);
                }
                rs.addRecord(data, 0, data.length);
            } else {
                if (listSize == (recordIndex - 1)) {
                    // Добавляем новую запись в хранилище
                    rs.addRecord(data, 0, data.length);
                } else { //Переписываем запись
                    // An index inside the existing range overwrites that record. An index of 0 or
                    // less makes setRecord throw, and the method returns false.
                    rs.setRecord(recordIndex, data, 0, data.length);
                }
            }
        } catch (Exception e) {
            success = false;
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Returns the free space the store reports, or 0 if it cannot be opened. If the first open
     * succeeds but getSizeAvailable throws, the fallback is skipped because rs is not null.
     */
    public int GetAvailableSize(String storeName) {
        RecordStore rs = null;
        int size = 0;
        try {
            rs = RecordStore.openRecordStore(storeName, Settings.VENDOR_DB,
                    Settings.SUIT_NAME);
            size = rs.getSizeAvailable();
        } catch (Exception e) {
        }
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_ANY, true);
                size = rs.getSizeAvailable();
            } catch (Exception e) {
            }
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Works like putRecordDB, but returns nothing and never overwrites. If recordIndex is not
     * greater than the record count, the existing record stays as it is.
     */
    public static void crtRecordDB(String storeStr, int recordIndex, byte[] data) {
        if (data == null) {
            return;
        }
        RecordStore rs = null;
        int listSize;

        try {
            rs = RecordStore.openRecordStore(storeStr, Settings.VENDOR_DB,
                    Settings.SUIT_NAME);
        } catch (Exception e) {
        }
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(storeStr, true, RecordStore.AUTHMODE_ANY, true);
            } catch (Exception e) {
            }
        }
        if (rs == null) {
            return;//Не открылось хранилище
        }

        // Открыли хранилище
        try {
            listSize = rs.getNumRecords();
            if (listSize < (recordIndex - 1)) {
                // Добавляем пустые ячейки, чтобы заполнить запись
                byte[] b = " ".getBytes();
                for (int i = listSize; i < (recordIndex - 1); i++) {
                    rs.addRecord(b, 0, b.length);
                }
                rs.addRecord(data, 0, data.length);
            } else {
                if (listSize == (recordIndex - 1)) {
                    // Добавляем новую запись в хранилище
                    rs.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns "i. name" labels for records 1 to n, or null if the store cannot be opened. A record
     * that fails the version check or cannot be read ends the loop, and its slot and every later
     * slot stay null.
     */
    public static String[] getRecordNames(String storeStr) {
        RecordStore rs = null;
        int i = 0;
        int listSize;
        String[] lst = null;
        byte[] brec;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;


        try {
            rs = RecordStore.openRecordStore(storeStr, Settings.VENDOR_DB,
                    Settings.SUIT_NAME);
        } catch (Exception e) {
        }
        if (rs == null) {
            try {
                rs = RecordStore.openRecordStore(storeStr, true, RecordStore.AUTHMODE_ANY, true);
            } catch (Exception e) {
            }
        }

        if (rs == null) {
            return lst;
        }
        // Открыли хранилище
        try {
            listSize = rs.getNumRecords();
            lst = new String[listSize];

            for (i = 1; i <= listSize; i++) {
                brec = rs.getRecord(i);

                // считали число
                bais = new ByteArrayInputStream(brec);
                dis = new DataInputStream(bais);
                int recversion = dis.readInt();
                if (recversion != Settings.VERSION_DB) {
                    throw new Exception();
                }


                // The label number is the 1-based record id, so the array slot is i - 1.
                lst[i - 1] = (Integer.toString(i) + ". " + dis.readUTF());
                dis.close();
                bais.close();
                dis = null;
                bais = null;
                brec = null;
                System.gc();
            }
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return lst;
    }

}
