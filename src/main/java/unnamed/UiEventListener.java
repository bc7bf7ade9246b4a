/*
 * Turns the LCDUI command, item-command and item-state callbacks into hooks that do nothing by
 * default. ActionCommands on a screen go to onAction, except the about command, which opens screen
 * 2. Other commands go to onListAction on item lists or onFormAction on list pages. Item commands
 * only run select-all or reset on choice fields. State changes reach onFieldEvent or onStateEvent,
 * depending on the item type.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

public class UiEventListener
implements CommandListener, ItemCommandListener, ItemStateListener {

    public final void commandAction(Command command, Displayable view) {
    			
    	// Runs for every screen command, before any dispatch.
    	MainMidlet.getInstance().onLoaded();
        
        
        if (command instanceof ActionCommand) {
        	ActionCommand command2;
            
            command2 = (ActionCommand) command;
            
        	// The about command is handled here and never reaches onAction. view must implement
        	// Page, or the cast throws.
        	if (command2 == MainMidlet.getInstance().session.getAboutCommand()) {  // about action
                
                // Screen 2 is prepared in the cache before navigation, and the current page's id
                // serves as both the source and the return target.
                MainMidlet.getInstance().cache.prepare((short) 2, null);
                MainMidlet.getInstance().registry.navigateBack(((Page) view).getId(), (short) 2, ((Page) view).getId());
        		
        	} else {
        		
        		onAction(command2, view);
        		
        	}

        	
        } else {
            
            if (view instanceof ItemListScreen) {
                
                try {
                    
                    ItemListScreen list = (ItemListScreen) view;
                    
                    // Passes the list's entry at the selected index; an exception from the lookup
                    // or the hook is shown as an error instead of leaving the LCDUI callback.
                    onListAction
                        (
                                list,
                                list.getItemByIndex(list.getSelectedIndex())
                        );
                    
                    
                } catch (Exception ex) {
                    
                    MainMidlet.instance.registry.showError((short) -1, ex, "commandAction");
                    
                }
                
                
            } else if (view instanceof ListPage) {

            	onFormAction((ListPage) view);

            	
            }

        }
        
        
    }
    
    
    
    public void onListAction(ItemListScreen source, MenuEntry item) {
    	
    	
    }
    
    
    public void onFormAction(ListPage source) {
    	
    	
    }
    


    
    public void onAction(ActionCommand command, Displayable view) {
       
    	
    }

    
    public void onNavigate(Page screen) {
        
        
    }
    
    
    
    public final void commandAction(Command command, Item item) {
        
        // Other item and command pairs are ignored, and on a choice field any command except
        // select-all or reset does nothing.
        if (item instanceof ChoiceField && command instanceof ActionCommand) {
            
            ChoiceField form;
            form = (ChoiceField) item;
            
            if (command == MainMidlet.getInstance().session.selectAllCommand()) {
                
                form.selectAll();

                
            } else if (command == MainMidlet.getInstance().session.resetCommand()) {
                
                form.reset();
                
                
            }
            
        }
        
    }
    
    
    
    public final void itemStateChanged(Item item) {
    	
    	int j;
    	
    	MainMidlet.getInstance().onLoaded();
    	
    	
        if (item instanceof ChoiceField) {
            
            ChoiceField form;
            
            j = 1;
            
            form = (ChoiceField) item;
            
            // A choice field whose itemState exists and is marked invalid raises no onFieldEvent;
            // a field without itemState always raises one.
            if (form.itemState != null && !form.itemState.valid) {
                
                j = 0;
                
            }
            
            if (j == 1) {
            	
                onFieldEvent(form);
                
            }
            
            
        } else if (item instanceof SearchTextField) {
            
            // search fields are ignored here
            
        } else if (item instanceof ClearableGauge) {
            
            onStateEvent((ClearableGauge) item);
            
        }
        
    }
    
    
    
    public void onFieldEvent(ChoiceField field) {
        
        
    }
    

    public void onStateEvent(ClearableGauge event) {
        
    }
    
}
