/*
 * A text-entry page that wraps the platform TextBox so the page cache and navigator can handle it
 * through the Page methods. The constructor looks up the title by string ID and adds the session's
 * about command only once the environment is initialized. Lifecycle hooks do nothing, and most
 * Page answers are fixed: transient, modal, never locked or disposed. The methods at the bottom
 * only forward to the first-set methods above them, so changing a getter or flag changes both
 * names.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/*  TextBoxScreen -- text box page
*/
public class TextBoxScreen extends TextBox implements Page {
	
    private String title = null;

    /*
        Screen flags
    */
    public boolean cancelable = true, enabled = true, focusable = true, selectable = true;
    
    /*
        ID of the page
    */
    public short pageId;
    
    /**
     * The title argument is a string ID that Strings.store resolves before the TextBox is built,
     * while text, maxSize and constraints go straight to the platform TextBox.
     */
    public TextBoxScreen( short id, short title, String text, int maxSize, int constraints ) {
    
        // Call super
        super( Strings.store.getString( title ), text, maxSize, constraints );
    
        // Set the ID of the page
        pageId = id;
    
        // Add exit command
        if( ((AppEnvironment) Strings.instance).initialized ) {
	        
            // This goes through attachCommand, so the command lands in addCommand with the
            // focusExempt flag unused.
            this.attachCommand( App.getInstance().session.getAboutCommand(), true );
            
        }
        
    }
    
    // ----------------------------------------------------------------------------------------------------------
    //    Lifecycle
    // ----------------------------------------------------------------------------------------------------------

    public boolean isLocked() { return false; }
    
    public boolean isDisposed() { return false; }
    
    /**
     * Nothing is freed here, so releasing this page from DisplayCache, whose leave() call reaches
     * dispose(), just drops it from the cache, and isLocked returning false means release never
     * skips it.
     */
    public final void dispose() throws Exception { }

    public final short getPageId() {
     
        return  pageId;
    
    }

    public final Displayable asDisplayable() {
    
        return this;
    
    }
   
    public final boolean isTransient () { return true; }
    
    public final boolean isModal () { return true; }

    public final boolean isEnabled() { return enabled; }
 
    public final boolean isCancelableFlag() { return cancelable; }
    
    public final boolean isFocusable() { return focusable; }
    
    public final boolean isSelectable() { return selectable; }
 
    public final void enter( BackgroundTask2 navigator ) throws Exception {}

    public final void activate( BackgroundTask2 navigator ) throws Exception {

    }

    public final Page next () throws Exception {
    
        return null;
    
    }

    public final Displayable getTopDisplayable() {
        
        return null;
        
    }
    
    public final String getTitleText() {
        
        return title;
        
    }
 
    /**
     * focusExempt is accepted only to match the Page signature, and every command is added the
     * same way.
     */
    public final void attachCommand( ActionCommand cmd, boolean focusExempt ) {
    
        super.addCommand( cmd );
    
    }
    
    public final void detachCommand( ActionCommand cmd, boolean focusExempt ) {
    
        super.removeCommand( cmd );
    
    }
    
    public final void setTitle( String title ) {
    
        super.setTitle( title );
        
    }
    
 	
    // ----------------------------------------------------------------------------------------------------------
    //    Page, under the names Navigator calls; each hands on to the method above
    // ----------------------------------------------------------------------------------------------------------

    public final boolean isReady() { return isDisposed(); }

    /**
     * leave ends in the empty dispose, so it never throws here.
     */
    public final void leave() throws Exception { dispose(); }

    public final short getId() { return getPageId(); }

    public final Displayable getDisplayable() { return asDisplayable(); }

    /**
     * The pairing is not by name: isBackable answers isModal, needsEnter answers isEnabled,
     * isVisible answers isFocusable and isRetained answers isSelectable, so each flag feeds the
     * Page name it is mapped to.
     */
    public final boolean isBackable() { return isModal(); }

    public final boolean needsEnter() { return isEnabled(); }

    public final boolean isActivatable() { return isCancelableFlag(); }

    public final boolean isVisible() { return isFocusable(); }

    public final boolean isRetained() { return isSelectable(); }

    public final String getFormName() { return getTitleText(); }

    public final void addCommand2( ActionCommand cmd, boolean focusExempt ) { attachCommand( cmd, focusExempt ); }

    public final void removeCommand2( ActionCommand cmd, boolean focusExempt ) { detachCommand( cmd, focusExempt ); }

    /** MIDP lets null clear the text; MicroEmulator's TextBox throws on it, so null is handed on as "". */
    public void setString( String text ) { super.setString( text == null ? "" : text ); }

}
