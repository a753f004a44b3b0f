public final class RecordStoreUtil {
    public final void resetStore(String name) {
        try {
            String[] list = javax.microedition.rms.RecordStore.listRecordStores();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].equals(name)) {
                        String storeName = name;
                        try {
                            String[] list2 = javax.microedition.rms.RecordStore.listRecordStores();
                            for (int i2 = 0; i2 < list2.length; i2++) {
                                if (list2[i2].equals(storeName)) {
                                    javax.microedition.rms.RecordStore.deleteRecordStore(storeName);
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
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public static byte[] readRecord(String recordStoreName, int recordId, int offset, int length) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, false);
            byte[] record = rs.getRecord(recordId);
            byte[] record2 = new byte[length + 1];
            System.arraycopy(record, 0, record2, 0, record2.length);
            rs.closeRecordStore();
            if (length == 0) {
                return record;
            }
            return record2;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeRecord(String recordStoreName, int recordId, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, true);
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getRecordCount(String recordStoreName) {
        int numRecords = 0;
        try {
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
