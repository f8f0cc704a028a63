package cylalio.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Named settings kept in the MIDP record store. Every value lives in one record as key and int
 * pairs; changes stay in memory until commit().
 */
public final class AppStorage {

	private static final String STORE_NAME = "settings";

	private RecordStore store;
	private Hashtable values = new Hashtable();
	private boolean changed;

	private AppStorage() {
		}

	/**
	 * Opens the store, creating it on first use, and reads the saved values.
	 */
	public static final AppStorage open(MIDlet midlet) throws Exception {

		AppStorage s = new AppStorage();
		s.store = RecordStore.openRecordStore(STORE_NAME, true);

		if ( s.store.getNumRecords() > 0 ) {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(s.store.getRecord(1)));
			for ( int n = input.readInt(); n > 0; n-- ) {
				String key = input.readUTF();
				s.values.put(key, new Integer(input.readInt()));
				}
			}
		return s;
		}

	public final int getInt(String key, int defaultValue) {
		Integer v = (Integer) values.get(key);
		return v == null ? defaultValue : v.intValue();
		}

	public final void setInt(String key, int value) {
		values.put(key, new Integer(value));
		changed = true;
		}

	public final boolean getBoolean(String key, boolean defaultValue) {
		return getInt(key, defaultValue ? 1 : 0) != 0;
		}

	public final void setBoolean(String key, boolean value) {
		setInt(key, value ? 1 : 0);
		}

	/**
	 * Writes the values to the record store when something changed, or always when force is set.
	 */
	public final void commit(boolean force) throws Exception {

		if ( !changed && !force ) return;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeInt(values.size());
		for ( Enumeration e = values.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			output.writeUTF(key);
			output.writeInt(((Integer) values.get(key)).intValue());
			}
		byte[] data = bytes.toByteArray();

		if ( store.getNumRecords() == 0 ) store.addRecord(data, 0, data.length);
		else store.setRecord(1, data, 0, data.length);
		changed = false;
		}

	/**
	 * Closes the store, first committing pending changes when commitFirst is set.
	 */
	public final void close(boolean commitFirst) throws Exception {
		if ( commitFirst ) commit(false);
		store.closeRecordStore();
		}
	}
