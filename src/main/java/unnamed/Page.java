package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Contract for a navigable screen. show, dismiss, update and getNext may throw, while the state
 * queries and setters do not.
 */
public abstract interface Page
{
  public abstract void show(Task2 executor)
    throws Exception;
  
  public abstract void dismiss()
    throws Exception;
  
  public abstract void update(Task2 executor)
    throws Exception;
  
  public abstract Page getNext()
    throws Exception;
  
  public abstract boolean isBusy();
  
  public abstract boolean isVisible();
  
  public abstract boolean isModal();
  
  public abstract boolean isCancelable();
  
  public abstract boolean isEnabled();
  
  public abstract boolean isFocused();
  
  public abstract boolean isRepeating();
  
  public abstract boolean isDirty();
  
  public abstract short getCommandId();
  
  public abstract Displayable getDisplayable();
  
  public abstract void setCommandEnabled(Command2 cmd, boolean enabled);
  
  public abstract void setCommandVisible(Command2 cmd, boolean visible);
  
  public abstract void setTitle(String title);
  
  public abstract String getTitle();
  
  public abstract String getHelpText();
  
  public abstract boolean isShown();
  
  public abstract Displayable getDisplayableOrNull();
}
