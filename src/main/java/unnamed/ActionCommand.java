/*
 * Creates LCDUI commands whose label is looked up by string id in App.store; the one-argument form
 * makes a priority-1 SCREEN command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class ActionCommand extends Command
{
    public ActionCommand(short textId, int type, int priority) {
        super(App.store.getString(textId), null, type, priority);
    }
    
    public ActionCommand(short textId) {
        super(App.store.getString(textId), null, Command.SCREEN, 1);
    }
}
