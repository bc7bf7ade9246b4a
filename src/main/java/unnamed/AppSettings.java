/*
 * A key-value settings cache stored as a single record in a MIDP record store named after the
 * MIDlet. Lookups check the cache first, then the MIDlet's application properties, and cache any
 * property they find. Each put goes through `put2`, which marks the cache dirty only on a real
 * change; `save` writes when the cache is dirty or a save is forced. The constructor runs `load`
 * once, and both `load` and `save` wrap the cache in a `StorageSession` subclass whose `open`
 * writes entries and whose `setSynced` reads them back in the same order. `close` releases the
 * store and drops the cache, after which lookups and puts throw.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public final class AppSettings 
{
	/**
	 * Static accessor so the anonymous `StorageSession` subclasses can reach this instance's
	 * cache; it returns the live table itself.
	 */
	public static Hashtable cacheOf(AppSettings settings)
	  { return settings.cache; }
	private StorageSession store;
	private Hashtable cache = new Hashtable();
	/**
	 * Set by `put2` when a value changes; cleared by `load` and `save`.
	 */
	private boolean dirty = false;
	/**
	 * Becomes `MIDlet-Name` plus "-params"; a missing name yields "null-params", since
	 * `StringBuffer` appends null as "null".
	 */
	private String storeName = "";
	/**
	 * Tag bytes written before each stored value. `TYPE_BYTES` tags `DateTime` values and
	 * `TYPE_RECORD` tags `Decimal` values, and `open` and `setSynced` must agree on every tag.
	 */
	public static int TYPE_STRING = 0;
	public static int TYPE_BOOLEAN = 1;
	public static int TYPE_INTEGER = 2;
	public static int TYPE_LONG = 3;
	public static int TYPE_BYTES = 4;
	public static int TYPE_RECORD = 5;
	/**
	 * Source of fallback values; when it is null, `lookup` consults only the cache.
	 */
	public MIDlet midlet;

	private final synchronized Object lookup(final String key)
	{
		Object obj;
		// On a cache miss the application property is fetched and cached as a String, which is why
		// the getters accept either a String or a typed value. Missing keys aren't cached, so they
		// are looked up again on every call.
		if (((obj = this.cache.get(key)) == null) && (this.midlet != null))
    	 {
    		 if((obj = this.midlet.getAppProperty(key)) != null)
    			 this.cache.put(key, obj);
    	 }
    	 return obj; 
	}

	// return value obtained by key.
	public final Boolean getBoolean(final String _case,
			final Boolean _bool_lit_true)
	{
		Object obj;
		if ((obj = lookup(_case)) != null)
	     {
			 if (((obj instanceof String)))
	         {
				 String s;
		         // Only the exact text "true" maps to `TRUE`; "TRUE" or "yes" give `FALSE`.
		         if ((s = (String)obj).equals("true"))
		            return App.TRUE; 
		         else
		            return App.FALSE;	
	         }	
			 else
				 return (Boolean)obj;
	     }
		 else
		 {
			 return _bool_lit_true;
		 }
	}
	
	 // return integer value obtained by key.
	 public final Integer getInteger(final String key,
				final Integer defaultValue)
	 {
			Object obj;
			if ((obj = lookup(key)) != null)
		     {		     
				 if (((obj instanceof String)))
		         {					
					 // Text that isn't a number, such as "12a", throws `NumberFormatException`.
					 // The parsed `Integer` isn't written back, so a String entry is parsed on
					 // each call.
					 return Integer.valueOf((String)obj);	
		         }	
				 else
				 {
					 return (Integer)obj;
				 }
		     }
			 else
			 {
				 return defaultValue;
			 }
	 }
		
	 // get the string from key.
	 public final String getString(final String key, 
			   final String defaultValue)
	 {		
  		final Object obj;
  		if((obj = lookup(key)) != null)
  		{
  			// A key holding a non-String value fails this cast.
  			return (String) obj;
  		}
  		else
  		{
  			return defaultValue;
  		}
	 }
		
	// Constructor.
	public AppSettings(final MIDlet midlet) throws RecordStoreException
	{
		this.midlet = midlet;
		
		this.storeName = new StringBuffer().append(
				     midlet.getAppProperty("MIDlet-Name")).
				     append("-params").toString();
		// Runs during construction, so any `RecordStoreException` from reading the store
		// propagates out of the constructor.
		load();
	}	
	
    
	// close the store.
	public final void close()
	{
		if(this.store != null)
		{
			// The cache is set to null afterwards, so `close` must be the last call made on this
			// object.
			this.store.closeQuietly();	
		}
		this.store = null;
		this.cache.clear();
		this.cache = null;		
	}
	
	// acquires access to persistent store to reload the cache.
    private final synchronized void load() throws RecordStoreException
    {
    	this.dirty = false;
    	// Clears the cache before reading, so the stored record replaces all in-memory values.
    	this.cache.clear();
    	
    	// Layout: entry count, then for each entry the key, one type byte and the value.
    	// setSynced must read back in exactly this order, and save uses the same layout.
    	this.store = new StorageSession(1){

    		// write internal state.
            public final void open() throws IOException
            {
            	Object value;
            	
            	// Layout: an int entry count, then for each entry a UTF key, one type byte and the
            	// value.
            	super.store.writeInt(cacheOf(AppSettings.this).size());
             	 for(Enumeration keys = cacheOf(AppSettings.this).keys();
             		 keys.hasMoreElements();)
             	 {
             		String key;
             		super.store.writeUTF(key = (String) keys.nextElement());
             		value = cacheOf(AppSettings.this).get(key);
             		
             		if(value instanceof String)
             		{
             			super.store.writeByte(TYPE_STRING);
             			super.store.writeNullableUTF((String) value);
             		}
             		else if(value instanceof Boolean)
             		{
             			super.store.writeByte(TYPE_BOOLEAN);
             			super.store.writeNullableBoolean((Boolean) value);
             		}
             		else if(value instanceof Integer)
             		{
             			super.store.writeByte(TYPE_INTEGER);
             			super.store.writeNullableInt((Integer) value);
             		}
             		else if(value instanceof Long)
             		{
             			super.store.writeByte(TYPE_LONG);
             			super.store.writeNullableLong((Long) value);
             		}                 		
             		else if(value instanceof DateTime)
             		{
             			super.store.writeByte(TYPE_BYTES);
             			super.store.writeNullableTimestamp((DateTime) value);
             		}
                     else if((value instanceof Decimal))
                     {
                    	 super.store.writeByte(TYPE_RECORD);
                    	 super.store.writeNullableRecordId((Decimal) value);                         
                     }             		             		
             	 }   
            }

            // set internal state.
            public final void setSynced(final boolean expandAll) throws IOException
            {                
            	// Reads the count, then each key, tag and value in the order `open` writes them; a
            	// tag matching no branch stores nothing for that key.
            	for(int i = 0, keys_size2 = stream.readInt(); i < keys_size2; i++)
            	{
            		final String key = stream.readUTF();  
            		
                    final byte value_type;
            		if((value_type = stream.readByte()) == TYPE_STRING)
            			cacheOf(AppSettings.this).put(key, stream.readNullableString());
            		else if(value_type == TYPE_BOOLEAN)
            			cacheOf(AppSettings.this).put(key, stream.readNullableBoolean());
            		else if(value_type == TYPE_INTEGER)
            			cacheOf(AppSettings.this).put(key, stream.readNullableInt());
                    else if(value_type == TYPE_LONG)
                		cacheOf(AppSettings.this).put(key, stream.readNullableLong());
                    else if(value_type == TYPE_BYTES)
                	    cacheOf(AppSettings.this).put(key, stream.readNullableLongRef());
                    else if(value_type == TYPE_RECORD)
                	    cacheOf(AppSettings.this).put(key, stream.readNullableIdRef());                			
            	} 
            	 
            }
            
            public final String toString() 
            {
            return cacheOf(AppSettings.this).toString();
            }
    		
    	};
    	{
    		RecordStoreHelper rs = null;
    		try
            {
    			(rs = new RecordStoreHelper(
    				     this.storeName, 
    				        false)).open();
    			// An empty store leaves the cache empty, so defaults and application properties
    			// apply. Otherwise record 1 is handed with the session to `writeRecord`.
    			if (rs.getRecordCount() != 0)
    			 {
    				rs.writeRecord(1, this.store);
    			 }
            }
            finally{
            	// Closes the session and the store on success or failure; an exception from
            	// closing the store is swallowed so it can't replace one thrown earlier.
            	if(this.store != null)
            		this.store.closeQuietly();
            	this.store = null;
            	if(rs != null)
            		try{rs.close();}catch(Exception e){}
            } 
    	}
	}
    
    // ensures any cached values are written to the underlying store.
    public final synchronized void save(final boolean forceSave) throws RecordStoreException
    {    	
	    // Returns without writing unless the cache is dirty or `forceSave` is true.
	    if(!this.dirty)
	    	if(!forceSave)
	    		return;
	    this.dirty = false;
	    
		RecordStoreHelper rs;
	    {
	      rs = null;
	      try {
	        rs = new RecordStoreHelper(this.storeName, false);
	        
	        // The same entry layout as `load`, so a record written here can be read back there.
	        this.store = 
	        	new StorageSession(1){

	        		// write internal state.
	                public final void open() throws IOException
	                {
	                	Object value;
	                	
	                	super.store.writeInt(cacheOf(AppSettings.this).size());
	                 	 for(Enumeration keys = cacheOf(AppSettings.this).keys();
	                 		 keys.hasMoreElements();)
	                 	 {
	                 		String key;
	                 		super.store.writeUTF(key = (String) keys.nextElement());
	                 		value = cacheOf(AppSettings.this).get(key);
	                 		
	                 		if(value instanceof String)
	                 		{
	                 			super.store.writeByte(TYPE_STRING);
	                 			super.store.writeNullableUTF((String) value);
	                 		}
	                 		else if(value instanceof Boolean)
	                 		{
	                 			super.store.writeByte(TYPE_BOOLEAN);
	                 			super.store.writeNullableBoolean((Boolean) value);
	                 		}
	                 		else if(value instanceof Integer)
	                 		{
	                 			super.store.writeByte(TYPE_INTEGER);
	                 			super.store.writeNullableInt((Integer) value);
	                 		}
	                 		else if(value instanceof Long)
	                 		{
	                 			super.store.writeByte(TYPE_LONG);
	                 			super.store.writeNullableLong((Long) value);
	                 		}                 		
	                 		else if(value instanceof DateTime)
	                 		{
	                 			super.store.writeByte(TYPE_BYTES);
	                 			super.store.writeNullableTimestamp((DateTime) value);
	                 		}
	                         else if((value instanceof Decimal))
	                         {
	                        	 super.store.writeByte(TYPE_RECORD);
	                        	 super.store.writeNullableRecordId((Decimal) value);                         
	                         }             		             		
	                 	 }   
	                }

	                // set internal state.
	                public final void setSynced(final boolean expandAll) throws IOException
	                {                
	                	for(int i = 0, keys_size2 = stream.readInt(); i < keys_size2; i++)
	                	{
	                		final String key = stream.readUTF();  
	                		
	                        final byte value_type;
	                		if((value_type = stream.readByte()) == TYPE_STRING)
	                			cacheOf(AppSettings.this).put(key, stream.readNullableString());
	                		else if(value_type == TYPE_BOOLEAN)
	                			cacheOf(AppSettings.this).put(key, stream.readNullableBoolean());
	                		else if(value_type == TYPE_INTEGER)
	                			cacheOf(AppSettings.this).put(key, stream.readNullableInt());
	                        else if(value_type == TYPE_LONG)
	                    		cacheOf(AppSettings.this).put(key, stream.readNullableLong());
	                        else if(value_type == TYPE_BYTES)
	                    	    cacheOf(AppSettings.this).put(key, stream.readNullableLongRef());
	                        else if(value_type == TYPE_RECORD)
	                    	    cacheOf(AppSettings.this).put(key, stream.readNullableIdRef());                			
	                	} 
	                	 
	                }
	                
	                public final String toString() 
	                {
	                return cacheOf(AppSettings.this).toString();
	                }
	        		
	        	};
	        rs.open();

	        // If the store already has records, record 1 is passed with the session to
	        // `deleteIndexed`; an empty store gets a new record through `addRecord`.
	        if (rs.getRecordCount() != 0) {
	         rs.deleteIndexed(1, store);
	        }
	        else {
	          rs.addRecord(store);
	        }
	      }
	      finally {
	        if (store != null) {
	          store.closeQuietly();
	        }
	        store = null;
	        if (rs != null) {
	          try{
	            rs.close();
	          }catch (Exception ignored){}
	        }
	      }
	    }
    }  	 
    
    // associates a value with key; marks the cache dirty when it changes.
    private synchronized void put2(String key, Object value)
    {
        // A null value removes the key, and marks the cache dirty only if the key was present.
        if (value == null) {
            if (cache.get(key) != null) {
              cache.remove(key);
              this.dirty = true;
            }
          }
          else {
            Object oldValue;
            if ((oldValue = cache.get(key)) == null) {
              this.dirty = true;
            }
            else if (!oldValue.equals(value)) {
              this.dirty = true;
            }

            cache.put(key, value);
          }
    }
    
    // associates boolean value with key.
    public final void putBoolean(final String key, final Boolean value)
    {
    	this.put2(key, value);
    }
	
    // associates integer value with key.
	public final void putInteger(final String key, final Integer value)
	{
	    this.put2(key, value);
	}	  
	
	// associates string value with key.
	public final void putString(final String key, final String value)
	{	
		this.put2(key, value);
	}
	
	/**
	 * Names SelectionScreen and PageController use for getString, putString, save and
	 * getInteger.
	 */
	public final String get(final String key, final String defaultValue)
	{
		// These four methods are aliases that delegate directly to `getString`, `putString`,
		// `save` and `getInteger`.
		return getString(key, defaultValue);
	}

	public final void set(final String key, final String value)
	{
		putString(key, value);
	}

	public final void commit(final boolean forceSave) throws RecordStoreException
	{
		save(forceSave);
	}

	public final int getInt(final String key, final Integer defaultValue)
	{
		// Unboxes the result, so a missing key with a null default throws `NullPointerException`.
		return getInteger(key, defaultValue).intValue();
	}

}
