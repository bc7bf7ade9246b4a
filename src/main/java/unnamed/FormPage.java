/*
 * Base for a page built from several EditableForm views. views owns every form, while viewHistory
 * is the sequence the user steps through, with viewIndex as the position; with no active view,
 * defaultView stands in. show and refresh3 bind a UiEventListener to all views, rebuild the
 * history from defaultView, move to its first entry and apply commands and a numbered title.
 * Commands sit in three tables that attachCommands and refreshCommands apply per view. changeState
 * records a mode and runs the matching hook, and release tears all of this down.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public abstract class FormPage
implements Page, Stepper {

    /**
     * Read back through the Page accessors below; the constructor sets every one of these to true
     * except busy.
     */
    public boolean showTitle;
    public boolean enabled;
    public boolean focusable;
    public boolean scrollable;
    public boolean busy;
    
    public boolean showCommands;
    public boolean showNavigation;
    
    public short id;
    public EditableForm defaultView;
    public String formName;
    
    /**
     * Created once by createState and reused; its callback is formState, a TitleProgress bound to
     * this page.
     */
    private BackgroundTask2 rootState;
    /**
     * Both take the state given to changeState; currentState is cleared again when changeState
     * ends, so getKind then falls back to the root state.
     */
    private BackgroundTask2 lastState;
    private BackgroundTask2 currentState;    
    
    
    public UiEventListener listener;
    public short mode;
    private boolean listenersAttached;
    
    public boolean useCommandMenu;

    /**
     * Page-wide commands, each stored with itself as the value, and added to every view.
     */
    private Hashtable localCommands;
    /**
     * Commands mapped to one view, which every other view shows but that view does not once
     * refreshCommands runs for it.
     */
    private Hashtable viewCommands;
    /**
     * Commands mapped to the one view that alone shows them.
     */
    private Hashtable globalCommands;

    
    private boolean active;
    /**
     * viewHistory is filled by setView and compacted by compactViews; viewIndex indexes it and is
     * -1 until a view is chosen.
     */
    private Vector views;
    private Vector viewHistory;
    public int viewIndex;
    
    private TitleProgress formState;
    
    // state data
	private Item currentItem;
	/**
	 * Set by changeState for run2. The mode picks the hook, currentItem goes to onItemAttach,
	 * pendingState is the state handed to the hook, and pendingIndex keeps the redirect screen as
	 * given, where -1 means this page.
	 */
	private short currentMode;
    private BackgroundTask2 pendingState;

    private short pendingIndex;
    
    
    /**
     * run2 treats MODE_PLAIN and MODE_ITEM specially and sends any other mode, such as MODE_NORMAL
     * or MODE_EXIT, to onModeChange.
     */
    public static short MODE_PLAIN = 0;
    public static short MODE_ITEM = 1;
    public static short MODE_NORMAL = 2;
    public static short MODE_RETURN = 3;
    public static short MODE_EXIT = 5;
    
    
	/**
	 * Hooks run by run2; here they do nothing.
	 */
	public void onItemAttach(BackgroundTask2 state, Item viewItem) throws Exception {

	}
	
	public void onEnter(BackgroundTask2 state) throws Exception {
		
	}
    
    public void onModeChange(BackgroundTask2 state, short mode) throws Exception {
		
	}
    
	public void enter(BackgroundTask2 state) throws Exception {		
		
	}


	public void activate(BackgroundTask2 state) throws Exception {
		
	}

	/**
	 * Leaving runs release, which empties and drops the views, history and command tables.
	 */
	public final void leave() throws Exception {
		release();
	}

	public final Page next() throws Exception {
		return null;
	}

		
	/**
	 * The active history entry, or defaultView when no view is active.
	 */
	public final Displayable getDisplayable() {

		return getCurrentView();
	        
	}

	public final short getId() {

		return id;

	}

	public final String getTitle() {

		return getCurrentView().getTitle();

	}
    

	public final boolean isShown() {
		
		return getCurrentView().isShown();
		
	}
	
	
	public final boolean isShowCommands() {
		
		return showCommands;
		
	}
	
	public final boolean isShowNavigation() {
		
		return showNavigation;
		
	}
	
	
	
	public final boolean isEnabled() {
		
		return enabled;
		
	}
	

	public final boolean isShowTitle() {

		return showTitle;

	}

	public final boolean isFocusable() {
		
		return focusable;
		
	} 
	
	public final boolean isScrollable() {
		
		return scrollable;
		
	}
	
	
	/**
	 * With show set, the registry is asked to show this page with its title at once.
	 */
	public final void setFormName(String name, boolean show) {
		
		formName = name;
		
		if (show) {

			MainMidlet.getInstance().registry.showScreenWithTitle(this);
			
		}
		
	}
	
	
	public final String getFormName() {

		return formName;

	}
	
	
	public Displayable createDisplayable() {
		
		return null;
		
	}

	public boolean isModal() {
		
		return false;
		
	}
	
	
	public final boolean isBusy() {

		return busy;

	}
    
    
	// Page, under the names Navigator calls; each hands on to the page's own flag above.
	@Override
	public boolean isTransient() {
		return isShowCommands();
	}

	@Override
	public boolean isBackable() {
		return isShowNavigation();
	}

	@Override
	public boolean needsEnter() {
		return isEnabled();
	}

	@Override
	public boolean isActivatable() {
		return isShowTitle();
	}

	/**
	 * Further Page queries map the same way: isVisible to focusable, isRetained to scrollable,
	 * isReady to isModal, isLocked to busy, and getTopDisplayable to createDisplayable, which
	 * returns null here.
	 */
	public boolean isVisible() {
		return isFocusable();
	}

	public boolean isRetained() {
		return isScrollable();
	}

	public boolean isReady() {
		return isModal();
	}

	public boolean isLocked() {
		return isBusy();
	}

	public Displayable getTopDisplayable() {
		return createDisplayable();
	}


	/**
	 * Always reports done, so nothing waits on this page.
	 */
	public final boolean isDone() throws Exception {

		return true;
		
	}
	
	
	
	
    /**
     * The hook gets pendingState, not the state passed in; that argument only decides the ticker.
     * The current view gets the form name as its ticker only when the argument's callback is a
     * TitleProgress and no redirect screen was given, that is pendingIndex is -1.
     */
    public final void run2(BackgroundTask2 state) throws Exception {

        // running callbacks
        if (currentMode == MODE_PLAIN) {
        	
            onEnter(pendingState);

            
        } else if (currentMode == MODE_ITEM) {
        	
            onItemAttach(pendingState, currentItem);

            
        } else {
        	
            onModeChange(pendingState, currentMode);
            
        }
        
        
        if (state.getCallback() instanceof TitleProgress) {

            if (pendingIndex == -1) {

                MainMidlet.getInstance().registry.setTickerOn(getDisplayable(), formName, true);

            }

        }

	}
	
    
	/**
	 * viewIndex -1 marks no active view until firstView or selectView sets a position in the
	 * history.
	 */
	public FormPage(short id) {
				
		enabled = true;
		focusable = true;
		scrollable = true;
		busy = false;
		
		
		showTitle = true;
		showCommands = true;
		showNavigation = true;

		this.id = id; 
		
        
        listenersAttached = false;
        
		useCommandMenu = true;
		
		localCommands = new Hashtable();
		viewCommands = new Hashtable();
        globalCommands = new Hashtable();
        
        
		active = true;
        views = new Vector();
        viewHistory = new Vector();
        viewIndex = -1;

	}


	/**
	 * With an empty history this gives [defaultView]; with one entry it appends, giving two; with
	 * two or more it overwrites slot 0. See setView.
	 */
	public void resetView() {
    	
		setView(defaultView, 0);
		
	}
    
	
	/**
	 * The about command is added only once the app environment is initialized. A new listener is
	 * built only when rebind is set; otherwise the one kept from an earlier call is bound again.
	 */
	public final void show(boolean rebind) {
		
		if (((AppEnvironment) App.instance).initialized) {
			
			addCommand2(MainMidlet.getInstance().session.getAboutCommand(), false);
			
		}
		
		
		if (rebind) {

			// Forwards each LCDUI event to this page's onCommand, onFieldChanged or onEvent.
			listener = new UiEventListener() {
				
				private final FormPage page;
				
				{
					
					this.page = FormPage.this;
					
				}
				
				public final void onAction(ActionCommand c, Displayable d) {
				
					page.onCommand(c, d);
					
				}
				
				
				public final void onFieldEvent(ChoiceField field) {

					page.onFieldChanged(field);
				}
				
				public final void onStateEvent(ClearableGauge event) {
					
					page.onEvent(event);
					
				}				
				
				
			};
			
		}
	        
        
		// Empty views are dropped first only when listenersAttached is true.
		bindListeners(listener, this, listenersAttached);
				
		// Order matters: defaultView goes into the history, null and adjacent duplicate entries
		// are removed, and only then does viewIndex become 0 and commands and title go onto that
		// view. resetView leaves at least one entry for firstView to return.
		resetView();
		compactViews();
	    
		
		firstView();
        applyViewCommands(getActiveView(), false);

        
        active = true;
        
	}


	/**
	 * Same rebuild as show, but it adds no about command, builds no listener and does not set
	 * active.
	 */
	public final void refresh3() {

        bindListeners(listener, this, listenersAttached);

				
		resetView();
		compactViews();
		firstView();
		
		applyViewCommands(getActiveView(), false);

	}
    
    
    public final int getItemCount() {
    	
    	return views.size();
    	
    }
    
    
    /**
     * With format set, the view first gets the form name as its ticker. Its commands are then
     * resynced. If useCommandMenu is on, next and previous are restored to match the position in a
     * history of more than one entry. The title also gets a position suffix, and when the current
     * kind's callback is a TitleProgress, that title is kept as its savedTitle.
     */
    private void applyViewCommands(EditableForm newView, boolean format) {

		if (format) {

			MainMidlet.getInstance().registry.setTickerOn(newView, formName, true);

		}


        refreshCommands(newView);
        

    	// default: true
    	if (useCommandMenu) {
    		
        	if (getViewCount() > 1) {
        		
        		// Both are removed before being added back by condition, so a view now in the
        		// first or last slot loses the one that no longer applies.
        		newView.removeCommand(MainMidlet.getInstance().session.nextCommand());
        		newView.removeCommand(MainMidlet.getInstance().session.previousCommand());
        		

        		if (hasPreviousView()) {
        			
        			newView.addCommand(MainMidlet.getInstance().session.previousCommand());
        			
        		}
        		
        		
        		if (hasNextView()) {
        			
        			newView.addCommand(MainMidlet.getInstance().session.nextCommand());
        			
        		}
        		
        	}
        	
    		
        
        	newView.setTitle(decorateTitle(newView.title));
                	
        
        	// getKind may build the root state through createState as a side effect.
        	if (getKind() != null && getKind().getCallback() instanceof TitleProgress) {

                ((TitleProgress) getKind().getCallback()).savedTitle = newView.getTitle();

            }


        	
    	}

    }

    /**
     * The next three move viewIndex first and then apply commands; stepping past either end of the
     * history makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final void showFirstView(boolean format) {
        
    	applyViewCommands(firstView(), format);

	}

    
    public final void showNextView(boolean format) {
        
    	applyViewCommands(nextView(), format);

    }

    public final void showPreviousView(boolean format) {
        
    	applyViewCommands(previousView(), format);

    }

    
    /**
     * If newView is not in the history, selectView leaves viewIndex as it was, yet commands and
     * title are still applied to newView.
     */
    public final void showView(EditableForm newView, boolean format) {

    	selectView(newView);
    	applyViewCommands(newView, format);

    }   
    

    public final EditableForm getCurrentView() {

    	EditableForm v = getActiveView();
    	
    	if (v == null)
    		return defaultView;
    	else
    		return v;
        
    }
    
    
    /**
     * The state of a running changeState call, otherwise the root state, built on first use.
     */
    private final BackgroundTask2 getKind() {
    
    	BackgroundTask2 oldState;
    	
    	oldState = currentState;
    	
    	if (oldState == null) {
    		
    		oldState = createState();
    		
    	}
    	
    	return oldState;
    	
    }
    
    
    /**
     * The root state and its TitleProgress are built once. On every call the progress is
     * reattached: to this page, or to the screen of the last state's TitleProgress when that state
     * has one.
     */
    private final BackgroundTask2 createState() {

        if (rootState == null) {
        	
            rootState = new BackgroundTask2((short) -1, null, false, this);
            formState = new TitleProgress(this);
            formState.attach(this);
            rootState.callback = formState;
            
        }


        TitleProgress progress = (TitleProgress) rootState.getCallback();
        
        if (lastState == null || !(lastState.getCallback() instanceof TitleProgress)) {

            progress.attach(this);
            
        } else {
        	
            progress.attach(((TitleProgress) lastState.getCallback()).screen);
            
        }
        
        return rootState;
        
    }

    
    
    /**
     * Adds a one-based position when the history does not hold exactly one entry. Example: at
     * viewIndex 1 of three entries, "Title" becomes "Title[2/3]". With no active view the suffix
     * is "[1/n]", where n counts the owned views, not history entries.
     */
    public final String decorateTitle(String text) {
    
    
    	String decorated = text;
    	
    	
    	if (getViewCount() != 1) {

    		if (getActiveView() != null)

                decorated = text + "[" + (viewIndex + 1) + "/" + getViewCount() + "]";

            else

                decorated = text + "[1" + "/" + getItemCount() + "]";

    	}


    	return decorated;

    }
	
		
	/**
	 * Releases the root state's references, the history, every view's items, the pending item and
	 * state, the TitleProgress and the three command tables. views and viewHistory become null, so
	 * the page must not be shown or navigated after this.
	 */
	public void release() {
        
        if (rootState != null) {
        	
            rootState.releaseRefs();
            
        }
        
        rootState = null;

        
		active = false;
        
        viewHistory.removeAllElements();
        viewHistory = null;
        
		for (int i = 0; i < views.size(); i++) {

			((EditableForm) views.elementAt(i)).releaseItems();

		}

		views.removeAllElements();
		views = null;
		

        currentItem = null;
        pendingState = null;
        
		
		if (formState != null) {

            formState.reset();
        
        }
                

        formState = null;
		
		if (localCommands != null)
			localCommands.clear();

		if (viewCommands != null)
			viewCommands.clear();

		if (globalCommands != null)
			globalCommands.clear();
		
		
		localCommands = null;
		viewCommands = null;
		globalCommands = null;
        
	}

	
	/**
	 * Hides all views and, when a screen is given, shows the collected
	 * texts on it. Returns true if nothing was collected.
	 */
	public boolean saveState(short defaultBackScreen) {
		
		boolean isEmpty = true;

		// Every view is hidden even when no screen is given. With -1, nothing is collected and the
		// result is true.
		for (int i = 0; i < views.size(); i++) {

			((EditableForm) views.elementAt(i)).onHide();

		}
		
	    if (defaultBackScreen != -1) {
	        
	        // Texts from all views are joined with the app line separator and shown on the screen
	        // loaded from defaultBackScreen, which must be an ImAlert or the cast throws.
	        StringList form = new StringList();
	    
	        collectData(form);
		        
	        if (form.size() != 0) {
	        	
	            isEmpty = false;
	        
	            ImAlert saveAlert = (ImAlert) Navigator.loadScreen(defaultBackScreen);
	            
	            saveAlert.showAlertText(id, id, form.join(App.lineSeparator, true));
	            	
	        }
		        
	    }
		
	    
	    return isEmpty;
	    
	}
    
    
    /**
     * Only Closeable items are asked to refresh; others are left alone.
     */
    public static void refreshItem(Item item) {
        
        if (item instanceof Closeable) {
            
            ((Closeable) item).requestRefresh();
            
        }
        
    }
    

    public void collectData(StringList formData) {

		for (int i = 0; i < views.size(); i++)

            ((EditableForm) views.elementAt(i)).collectTexts(formData);

	}

    
    /**
     * With release set, empty views are removed one at a time, and the scan restarts after each
     * removal because later indexes shift. Each remaining view then gets listeners as both command
     * and item-state listener and has dataEntry's commands attached.
     */
    public final void bindListeners(UiEventListener listeners, FormPage dataEntry, boolean release) {
        
        // drop empty views first
        if (release) {
        	
            int j = 1;

            while (j == 1) {
            	
                j = 0;
                
                for (int i = 0; i < views.size(); i++) {
                	
                    if (((EditableForm) views.elementAt(i)).size() == 0) {
                        
                        views.removeElement((EditableForm) views.elementAt(i));
                        
                        j = 1;
                        
                        break;
                        
                    }

                }   
               
            }

        }
        
                
        for (int i = 0; i < views.size(); i++) {
        	
            ((EditableForm) views.elementAt(i)).setCommandListener(listeners);
            ((EditableForm) views.elementAt(i)).setItemStateListener(listeners);
            
            dataEntry.attachCommands((EditableForm) views.elementAt(i));
            
        }
        
    }

    
    /**
     * onShow runs on every owned view, not only the current one.
     */
    public void update() {
		
        for (int i = 0; i < views.size(); i++) {
        	
            ((EditableForm) views.elementAt(i)).onShow();
            
        }
        
	}
    
    
    /**
     * Does nothing once release has cleared active.
     */
    public final void setTitle(String text) {
        
    	if (active && getCurrentView() != null) {
    		
    		getCurrentView().setTitle(text);
    		
    	}
    	
    }
    
        
    /**
     * Views are searched in order; the first view whose indexOfItem is not -1 focuses the item and
     * ends the loop.
     */
    public final void handleItem(Item item, MainMidlet midlet) {
        
        int index = -1;
        
        
        for (int i = 0; index == -1 && i < views.size(); i++) {
            
            index = ((EditableForm) views.elementAt(i)).indexOfItem(item);
                        
            if (index != -1) {
                
                ((EditableForm) views.elementAt(i)).focusItem(item, midlet);
                                 
            }
            
        }
        
    }
	
	
    /**
     * oldScreen -1 stands for this page. In the background with no state given, the root state
     * reports the item, target and screen instead of a hook running; with a state, run2 runs with
     * it as pendingState. In the foreground run2 runs with no pending state, then newItem is
     * focused and, if the screen is not this page, the registry navigates there. Errors are shown,
     * not thrown. currentState is cleared at the end so getKind falls back to the root state.
     */
    private final void changeState(short mode, Item item, boolean background, BackgroundTask2 state, Item newItem, short target, short oldScreen) {

        currentState = state;
        lastState = state;
        
        
        // -1 stands for this page
        short screen = oldScreen;
        
        if (oldScreen == -1) {
            
            screen = id;
            
        }
        
        
        currentMode = mode;
        currentItem = item;
        pendingIndex = oldScreen;
        
        
        if (background) {
            
            BackgroundTask2 newState = createState();
            
            // lastState was just set to state, so this tests whether the caller passed a state.
            if (lastState == null) {
                
                currentState = newState;
                pendingState = currentState;
                
                newState.report(
                        
                        null,
                        id,
                        screen,
                        newItem,
                        target,
                        false,
                        false
                        
                        );
                
            } else {
                
                try {

                    pendingState = lastState;
                    // The root state is passed only for run2's ticker test; the hook receives
                    // lastState.
                    run2(newState);
    
                } catch (Exception ex) {
                    
                    MainMidlet.getInstance().registry.showError(id, ex, null);
                    
                }
                
            }
            
            
        } else {
        	
            try {
                
                BackgroundTask2 newState = createState();

                pendingState = null;

                run2(newState);

                if (newItem != null) {
                    
                    handleItem(newItem, MainMidlet.getInstance());

                }

                if (screen != id) {

                    MainMidlet.getInstance().registry.navigateTo(id, screen);

                }

            } catch (Exception ex) {
                
                ((ImAlert) Navigator.loadScreen((short) 3)).showAlertText(id, id, ex.getMessage());

            }
            
        }
        
        currentState = null;
        
    }
	

    /**
     * Item mode keeps this page as the screen, since oldScreen is fixed at -1.
     */
    public final void openItem(Item item, boolean background, BackgroundTask2 state, Item newItem, short target) {

    	changeState(MODE_ITEM, item, background, state, newItem, target, (short) -1);

    }
    
	
    public final void navigate(short mode, boolean background, Item newItem, short target, short redirect) {
        
        changeState(mode, null, background, null, newItem, target, redirect);
        
    }
    
    
    /**
     * Without confirm, the page returns to the first view and enters plain mode at once, with
     * target 14. With confirm, screen 12 asks first: OK does the same reset and change, and any
     * other command navigates from screen 12 back to this page.
     */
    public final void exitWithConfirm(final boolean background, final BackgroundTask2 state, final Item newItem, boolean confirm) {
        
        if (!confirm) {
            
        	showFirstView(false);
            changeState(MODE_PLAIN, null, background, state, newItem, (short) 14, (short) -1);

        } else {

        	InfoScreen closeForm = (InfoScreen) Navigator.loadScreen((short) 12);
        	
        	// The listener copies the arguments into fields, so the later reply uses the values
        	// from this call.
        	closeForm.setAction(App.store.getText((short) 1045), new UiEventListener() {
				
                private final boolean flag;
                private final BackgroundTask2 stateCopy;
                private final Item itemCopy;
                private final FormPage page;

                {
                    
                    this.page = FormPage.this;
                    this.flag = background;
                    this.stateCopy = state;
                    this.itemCopy = newItem;
                    
                }
                
                
				public final void onAction(ActionCommand c, Displayable d) {
					
					if (c == MainMidlet.getInstance().session.okCommand()) {
						
                        page.showFirstView(false);
                        forwardChange(page, MODE_PLAIN, null, flag, stateCopy, itemCopy, (short) 14, (short) -1);
                        
                    } else {   // back
                        
                        MainMidlet.getInstance().registry.navigateTo((short) 12, page.id);
                        
                    }
					
				}
				
			});
        	
          	MainMidlet.getInstance().registry.navigateTo(id, (short) 12);
        	
        }
        
    }
    
    
    
	/**
	 * Adds to the owned views only; a view joins the navigation history through setView.
	 */
	public final EditableForm addView(EditableForm view) {

		views.addElement(view);
		return view;

	}
    
	
	public final EditableForm newView(short newId) {

		EditableForm newView = new EditableForm(newId, this);
		
        views.addElement(newView);

		return newView;

	}
    
	
	public final EditableForm newTitledView(String decorated) {

		EditableForm newView = new EditableForm(decorated, this);
		
        views.addElement(newView);

		return newView;
	
	}
  
    
	
	
    /**
     * Does nothing if any of the three tables holds the command. Otherwise it is recorded as
     * page-wide and added to every owned view, and with useView also to the current view, which is
     * defaultView when no view is active.
     */
    public final void addCommand2(ActionCommand cmd, boolean useView) {

        if (!hasCommand(cmd)) {

            putGlobalCommand(cmd);
            addCommandToAll(cmd);
        	
            if (useView && getCurrentView() != null) {
            	
                getCurrentView().addCommand(cmd);
                
            }
            
        }
        
    }
    
    
    /**
     * The names EntryListForm uses for addCommand2 and removeCommand2.
     */
    public final void addCommand(ActionCommand cmd, boolean useView) {
        addCommand2(cmd, useView);
    }

    public final void removeCommand(ActionCommand cmd, boolean view) {
        removeCommand2(cmd, view);
    }


    /**
     * Records the command as excluded from view, yet adds it to every view now; view loses it only
     * when refreshCommands runs for it.
     */
    public final void addCommandToView(ActionCommand cmd, EditableForm view, boolean useView) {
    	
        if (!hasCommand(cmd)) {

            putViewCommand(cmd, view);
            addCommandToAll(cmd);
            
            if (useView && getCurrentView() != null) {
                
                getCurrentView().addCommand(cmd);
                
            }
            
        }
        
    }
    
    
    /**
     * Records the command as shown on view alone and adds it there only; other views drop it on
     * their next refreshCommands.
     */
    public final void addCommandExclusive(ActionCommand cmd, EditableForm view, boolean useView) {
    	
        if (!hasCommand(cmd)) {

            putExclusiveViewCommand(cmd, view);
            view.addCommand(cmd);
            
            if (useView && getCurrentView() == view) {
                
                getCurrentView().addCommand(cmd);
                
            }
            
        }
        
    }    
    
    
    
    
    /**
     * The command leaves the first table holding it, checked page-wide, then per-view excluded,
     * then view-only, and every owned view loses it.
     */
    public final void removeCommand2(ActionCommand cmd, boolean view) {

        unregisterCommand(cmd);
    	removeCommandFromAll(cmd);
    	
    	if (view && getCurrentView() != null) {
    		
    		getCurrentView().removeCommand(cmd);
    		
    	}
    	
    }
    
    
    /**
     * Clearing the view-only entry first drops it from that table even when another table also
     * held the command and unregisterCommand removes only that one.
     */
    public final void removeCommandAndMap(ActionCommand cmd, boolean view) {

        if (globalCommands.get(cmd) != null) {

            globalCommands.remove(cmd);

        }

        removeCommand2(cmd, view);

    }
    
    
    public final boolean containsItem(Item item) {
    	
    	boolean contains = false;
    	
    	
    	if (item != null) {
    		
	        for (int i = 0; !contains && i < views.size(); i++)
	
	            contains = ((EditableForm) views.elementAt(i)).containsItem(item);
	        
    	}
        
        
        return contains;
        
    }
    
    
    
    /**
     * True when any table holds the command. localCommands is checked by value, which works
     * because putGlobalCommand stores each command as its own value.
     */
    public final boolean hasCommand(ActionCommand cmd) {
    	
        return !(!localCommands.contains(cmd) && !viewCommands.containsKey(cmd) && !globalCommands.containsKey(cmd));
        
    }
    
    
    public final void putGlobalCommand(ActionCommand command) {
        
        localCommands.put(command, command);
        
    }
    
    
    public final void putViewCommand(ActionCommand command, EditableForm view) {
    	
    	viewCommands.put(command, view);
    	
    }
    
    
    public final void putExclusiveViewCommand(ActionCommand command, EditableForm view) {
        
        globalCommands.put(command, view);
        
    }    
    
    
    
    /**
     * Removes from one table at most: the first that holds the command.
     */
    public final void unregisterCommand(ActionCommand command) {
        
        if (localCommands.contains(command)) {
            
            localCommands.remove(command);
            
        } else if (viewCommands.containsKey(command)) {
            
            viewCommands.remove(command);
            
        } else if (globalCommands.containsKey(command)) {
            
            globalCommands.remove(command);
            
        }
        
    }
    
    
    
    /**
     * Adds page-wide commands always, view-excluded commands unless newView is the excluded view,
     * and view-only commands only when newView owns them. It never removes, so commands from
     * earlier attaches remain.
     */
    public final void attachCommands(EditableForm newView) {
    	
    	Enumeration values;
    	ActionCommand command;

    	
    	values = localCommands.elements();
        
        while (values.hasMoreElements()) {
        	
            newView.addCommand((ActionCommand) values.nextElement());
            
        }
    	

    	values = viewCommands.keys();
    	
    	while (values.hasMoreElements()) {

    		command = (ActionCommand) values.nextElement();
    		
    		if (viewCommands.get(command) != newView) {
    			
    			newView.addCommand(command);    			
    			
    		}
    		
    	}
    	

        values = globalCommands.keys();
        
        while (values.hasMoreElements()) {
            
            command = (ActionCommand) values.nextElement();
        			
			if (globalCommands.get(command) == newView) {
	
				newView.addCommand(command);
	
			}
	
		}

    	
    }
    
    
    /**
     * Unlike attachCommands this also removes: the view loses commands excluded for it and the
     * view-only commands of other views. Page-wide commands are not touched.
     */
    public final void refreshCommands(EditableForm view) {
    	
    	Enumeration values;
    	ActionCommand command;
    	
    	    	
    	values = viewCommands.keys();
    	
    	while (values.hasMoreElements()) {

    		command = (ActionCommand) values.nextElement();
    		
    		if (viewCommands.get(command) == view) {
	
                view.removeCommand(command);
    			
    		} else {
	
    			view.addCommand(command);    			
	
    		}
            
    	}
    	

        values = globalCommands.keys();
        
        while (values.hasMoreElements()) {
            
            command = (ActionCommand) values.nextElement();
        			
			if (globalCommands.get(command) == view) {

                view.addCommand(command);
                
			} else {
	
			    view.removeCommand(command);  
	
			}
	
		}

    }
    
    
    public final void addCommandToAll(ActionCommand cmd) {
        
        for (int i = 0; i < views.size(); i++) {
        	
            ((EditableForm) views.elementAt(i)).addCommand(cmd);
            
        }

    }
    
    
    public final void removeCommandFromAll(ActionCommand cmd) {
        
        for (int i = 0; i < views.size(); i++) {
        	
            ((EditableForm) views.elementAt(i)).removeCommand(cmd);
            
        }

    }
    
    
    
    public final EditableForm nextView() {

    	viewIndex++;
    	
    	return (EditableForm) viewHistory.elementAt(viewIndex);
    	
    }
    
    
    public final EditableForm firstView() {
    	
    	viewIndex = 0;
    	
    	return (EditableForm) viewHistory.elementAt(viewIndex);
    	
    }

    
    public final EditableForm previousView() {

    	viewIndex--;
    	
    	return (EditableForm) viewHistory.elementAt(viewIndex);
    	
    }

    
    /**
     * Matches by identity and takes the first occurrence.
     */
    public final void selectView(EditableForm view) {
    	
    	for (int i = 0; i < viewHistory.size(); i++) {

			if (view == viewHistory.elementAt(i)) {
				
				viewIndex = i;
				break;
				
			}

    	}
    	
    }
    
    
    /**
     * Example: with three entries, indexes 0 and 1 have a next view and indexes 1 and 2 a previous
     * one.
     */
    public final boolean hasNextView() {

    	if (viewIndex < viewHistory.size() - 1)
    		
    		return true;
    	
    	else
    		
    		return false;
    	
    }
    
    
    public final boolean hasPreviousView() {

    	if (viewIndex > 0)
    		
    		return true;
    	
    	else
    		
    		return false;
    	
    }

    
    /**
     * Replaces in place only below the last index; otherwise it appends. Example: with [A, B],
     * setView(C, 0) gives [C, B], while setView(C, 1) gives [A, B, C].
     */
    public final void setView(EditableForm newView, int viewNumber) {
    	
        if (viewNumber < viewHistory.size() - 1) {
        	
            viewHistory.setElementAt(newView, viewNumber);
            
        } else {

            viewHistory.addElement(newView);
        
        }
        
    }

    
    /**
     * Null only while viewIndex is -1.
     */
    public final EditableForm getActiveView() {
    	
    	if (viewIndex != -1)

    		return (EditableForm) viewHistory.elementAt(viewIndex);
    	
    	else
    	
    		return null;
    	
    }
    
    
    public final int getViewCount() {
    	
    	return viewHistory.size();
    	
    }
    
    
    /**
     * Each scan restarts after a removal so shifted entries are not skipped. The null scan stops
     * before the last entry. The second pass removes an entry identical to the one before it, so
     * [A, A, B, A] becomes [A, B, A].
     */
    public final void compactViews() {
    	
        int j;
        
        j = 1;

        // clean nulls
        while (j == 1) {
            j = 0;
            
            for (int i = 0; i < viewHistory.size() - 1; i++) {
            	
                if (viewHistory.elementAt(i) == null) {
                    viewHistory.removeElementAt(i);
                    j = 1;
                    break;
                }
                
            }
            
        }

        j = 1;
        
        // remove reps
        while (j == 1) {

            j = 0;
            
            for (int i = 0; i < viewHistory.size() - 1; i++) {
                
                if (viewHistory.elementAt(i) == viewHistory.elementAt(i + 1)) {
                    
                    viewHistory.removeElementAt(i + 1);
                    j = 1;
                    break;
                
                }
                
            }
            
        }

    	
    }

    

    /**
     * Hooks reached through the listener built in show; they do nothing here.
     */
    public void onCommand(ActionCommand c, Displayable d) {
    	
        
    }

    
    public void onFieldChanged(ChoiceField field) {
        
        
    }

    
    public void onEvent(ClearableGauge item) {
        
    }
    
    
    
    /**
     * Static route into the private changeState, used by the confirm listener in exitWithConfirm.
     */
    public static void forwardChange(FormPage page, short md,
            Item item, boolean bg, BackgroundTask2 rq, Item newItem, short s, short oldScreen) {
        
    	page.changeState(md, item, bg, rq, newItem, s, oldScreen);
        
    }
	
	
}
