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
     * title is a string ID resolved through Strings.store. The exit command is added only when the
     * environment enables it.
     */
    public TextBoxScreen( short id, short title, String text, int maxSize, int constraints ) {
    
        // Call super
        super( Strings.store.getString( title ), text, maxSize, constraints );
    
        // Set the ID of the page
        pageId = id;
    
        // Add exit command
        if( ((AppEnvironment) App.instance).initialized ) {
	        
            // This goes through attachCommand, which ignores focusExempt and forwards to
            // TextBox.addCommand.
            this.addCommand2( App.getInstance().session.getAboutCommand(), true );
            
        }
        
    }
    
    // ----------------------------------------------------------------------------------------------------------
    //    Lifecycle
    // ----------------------------------------------------------------------------------------------------------

    public boolean isLocked() { return false; }
    
    /**
     * There is nothing to release, so dispose does nothing. DisplayCache can always drop this
     * page, because isLocked is false.
     */
    public boolean isReady() { return false; }
    
    public final void leave() throws Exception { }

    public final short getId() {
     
        return  pageId;
    
    }

    /**
     * Returns this TextBox. getDisplayable below always returns null, so callers that need the
     * LCDUI screen must use this method.
     */
    public final Displayable getDisplayable() {
    
        return this;
    
    }
   
    public final boolean isTransient() { return true; }
    
    /**
     * Always reports modal, visible and not locked. Only the four public flags change the other
     * answers.
     */
    public final boolean isBackable() { return true; }

    public final boolean needsEnter() { return enabled; }
 
    public final boolean isActivatable() { return cancelable; }
    
    public final boolean isVisible() { return focusable; }
    
    public final boolean isRetained() { return selectable; }
 
    public final void enter( BackgroundTask2 navigator ) throws Exception {}

    public final void activate( BackgroundTask2 navigator ) throws Exception {

    }

    public final Page next () throws Exception {
    
        return null;
    
    }

    public final Displayable getTopDisplayable() {
        
        return null;
        
    }
    
    public final String getFormName() {
        
        return title;
        
    }
 
    /**
     * focusExempt is not used. The command goes straight to the TextBox.
     */
    public final void addCommand2( ActionCommand cmd, boolean focusExempt ) {
    
        super.addCommand( cmd );
    
    }
    
    public final void removeCommand2( ActionCommand cmd, boolean focusExempt ) {
    
        super.removeCommand( cmd );
    
    }
    
    public final void setTitle( String title ) {
    
        super.setTitle( title );
        
    }
    
 	
}
