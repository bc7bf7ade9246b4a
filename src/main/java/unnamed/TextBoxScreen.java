package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/*  TextBoxScreen -- text box page
*/
public class TextBoxScreen extends TextBox implements Item2 {
	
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
        if( ((AppEnvironment) Strings.instance).exitCommandEnabled ) {
	        
            // This goes through attachCommand, which ignores focusExempt and forwards to
            // TextBox.addCommand.
            this.attachCommand( App.getInstance().session.getExitCommand(), true );
            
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
    public final boolean isDisposed() { return false; }
    
    public final void dispose() throws Exception { }

    public final short getPageId() {
     
        return  pageId;
    
    }

    /**
     * Returns this TextBox. getDisplayable below always returns null, so callers that need the
     * LCDUI screen must use this method.
     */
    public final Displayable asDisplayable() {
    
        return this;
    
    }
   
    public final boolean isVisible () { return true; }
    
    /**
     * Always reports modal, visible and not locked. Only the four public flags change the other
     * answers.
     */
    public final boolean isModal () { return true; }

    public final boolean isEnabled() { return enabled; }
 
    public final boolean isCancelableFlag() { return cancelable; }
    
    public final boolean isFocusable() { return focusable; }
    
    public final boolean isSelectable() { return selectable; }
 
    public final void enter( Navigator navigator ) throws Exception {}

    public final void activate( Navigator navigator ) throws Exception {

    }

    public final Item2 next () throws Exception {
    
        return null;
    
    }

    public final Displayable getDisplayable() {
        
        return null;
        
    }
    
    public final String getTitleText() {
        
        return title;
        
    }
 
    /**
     * focusExempt is not used. The command goes straight to the TextBox.
     */
    public final void attachCommand( AppCommand cmd, boolean focusExempt ) {
    
        super.addCommand( cmd );
    
    }
    
    public final void detachCommand( AppCommand cmd, boolean focusExempt ) {
    
        super.removeCommand( cmd );
    
    }
    
    public final void setTitle( String title ) {
    
        super.setTitle( title );
        
    }
    
 	
}
