/*
 * Holds one menu item's label, icon, command type, enabled flag and priority, which defaults to
 * -1. clear drops the label and icon references.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuEntry
{
  public String label;

  public Image icon;

  public int commandType;

  public boolean enabled;

  public int priority = -1;

  public MenuEntry(String label, Image icon, int commandType, boolean enabled)
  {
    this.label = label;
    this.icon = icon;
    this.commandType = commandType;
    this.enabled = enabled;
  }

  public final void clear() {
    this.label = null;
    this.icon = null;
  }
}
