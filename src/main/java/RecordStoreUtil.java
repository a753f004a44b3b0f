/**
 * Helpers for MIDP RecordStore that each open a named store, do one operation and close it. Every
 * helper catches any exception, prints its stack trace and returns a quiet result: nothing for
 * resets and writes, null for reads, the count so far for counts.
 */
public final class RecordStoreUtil {
    public final void resetStore(String name) {
        try {
            // Deletes the named store if it is listed, then recreates it, so afterwards the store
            // exists with no records.
            String[] list = javax.microedition.rms.RecordStore.listRecordStores();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].equals(name)) {
                        try {
                            String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
                            for (int j = 0; j < stores.length; j++) {
                                if (stores[j].equals(name)) {
                                    javax.microedition.rms.RecordStore.deleteRecordStore(name);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            javax.microedition.rms.RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] readRecord(String recordStoreName, int recordId, int offset, int length) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, false);
            byte[] record = rs.getRecord(recordId);
            // Holds length + 1 bytes from the record start, so length 4 returns bytes 0 to 4; a
            // shorter record makes arraycopy throw and null is returned.
            byte[] head = new byte[length + 1];
            System.arraycopy(record, 0, head, 0, head.length);
            rs.closeRecordStore();
            // Length zero returns the whole record instead.
            if (length == 0) {
                return record;
            }
            return head;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeRecord(String recordStoreName, int recordId, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, true);
            // setRecord replaces an existing record id; an unknown id throws and nothing is
            // written.
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getRecordCount(String recordStoreName) {
        int numRecords = 0;
        try {
            // Opening with create true makes an empty store if none exists, giving a count of 0.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, true);
            numRecords = rs.getNumRecords();
            rs.closeRecordStore();
            return numRecords;
        } catch (Exception e) {
            e.printStackTrace();
            return numRecords;
        }
    }
}
