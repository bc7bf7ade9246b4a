/*
 * Base LCDUI Form whose title is given directly or looked up by key through App.store.boxId, with
 * helpers to find an item and give it focus.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

public abstract class ScreenBase
    extends Form {

  public ScreenBase(String caption) {
    super(caption);
  }

  public ScreenBase(short titleKey) {
    super(App.store.boxId(titleKey));
  }

  /**
   * Compares by reference and returns the same instance when this form holds it, otherwise null.
   */
  public final Item findItem(Item item) {
    for(int i = 0; i < this.size(); i++) {
      if(this.get(i) == item) {
        return this.get(i);
      }
    }
    return null;
  }

  public void setTitle(String newTitle) {
    super.setTitle(newTitle);
  }

  public void focusItem(Item item, MainMidlet midlet) {
    Display display = Display.getDisplay(midlet);
    display.setCurrentItem(item);
  }
}
