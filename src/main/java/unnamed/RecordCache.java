/*
 * Wraps a MIDP RecordStore and can cache one DataInputStream per record id, so while caching is on
 * a record's bytes are read from the store at most once. readStream returns the cached stream, or
 * copies the record into a byte array and caches a stream over it. clearCache closes the cached
 * streams and turns caching off.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordCache {
    public RecordStore store;
    // Record id -> stream over that record's bytes; null when caching is off.
    private Hashtable streams;

    public RecordCache(RecordStore store, boolean caching) {
        this.store = store;
        if (caching) {
            streams = new Hashtable<>();
        }
    }

    public final boolean isCaching() {
        if (streams != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets streams to null after closing them, so isCaching reports false from then on.
     */
    public final void clearCache() throws IOException {
        if (streams != null) {
            Enumeration enumeration = streams.elements();
            while (enumeration.hasMoreElements()) {
                ((DataInputStream) enumeration.nextElement()).close();
            }
            streams.clear();
            streams = null;
        }
    }

    /**
     * Later calls for the same id return the same stream object, so its read position carries over
     * between callers.
     */
    public final DataInputStream readStream(int index) throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException, IOException {
        Integer integer = new Integer(index);
        DataInputStream stream;
        if ((stream = (DataInputStream) streams.get(integer)) == null) {
            byte[] data = new byte[store.getRecordSize(index)];
            store.getRecord(index, data, 0);
            stream = new DataInputStream(new ByteArrayInputStream(data));
            streams.put(integer, stream);
        }
        return stream;
    }
}
