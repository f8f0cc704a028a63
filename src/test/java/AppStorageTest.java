/*
 * Drives AppStorage through four open and close cycles on a settings store emptied before each
 * test, checking what a reopen sees: values written by commit() or close(true) come back, while a
 * change followed by close(false) is lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import cylalio.mobile.AppStorage;

/** Settings kept in the record store: what survives a close and a reopen. */
public class AppStorageTest {

    @Before
    public void cleanStore() throws Exception {
        MicroEmuTestSupport.start();
        MicroEmuTestSupport.deleteSettings();
    }

    @Test
    public void committedValuesSurviveReopenAndUncommittedOnesDoNot() throws Exception {
        // The store is empty here, so open() reads no record and both getters return their
        // defaults.
        AppStorage s = AppStorage.open(null);
        assertEquals(7, s.getInt("bbrank0", 7));
        assertTrue(s.getBoolean("snd", true));
        s.setInt("bbrank0", 1200);
        s.setInt("bbrank1", -3);
        s.setBoolean("snd", false);
        s.close(true);

        s = AppStorage.open(null);
        assertEquals(1200, s.getInt("bbrank0", 0));
        assertEquals(-3, s.getInt("bbrank1", 0));
        assertFalse(s.getBoolean("snd", true));
        s.setInt("bbrank0", 5);
        s.close(false); // dropped

        s = AppStorage.open(null);
        assertEquals(1200, s.getInt("bbrank0", 0));
        s.setBoolean("snd", true);
        s.commit(false);
        s.close(false); // already written by the commit

        s = AppStorage.open(null);
        assertTrue(s.getBoolean("snd", false));
        assertEquals(1200, s.getInt("bbrank0", 0));
        s.close(true);
        // After the first addRecord, commit() only overwrites record 1 through setRecord, so the
        // count stays at one.
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        assertEquals(1, rs.getNumRecords()); // one record holds every value
        rs.closeRecordStore();
    }
}
