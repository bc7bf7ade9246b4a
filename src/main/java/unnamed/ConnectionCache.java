/*
 * Keeps one RecordQuery per store name in a Hashtable, creating it on first request through the
 * subclass's createConnection and handing the same object back afterwards. getConnection can
 * demand a minimum status, read from the settings store under "<name>-status", before it opens the
 * connection. openConnection and closeConnection check the connection's depth around each open and
 * close, and the close that leaves the depth at 0 removes the connection from the cache.
 * removeConnection and closeAll drop entries regardless of depth.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public abstract class ConnectionCache {
    /**
     * Maps a store name to its cached RecordQuery; entries leave only through closeConnection,
     * removeConnection or closeAll.
     */
    private Hashtable cache = new Hashtable();

    public ConnectionCache() {
    }

    public abstract RecordQuery createConnection(String name, int mode) throws RecordStoreException;

    /**
     * The mode only matters when the connection is first created; a cached connection is returned
     * whatever mode is passed. A minStatus of -1 skips the status check. For example, minStatus 2
     * with a stored status of 1, or with no stored status, throws; the connection created in that
     * call stays cached.
     */
    public final RecordQuery getConnection(String name, int minStatus, boolean open, int mode) throws RecordStoreException {
        RecordQuery connection;
        if ((connection = (RecordQuery) this.cache.get(name)) == null) {
            connection = this.createConnection(name, mode);
            this.cache.put(name, connection);
        }

        // A stored status below the required one rejects the connection.
        Integer status;
        if (minStatus != -1) {
            if ((status = readStoredStatus(name)) == null) {
                throw new RecordStoreException(name + ":" + App.store.getText((short) 7001));
            }

            if (status.intValue() < minStatus) {
                throw new RecordStoreException(name + ":" + App.store.getText((short) 7001));
            }
        }

        if (open) {
            openConnection(connection);
        }

        return connection;
    }

    public static void openConnection(RecordQuery connection) throws RecordStoreException {
        // Opening is refused while the depth is non-zero, unless the connection reports
        // isDescending.
        if (!connection.isDescending() && connection.getDepth() != 0) {
            throw new RecordStoreException("Connection already exist:" + connection.getName() + "["
                    + connection.getDepth() + "]");
        } else {
            connection.openStore();
            connection.enter();
        }
    }

    public final void closeConnection(RecordQuery connection) throws RecordStoreException {
        if (connection.getDepth() != 1 && !connection.isDescending()) {
            throw new RecordStoreException("[MIDPSTGTStorageManager] Connection already exist:"
                    + connection.getName() + "[" + connection.getDepth() + "]");
        } else {
            // The store is closed, disposed and uncached only when exit leaves the depth at 0.
            connection.exit();
            if (connection.getDepth() == 0) {
                connection.closeStore();
                connection.dispose();
                this.cache.remove(connection.getName());
            }

        }
    }

    public final boolean removeConnection(String name) throws RecordStoreException {
        boolean removed = false;
        RecordQuery connection;
        if ((connection = (RecordQuery) this.cache.get(name)) != null) {
            // Unlike closeAll, this commits the connection before disposing it; false means no
            // connection was cached under the name.
            connection.closeStore();
            connection.commit();
            connection.dispose();
            this.cache.remove(connection.getName());
            removed = true;
        }

        return removed;
    }

    public final void closeAll() throws RecordStoreException {
        // Closes and disposes every cached connection without committing, then empties the cache.
        Enumeration connections = this.cache.elements();

        while(connections.hasMoreElements()) {
            RecordQuery connection;
            (connection = (RecordQuery) connections.nextElement()).closeStore();
            connection.dispose();
        }

        this.cache.clear();
    }

    public static Integer readStatus(String name, AppSettings settings) {
        // The key is the name plus "-status", so "orders" reads "orders-status"; null comes back
        // when the setting is absent.
        return settings.getInteger(name + "-status", (Integer) null);
    }

    public static Integer readStoredStatus(String name) throws RecordStoreException {
        return readStatus(name, AppEnvironment.settingsStore);
    }
}
