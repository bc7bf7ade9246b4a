package unnamed;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

    /*  Wrapper for records of an RMS store
    */
    public final class RecordStoreHelper implements RecordListener {

        /*
            Cache of records
        */
        private RecordCache recordCache;

        /*
            Active RMS store
        */
        public RecordStore store;

        /*
            Name of record store
        */
        public String storeName;

        /*
            Limit of records
        */
        public int maxRecords = -1;

        /*
            Create store if it is not present
        */
        private boolean createIfMissing = true;
    
        /**
         * Passed to RecordCache when the store is opened.
         */
        private boolean sortRecords = false;
    
        public static String CACHE_KEY = "use-rms-cache", SORT_KEY = "use-rms-sort", KEEP_UPDATED_KEY = "use-rms-keep-updated";
    
        public static boolean cacheEnabled = true, sortEnabled = true, keepUpdated = true;
    
        /*  Get description of RMS error
        
            @param     e    RMS exception
            @return         Description of an RMS error
        */
        public static String describeError( Exception e ) {
    
            // Each listed subclass gets its own localized text. Any other exception keeps its own
            // message, which may be null.
            String message;
            
            if (e instanceof InvalidRecordIDException) message = App.store.getString( (short) 7003 );
            else if (e instanceof RecordStoreNotFoundException) message = App.store.getString( (short) 7006 );
            else if (e instanceof RecordStoreNotOpenException) message = App.store.getString( (short) 7005 );
            else if (e instanceof RecordStoreFullException) message = App.store.getString( (short) 7004 );
            else message = e.getMessage();
            
            return message;
                
        }

        /*  Create wrapper for RMS
        
            @param    storeName  Name of record store
        */
        public RecordStoreHelper( String storeName, boolean sortRecords ) {
        
            this.storeName = storeName; this.sortRecords = sortRecords;

        }

        /**
         * The listener callbacks do nothing. This class never registers itself with the store.
         */
        public final void recordAdded( RecordStore store, int id ) { }
    
        public final void recordChanged( RecordStore rs, int id ) { }
    
        public final void recordDeleted (RecordStore rs, int id ) { }
    
        /*  Check whether store is open
        
            @return  True if is open
        */
        public final boolean isOpen() { return ( store != null ); }

        /*
            Open (create) RMS of given name
        */
        public final void open() throws RecordStoreException {
    
            // Calling open again while open keeps the existing store and cache. With
            // createIfMissing set, a missing store is created.
            try {

				// Open or create
				if( store == null ) {
				
					// Create or open the RMS
					store = RecordStore.openRecordStore( storeName, createIfMissing );
			
					// Create new cache
					recordCache = new RecordCache( store, sortRecords );
				
				}
            
            } catch( RecordStoreException e ) {
            
                throw new RecordStoreException( describeError( e ) );
            
            }
         
        }

        /*
            Reset the cache (internal method)
        */
        private void closeCache() throws RecordStoreException {
    
            // Setting store to null makes isOpen() report false once the cache is cleared.
            try {
            
                // Destroy the cache
            	if( recordCache != null )

					recordCache.clearCache();
            
                // Reset the store
                store = null;
            
            } catch( IOException e ) {

                throw new RecordStoreException( describeError( e ) );
            
            }
            
        }
    
        /*  Close RMS
        */
        public final void close() throws RecordStoreException {
    
            try {
        
                if( store != null ) {
        
                    // The store is closed before the cache is cleared. If closing throws, both are
                    // kept.
                    store.closeRecordStore();

                    // Clear cache
                    closeCache();
        
                }
                
            } catch( RecordStoreException e ) {
        
                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }

        /*  Close and delete RMS permanently
        */
        public final void delete() throws RecordStoreException {
    
            try {
            
                if( store != null ) {
            
                    // The handle is closed first, because RMS refuses to delete a store this
                    // MIDlet still has open.
                    store.closeRecordStore();
                    
                    // Reset the store
                    store = null;
        
                }
    
                // Delete the store
                RecordStore.deleteRecordStore( storeName );
            
            } catch( RecordStoreException e ) {
        
                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }
    
        /*  Check whether a store with this name exists
        
            @param    storeName    Store name
            @return   True         If possible to open store with this name
        */
        public static boolean exists( String storeName ) throws RecordStoreException {
    
            // Probes without creating. Any RecordStoreException, not only a missing store, counts
            // as absent.
            boolean exists = true;
        
            try {
                RecordStore probe = RecordStore.openRecordStore( storeName, false );
                probe.closeRecordStore();
            
            } catch( RecordStoreException e ) { exists = false; }
    
            return exists;
            
        }

        /*  Delete store with given name, ignoring a missing store
        
            @param     storeName   Store name to delete
        */
        public static void deleteStore( String storeName ) throws RecordStoreException {
                
            try {
                    
                // A missing store is not an error here. That catch must stay before the general
                // one, since it is a subclass.
                RecordStore.deleteRecordStore( storeName );
                
            } catch( RecordStoreNotFoundException notFound ) { }
            catch( RecordStoreException core ) { throw new RecordStoreException( describeError( core ) ); }
            
        }

        /* Save session as new record and return its ID
        
            @param     session  Session holding the data
            @return             ID of the new record
        */
        public final int addRecord( StorageSession session ) throws RecordStoreException {
        
            try {

                // Check if reached the record limit
                if( maxRecords != -1) {

                    int nRecords = store.getNumRecords();

                    if( nRecords >= maxRecords)

                        throw new RecordStoreException( App.store.getString( (short) 7002 ) + maxRecords);

                }

				// The session's writer is reused when present; otherwise this store is wrapped.
				// The session is opened before the save, and id -1 asks for a new record.
				RecordStoreWriter swriter = session.store;

				if( swriter == null ) { 

					// Wrap store
					swriter = session.wrapStore( store );

				} 

				// Start saving
				session.open();

				// Save as new record
				return swriter.saveRecord( -1 );
            
            } catch( Exception e ) {

                // The limit error passes through describeError too, which keeps its message.
                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }

        /* Delete a record
        
            @param    id    ID of record
        */
        public final void deleteRecord( int id ) throws RecordStoreException {
    
            try {
            
                store.deleteRecord( id );
            
            } catch( RecordStoreException e ) {

                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }

        /*
            Load record into the session
        
            @param    id         ID of record
            @param    session    Session receiving the data
        */
        public final void writeRecord( int id, StorageSession session ) throws RecordStoreException {

            // Loads from the record cache, not directly from the store. The session is then marked
            // unsynced.
            try {

                // Get data stream
                RecordReader sreader = session.stream;

                if( sreader == null ) { 

                    // Wrap cache
                    sreader = session.wrapStream( recordCache );

                } 

                // Load the record
                sreader.loadRecord( id );

				// Force re-sync
				session.setSynced( false );
                
            } catch( Exception e ) {
            
                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }

        /*
            ID of first available record
        
            @return   Id of first record or -1 if there are none
        */
        public final int getFirstRecordId() throws RecordStoreException {

            try {

                // With no comparator, RMS enumeration order is not defined. "First" means first in
                // that order, not the lowest ID.
                RecordEnumeration records = enumerate( null, null );

                try {

                    // Store is empty
                    if( !records.hasNextElement() ) { return -1; }

                    // Return id of the record
                    return records.nextRecordId();

                } finally { records.destroy(); }

            } catch (RecordStoreException e) {

                throw new RecordStoreException( describeError( e ) );

            }

        }

        /* Save session into an existing record
        
            @param    id        ID of record to save
            @param    session   Session holding the data
        */
        public final void deleteIndexed( int id, StorageSession session ) throws RecordStoreException {
        
            try {

                // Same steps as addRecord, but it overwrites the given record ID and has no limit
                // check.
                RecordStoreWriter swriter = session.store;

                if( swriter == null ) { 

                    // Wrap store
                    swriter = session.wrapStore( store );

                } 

                // Start saving
                session.open();
            
                // Save into the record
                swriter.saveRecord( id );
            
            } catch( Exception e ) {

                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }    
    
        /* Number of currently saved records
        
            @return    Number of records in store
        */
        public final int getRecordCount() throws RecordStoreException {
    
            try {
    
                // Needs an open store. When closed, the null store fails and is wrapped like any
                // other error.
                return store.getNumRecords();
            
            } catch( Exception e ) {

                throw new RecordStoreException( describeError( e ) );
            
            }
    
        }

        /*  Get enumeration of records
        
            @param    filter    Record filter
            @param    comparator  Record comparator
            @return    Enumeration of record ID's
        */
        public final RecordEnumeration enumerate( RecordFilter filter, RecordComparator comparator ) throws RecordStoreException {
    
            try {
            
                // false gives a snapshot that does not follow later store changes.
                return store.enumerateRecords( filter, comparator, false );
            
            } catch ( Exception e ) {

                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }
    
    
        /*  Get enumeration of records that is kept updated
        
            @param    filter    Record filter
            @param    comparator  Record comparator
            @return    Enumeration of record ID's
        */
        public final RecordEnumeration enumerateDescending( RecordFilter filter, RecordComparator comparator ) throws RecordStoreException {
    
            try {
            
                // true asks RMS to keep the enumeration in step with store changes. Order comes
                // only from the comparator.
                return store.enumerateRecords( filter, comparator, true );
            
            } catch ( Exception e ) {

                throw new RecordStoreException( describeError( e ) );
            
            }
        
        }


        /*   Delete the contents of RMS
        */
        public final void deleteAll() throws RecordStoreException {
    
            RecordEnumeration records = null;
            int id = 0;
    
            try {
            
                // The snapshot still holds every returned ID, so deleting while iterating does not
                // skip records.
                records = store.enumerateRecords( null, null, false );

                while( records.hasNextElement() ) {

                    id = records.nextRecordId();
                    store.deleteRecord( id );

                }

            } catch( Exception e ) {

                throw new RecordStoreException( describeError( e ) );
            
            } finally {

                // Runs even when a delete fails.
                if( records!= null ) records.destroy();
            
            }

        }

}
