package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Contract for a navigable screen. show, dismiss, update and getNext may throw, while the state
 * queries and setters do not.
 */
public abstract interface Page
{
  public abstract void enter(BackgroundTask2 task)
    throws Exception;
  
  public abstract void leave()
    throws Exception;
  
  public abstract void activate(BackgroundTask2 task)
    throws Exception;
  
  public abstract Page next()
    throws Exception;
  
  public abstract boolean isRetained();
  
  public abstract boolean isReady();
  
  public abstract boolean isActivatable();
  
  public abstract boolean isTransient();
  
  public abstract boolean isVisible();
  
  public abstract boolean needsEnter();
  
  public abstract boolean isLocked();
  
  public abstract boolean isBackable();
  
  public abstract short getId();
  
  public abstract Displayable getDisplayable();
  
  public abstract void addCommand2(ActionCommand cmd, boolean show);
  
  public abstract void removeCommand2(ActionCommand cmd, boolean show);
  
  public abstract void setTitle(String title);
  
  public abstract String getTitle();
  
  public abstract String getFormName();
  
  public abstract boolean isShown();
  
  public abstract Displayable getTopDisplayable();
}
