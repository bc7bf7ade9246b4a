package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Label and icon pair; clear drops both references.
 */
public final class IconEntry
{
  public String label;
  public Image icon;
  
  public final void clear()
  {
    label = null;
    icon = null;
  }
}
