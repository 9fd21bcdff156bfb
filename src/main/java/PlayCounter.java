import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Counter saved to RMS, compared against a threshold. The third constructor argument is not
 * stored.
 */
public final class PlayCounter {
   
    byte      threshold;    // 횟수 제한
    byte      count;        // 현재 횟수
    String    storeName;
    String[]  messages;

    public PlayCounter(String storeName, byte threshold, byte size, String[] messages) {
        this.messages = messages;
        this.threshold = threshold;
        count = 0;
        this.storeName = storeName;
    }

    public final boolean recordAndCheck() {
        ++count;
        try {
            // The store is deleted and created again, so it always holds a single record with id
            // 1. The loader in RacerCanvas relies on this.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException ex1) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data;
            (data = new byte[1])[0] = count;
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex2) {
        }
        // True once count reaches the threshold. A threshold of 0 or below is always reached.
        if (count >= threshold) {
            return true;
        }
        return false;
    }

    public final boolean isAvailable() {
        if (count >= threshold) {
            return true;
        }
        return false;
    }
}
