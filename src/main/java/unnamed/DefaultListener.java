/*
 * Routes LCDUI command and item events from screens and form items to overridable hooks, all of
 * which are empty by default. Screen commands first reset the idle timer on the shared AppContext.
 * The back command then emits signal 2 and navigates, other Command2 instances go to onAppCommand,
 * and plain commands go to list or menu hooks depending on the screen type. Item commands on a
 * ChoiceInput accept or reject it according to the context's primary and secondary commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

public class DefaultListener implements CommandListener, ItemCommandListener, ItemStateListener
{
    public final void commandAction(Command command, Displayable screen)
    {
        AppContext.get().resetIdle();
        if (command instanceof Command2)
        {
            Command2 command2 = (Command2) command;
            // Identity comparison, so only the exact back Command2 instance held by
            // AppContext.commands takes the back path.
            if (command2 != AppContext.get().commands.getBackCommand())
            {
                this.onAppCommand(command2, screen);
            }
            else
            {
                AppContext.get().signals.onSignalObject((short) 2, null);
                // The screen is cast to Page, and its command id is passed as both the first and
                // third argument.
                AppContext.get().navigation.goToAlert(((Page) screen).getCommandId(), (short) 2, ((Page) screen).getCommandId());
            }
        }
        else
        {
            if (screen instanceof ItemListScreen)
            {
                try
                {
                    // Any exception, whether from the index lookup or from the overriding hook, is
                    // reported through showError instead of propagating.
                    this.onListSelect((ItemListScreen) screen, (((ItemListScreen) screen).getItem(((ItemListScreen) screen).getSelectedIndex())));
                }
                catch (Exception exc)
                {
                    AppContext.current.navigation.showError((short) -1, exc, "commandAction");
                }
            }
            else
            {
                if (screen instanceof BaseView)
                {
                    this.onMenuCommand((BaseView) screen);
                }
            }
        }
    }

    public void onListSelect(ItemListScreen page, ListItem item)
    {
        // override
    }

    public void onMenuCommand(BaseView menu)
    {
    }

    public void onAppCommand(Command2 command, Displayable screen)
    {
        // override
    }

    public void onStateChanged(Page page)
    {
        // override
    }

    public final void commandAction(Command command, Item item)
    {
        if ((item instanceof ChoiceInput) && (command instanceof Command2))
        {
            if (command == AppContext.get().commands.getPrimaryCommand())
            {
                ((ChoiceInput) item).accept();
            }
            else
            {
                if (command == AppContext.get().commands.getSecondaryCommand())
                {
                    ((ChoiceInput) item).reject();
                }
            }
        }
    }

    public final void itemStateChanged(Item item)
    {
        AppContext.get().resetIdle();
        if (item instanceof ChoiceInput)
        {
            boolean ready = true;
            // A ChoiceInput with no owner counts as ready; one with an owner is forwarded only
            // while owner.ready is true.
            if ((((ChoiceInput) item).owner == null) || (((ChoiceInput) item).owner.ready))
            {
                ready = true;
            }
            else
            {
                ready = false;
            }
            if (ready == true)
            {
                this.onFormItemChanged((ChoiceInput) item);
            }
        }
        else if (item instanceof FormField)
        {
            // FormField changes stop here without calling any hook.
            return;
        }
        else if (item instanceof SpecialItem)
        {
            this.onSpecialItemChanged((SpecialItem) item);
        }
    }

    public void onFormItemChanged(ChoiceInput item)
    {
        // override
    }

    public void onSpecialItemChanged(SpecialItem item)
    {
        // override
    }
}
