package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

/**
 * Builds pages by ID on first request and keeps each in a table until it is released. A page stays
 * one shared instance while it is cached.
 */
public abstract class DisplayCache {

    /**
     * Shared fonts are created once, when the class loads, and used by every page.
     */
    public static Font smallFont = Font.getFont( javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static Font mediumFont = Font.getFont( javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    
    /*
        Cached pages by boxed page ID
    */
    private Hashtable pages;
    
    public DisplayCache() {
        
        // Create cache of pages
        pages = new Hashtable();
    
    }
    
    /*
        Create the screen for a page ID. Override it to extend the list of screens.
        
        @param    pageId    Page ID
        @return             New screen or null if the ID is unknown
    */
    public Page createPage( short pageId ) throws Exception {
    
        // IDs not listed here return null. Subclasses override this method to add screens.
        switch( pageId ) {
        
            case 2:
                              
                return new ImAlert( (short) 2, 
                                      Strings.store.getString( (short) 1141 ),
                                      buildBaseUrl( null ), 
                                      ImageLoader.getCachedImage( App.getInstance().mode ), null );
                
            case 3:
            
                return new ImAlert( (short) 3, 
                                      (short) 1066, 
                                      (short) 1067, 
                                      (short) 1068, AlertType.ERROR, Alert.FOREVER );
            
            case 4:
            
                return new ImAlert( (short) 4, 
                                      (short) 1065, 
                                      null, 
                                      (short) 1075, AlertType.ERROR, Alert.FOREVER );
            
            case 5:
                
                return new TaskProgressScreen( (short) 5, false );
                
            case 6:
                
                return new TaskProgressScreen( (short) 6, true );
            
            case 7:
            
                return new ImAlert( (short) 7, 
                                      (short) 1061, 
                                      (short) 1062, 
                                      (short) 1060, AlertType.INFO, AppEnvironment.defaultPageWidth );

            case 9:
            
                return new ImAlert( (short) 9, 
                                      (short) 1056, 
                                      (short) 1057, 
                                      (short) 1122, AlertType.INFO, AppEnvironment.defaultPageWidth );
                                      
            case 10:
            
                return new ImAlert( (short) 10, 
                                      (short) 1058, 
                                      (short) 1059, 
                                      (short) 1122, AlertType.INFO, AppEnvironment.defaultPageWidth );

            case 12:
            
                return new InfoScreen();

            case 14:
            
                return new ImAlert( (short) 14, 
                                      (short) 1076, 
                                      (short) 1077, 
                                      (short) -1, AlertType.INFO, AppEnvironment.defaultPageWidth );

            case 16:
            
                return new ImAlert( (short) 16, 
                                      (short) 1070, 
                                      (short) 1071, 
                                      (short) 1069, AlertType.INFO, AppEnvironment.defaultPageWidth );

            // IDs 17 and 18 build the same page, and it reports ID 18.
            case 17:
            case 18:
            
                return new ImAlert( (short) 18, 
                                      (short) 1072, 
                                      (short) 1073, 
                                      (short) -1, AlertType.INFO, AppEnvironment.defaultPageWidth );

            case 19:

				return new TimedAlert( (short) 19, 							    	  
									   (short) 1066,
									   (short) 1067,
									   (short) 1075, 
									   AlertType.ERROR, Alert.FOREVER);

            case 20:

                return new TaskProgressScreen( (short) 20, true );

            case 21:
                
                return new TaskProgressScreen( (short) 21, true );

        }
        
        return null;
    
    }
    
    /*
        ID of the start page, used when -1 is requested
    */
    public abstract short getStartId();
            
    /*
        Handle initialization after the cache was cleared
        
        @throws     Exception
    */
    public void onInit() throws Exception { }
    
    /**
     * A new Short is made on each call. Lookups still match, because Hashtable compares keys with
     * equals and hashCode.
     */
    public static final Short boxId( short cacheId ) {
    
        return new Short( cacheId );
    
    }
    
    /*
        Replace the navigator's screen with the cached page of the same kind
        
        @param    navigator    Intent for new page to display
    */
    public final void resolveForm( BackgroundTask2 navigator ) {

        // A null screen leaves the navigator untouched. Otherwise the screen is swapped for the
        // cached page of the same kind, so the cached page must also be a StateHolder.
        if( navigator.callback != null ) {

            // Set from cache or create cached page
            navigator.callback = (StateHolder) getPage( navigator.callback.getKind() );

        }
        
    }
    
    /*
        Retrieve cached page
        
        @param    pageId    Page ID
        @return             Cached page or null
    */
    public final Page getCached( short pageId ) {
    
        return (Page) pages.get( boxId( pageId ) );
    
    }
    
    /*
        Get page from the cache, creating it when not cached yet
    */
    public final Page getPage( short pageId ) {
        
        // -1 is mapped before the lookup, so the start page is cached under its real ID and never
        // under -1.
        try {
        
            // -1 means the start page
            if( pageId == -1 ) pageId = getStartId();
    
            Short pageIdBox = boxId( pageId ); Page page = (Page) pages.get( pageIdBox );
    
            // Is not loaded yet?
            if( page == null ) {
            
                // Create the screen
                pages.put( pageIdBox, page = createPage( pageId ) );
            
            }
                
            return page;
        
        } catch( Exception e ) {
        
            // The message carries the resolved ID, so a failed start page shows its real ID, not
            // -1.
            String info = "[Displayable] ID:" + pageId + " " + e.getMessage();

            RuntimeException controllerError = new RuntimeException( info );

            // The error is reported under the start ID, then rethrown unchecked so callers need no
            // throws clause.
            App.getInstance().registry.reportError( getStartId(), controllerError, null );
    
            throw controllerError;
        
        }
    
    }
    
    /*
        Release all cached pages
        
        @param    reinitialize    Call onInit afterwards
    */
    public final void clearAll( boolean reinitialize ) throws Exception {
    
        // The registry is reset before any page is released.
        App.getInstance().registry.reset();
    
        // Clear cache
        Enumeration keys = pages.keys();
        
        // Release all pages
        while( keys.hasMoreElements() ) releaseEntry( (Short) keys.nextElement(), null );
        
        // Call the virtual method
        if( reinitialize ) onInit();
        
    }

	
    /*
        Release all cached pages, ignoring errors
    */
    public final void clearQuietly() {
        
		// Any failure, from the registry reset or from releasing a page, is dropped here. onInit
		// is never called, because false is passed.
		try {
			
			// Clear cache
			clearAll( false );
		
        } catch( Exception e ) {} 
    
    }
	
	
    /*
        Release single page
        
        @param    Page ID
        @param    Later page
    */
    public final void release( short pageId, Navigator navigator ) {
    
        Short pageIdBox = boxId( pageId );
    
        Page displayable = (Page) pages.get( pageIdBox );
    
        // A missing or locked page is left alone. A failing dispose still removes the entry.
        if( displayable == null || displayable.isLocked() ) return;

        try {
        
            displayable.leave();
        
            // Remove from cache
            pages.remove( pageIdBox );
        
        } catch( Exception e ) {
        
            pages.remove( pageIdBox );
        
        }
    
    }
    
    /*
        Release single page
        
        @param    Page ID
        @param    Later page
    */
    public final void releaseEntry( Short pageId, Navigator navigator ) {
    
        // Same rules as release(), for a key that is already boxed. The entry is removed in
        // finally even when dispose throws.
        Page displayable = (Page) pages.get( pageId );
    
        if( displayable == null || displayable.isLocked() ) return;

        try {
        
            displayable.leave();
        
        } catch( Exception e ) {
        
        
        } finally {

			// Remove anyway
			pages.remove( pageId );
		
		}

    
    }
    
    /*
        Compose common diagnostic report
    */
    public static final String buildBaseUrl( String stacktrace ) {
    
        // Layout is: app name, optional stack trace, version line, optional language line, then
        // the system report. Example with no stack trace: name, separator, text 1074 plus version,
        // separator, report.
        String message = App.getInstance().appName;
    	
		if( stacktrace != null ) {
		
			// Extra text
			message += Strings.lineSeparator; message += stacktrace;
		
		}
    
        message += Strings.lineSeparator;
        
        // Configuration
        message += Strings.store.getString( (short) 1074 ); message += ((AppEnvironment) Strings.instance).getVersion();
        
        // End of configuration
        message += Strings.lineSeparator;
        
        // Language, if set
        if( App.getInstance().language != null )
        { message += App.getInstance().language; message += Strings.lineSeparator; }

        // Global environment values
        message += AppEnvironment.buildSystemReport();
        
        return message;
        
    }
	
	/*
		Create an alert with the diagnostic report and optional extra text
	*/
	public static ImAlert createAlert( String stacktrace, String imagePath ) throws IOException {

		// The text starts from the alert's own string. It gets the same version and language lines
		// as buildBaseUrl, but no system report, and adds an optional image-path section.
		ImAlert alert = new ImAlert( (short) 1, 
										 App.getInstance().appName, 
										 App.getInstance().appName, 
										 ImageLoader.getCachedImage( App.getInstance().mode ), null );
		
		String message = alert.getString();

		if( stacktrace != null ) {
		
			// Extra text
			message += Strings.lineSeparator; message += stacktrace;
		
		}
    
        message += Strings.lineSeparator;
        
        // Configuration
        message += Strings.store.getString( (short) 1074 ); message += ((AppEnvironment) Strings.instance).getVersion();
        
        // End of configuration
        message += Strings.lineSeparator;
        
        // Language, if set
        if( App.getInstance().language != null )
        { message += App.getInstance().language; message += Strings.lineSeparator; }
		
		if( imagePath != null ) {
		
	        // Caption
			message += Strings.lineSeparator; message += Strings.store.getString( (short) 1006 );

	        // Text
			message += Strings.lineSeparator; message += imagePath;

		}
		
		// Put enriched text
		alert.setString( message ); 
		// Set the time
		alert.setTimeout( AppEnvironment.defaultPageWidth );
		// Return result
		return alert;
		
	}


    // The other names callers use for the same cache operations.

    public final Page findPage( short pageId ) {
        return getCached( pageId );
    }

    public final Page loadPage( short pageId ) {
        return getPage( pageId );
    }

    public final void dispatch( short pageId, BackgroundTask2 navigator ) {
        release( pageId, null );
    }

    public final void prepare( short pageId, BackgroundTask2 navigator ) {
        release( pageId, null );
    }

    /**
     * Only clearing is supported: the cached page for the ID is released, whatever page is given.
     */
    public final void putScreen( short pageId, Page page ) {
        release( pageId, null );
    }
}
