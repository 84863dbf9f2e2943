/*
 * Checks RMSSupport's record store helpers on stores of their own. Records carry a name header
 * from putRecHeader, and a record written past the end of a store is preceded by padding records.
 * putRecordDB rewrites an existing record while crtRecordDB keeps it, and stores are listed with
 * numbered names.
 */
package Main;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import Structs.RecordDB;
import Utilities.RMSSupport;

public class RMSSupportTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * A record is the header for name followed by one big-endian int, so the int's low byte sits 3
     * bytes after the header.
     */
    static byte[] record(String name, int value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        RMSSupport.putRecHeader(out, name);
        out.writeInt(value);
        return bytes.toByteArray();
    }

    @Test
    public void aRecordPastTheEndIsPaddedAndReadBackPastItsHeader() throws Exception {
        assertTrue(RMSSupport.putRecordDB("TestStore", 3, record("Third", 33)));
        RecordDB third = new RecordDB(3);
        // getRecordDB fills the RecordDB and returns the header length, or -1 when there is
        // nothing to read; for "Third" the length is 4 + 2 + 5 = 11.
        int header = RMSSupport.getRecordDB("TestStore", third);
        assertEquals(4 + 2 + "Third".length(), header);
        assertEquals("Third", third.nameRecord);
        assertEquals(33, third.dataRecord[header + 3]);

        assertEquals("a padding record has no header", -1, RMSSupport.getRecordDB("TestStore", new RecordDB(1)));
        assertEquals("no such record", -1, RMSSupport.getRecordDB("TestStore", new RecordDB(4)));

        assertTrue(RMSSupport.putRecordDB("TestStore", 3, record("Third", 34)));
        RMSSupport.getRecordDB("TestStore", third);
        assertEquals("rewritten", 34, third.dataRecord[header + 3]);
        RMSSupport.crtRecordDB("TestStore", 3, record("Third", 35));
        RMSSupport.getRecordDB("TestStore", third);
        assertEquals("crtRecordDB keeps an existing record", 34, third.dataRecord[header + 3]);
    }

    @Test
    public void recordNamesAreNumbered() throws Exception {
        RMSSupport.putRecordDB("Names", 1, record("One", 1));
        RMSSupport.crtRecordDB("Names", 2, record("Two", 2));
        // Each name is prefixed with its record number and a dot.
        assertArrayEquals(new String[] {"1. One", "2. Two"}, RMSSupport.getRecordNames("Names"));
    }
}
