/*
 * Builds the ActionCommand objects used by the application's screens, one per field, each only
 * when its getter is first called, and keeps it for reuse. Each getter passes a numeric
 * identifier, a javax.microedition.lcdui.Command type and a small third number to the
 * ActionCommand constructor. Repeated calls return the same object, so callers comparing commands
 * by reference get a match. The alias methods near the end delegate to these getters rather than
 * building their own, so every name for a command yields one shared instance. clearAll drops most
 * cached references, so the next request builds a new object.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ColumnTypes
{

	/**
	 * Each field is null until its getter first runs and then holds that single instance; clearAll
	 * sets most of them back to null.
	 */
	private ActionCommand nextPageCommand;
    private ActionCommand previousPageCommand;
    private ActionCommand firstPageCommand;
    private ActionCommand backCommand;
    private ActionCommand selectCommand;
    private ActionCommand loadCommand;
    private ActionCommand lastPageCommand;
    private ActionCommand secondaryBackCommand;
    private ActionCommand aboutCommand;
    private ActionCommand saveCommand;
    private ActionCommand clearCommand;
    private ActionCommand cancelCommand;
    private ActionCommand okCommand;
    private ActionCommand defaultCommand;
    private ActionCommand searchCommand;
    private ActionCommand nextCommand;
    private ActionCommand previousCommand;
    private ActionCommand retryCommand;
    private ActionCommand stopCommand;
    private ActionCommand markAllCommand;
    private ActionCommand unmarkAllCommand;
    private ActionCommand deleteCommand;
    private ActionCommand editCommand;
    private ActionCommand insertCommand;
    private ActionCommand closeCommand;
    private ActionCommand finishCommand;
    private ActionCommand optionsCommand;
    
    /**
     * Same pattern in every getter below: the null check builds the command once, and each later
     * call returns that object until clearAll nulls the field.
     */
    public final ActionCommand getNextPageCommand()
	{
      if (this.nextPageCommand == null)
      {
		  this.nextPageCommand = new ActionCommand((short)1043, Command.SCREEN,4 );
      }
      return this.nextPageCommand;
	}
    
    public final ActionCommand getPreviousPageCommand()
	{
      if (this.previousPageCommand == null)
      {
		  this.previousPageCommand = new ActionCommand((short)1042, Command.SCREEN,4 );
      }
      return this.previousPageCommand;
	}
	
	public final ActionCommand getFirstPageCommand()
	{
      if (this.firstPageCommand == null)
      {
		  this.firstPageCommand = new ActionCommand((short)1041, Command.SCREEN,4 );
      }
      return this.firstPageCommand;
	}
	
    /**
     * Built with the same first argument as getSecondaryBackCommand but with third argument 1
     * instead of 2; they are two separate objects, so one never compares identical to the other.
     */
    public final ActionCommand getBackCommand()
	{
      if (this.backCommand == null)
      {
		  this.backCommand = new ActionCommand((short)1011, Command.BACK,1 );
      }
      return this.backCommand;
	}
	

    /**
     * One of four getters built with Command.OK, along with getSaveCommand, getOkCommand and
     * getCancelCommand's neighbour getOkCommand; each keeps its own identifier and field.
     */
    public final ActionCommand getSelectCommand()
	{
      if (this.selectCommand == null)
      {
		  this.selectCommand = new ActionCommand((short)1036, Command.OK,1 );
      }
      return this.selectCommand;
	}
	
	
    public final ActionCommand getLoadCommand()
	{
      if (this.loadCommand == null)
      {
		  this.loadCommand = new ActionCommand((short)1039, Command.SCREEN,1 );
      }
      return this.loadCommand;
	}
	
	
    public final ActionCommand getLastPageCommand()
	{
      if (this.lastPageCommand == null)
      {
		  this.lastPageCommand = new ActionCommand((short)1044, Command.SCREEN,1 );
      }
      return this.lastPageCommand;
	}
	
    
    public final ActionCommand getSecondaryBackCommand()
	{
      if (this.secondaryBackCommand == null)
      {
	    this.secondaryBackCommand = new ActionCommand((short)1011, Command.BACK,2 );
      }
      return this.secondaryBackCommand;
	}
	
	
    public final ActionCommand getAboutCommand()
	{
      if (this.aboutCommand == null)
      {
	    this.aboutCommand = new ActionCommand((short)1113, Command.SCREEN,5 );
      }
      return this.aboutCommand;
	}
	
	
    /**
     * No shown method resets saveCommand or clearCommand, so these two instances stay the same
     * across a clearAll call.
     */
    public final ActionCommand getSaveCommand()
	{
      if (this.saveCommand == null)
      {
	    this.saveCommand = new ActionCommand((short)1017, Command.OK,1 );
      }
      return this.saveCommand;
	}
	
    public final ActionCommand getClearCommand()
	{
      if (this.clearCommand == null)
      {
	    this.clearCommand = new ActionCommand((short)1018, Command.SCREEN,1 );
      }
      return this.clearCommand;
	}
	

	/**
	 * The only getter here built with Command.CANCEL.
	 */
	public final ActionCommand getCancelCommand()
	{
      if (this.cancelCommand == null)
      {
		  this.cancelCommand = new ActionCommand((short)1010, Command.CANCEL,1 );
      }
      return this.cancelCommand;
	}
	
	public final ActionCommand getOkCommand()
	{
      if (this.okCommand == null)
      {
		  this.okCommand = new ActionCommand((short)1009, Command.OK,1 );
      }
      return this.okCommand;
	}

	
    public final ActionCommand getDefaultCommand()
	{
      if (this.defaultCommand == null)
      {
		  // A separate field and a separate instance from okCommand, although both are
		  // built with the same first argument.
		  this.defaultCommand = new ActionCommand((short)1009,
								  Command.SCREEN,2 );
      }
      return this.defaultCommand;
	}
	
	public final ActionCommand getSearchCommand()
	{
      if (this.searchCommand == null)
      {
		  this.searchCommand = new ActionCommand((short)1030,
								  Command.SCREEN,2 );
      }
      return this.searchCommand;
	}
	
	public final ActionCommand getNextCommand()
	{
      if (this.nextCommand == null)
      {
		  this.nextCommand = new ActionCommand((short)1019,
								  Command.SCREEN,2 );
      }
      return this.nextCommand;
	}
		
	public final ActionCommand getPreviousCommand()
	{
      if (this.previousCommand == null)
      {
		  this.previousCommand = new ActionCommand((short)1020,
								  Command.SCREEN,2 );
      }
      return this.previousCommand;
	}
	
	/**
	 * Retry and stop are the only commands built with 6 as the third argument; getAboutCommand is
	 * the only one with 5.
	 */
	public final ActionCommand getRetryCommand()
	{
      if (this.retryCommand == null)
      {
		  this.retryCommand = new ActionCommand((short)1022, Command.SCREEN,6);
      }
      return this.retryCommand;
	}
	
	public final ActionCommand getStopCommand()
	{
      if (this.stopCommand == null)
      {
		  this.stopCommand = new ActionCommand((short)1021, Command.SCREEN,6);
      }
      return this.stopCommand;
	}
	
    public final ActionCommand getMarkAllCommand()
	{
      if (this.markAllCommand == null)
      {
		  this.markAllCommand = new ActionCommand((short)1023, Command.SCREEN,
								  1);
      }
      return this.markAllCommand;
	}
	
	public final ActionCommand getUnmarkAllCommand()
	{
      if (this.unmarkAllCommand == null)
      {
		  this.unmarkAllCommand = new ActionCommand((short)1024,
								  Command.SCREEN,1 );
      }
      return this.unmarkAllCommand;
	}
	
    public final ActionCommand getDeleteCommand()
	{
      if (this.deleteCommand == null)
      {
		  this.deleteCommand = new ActionCommand((short)1025,
								  Command.SCREEN,1 );
      }
      return this.deleteCommand;
	}
	
	public final ActionCommand getEditCommand()
	{
      if (this.editCommand == null)
      {
		  this.editCommand = new ActionCommand((short)1026,
								  Command.SCREEN,1 );
      }
      return this.editCommand;
	}
	
public final ActionCommand getInsertCommand()
	{
      if (this.insertCommand == null)
      {
		  this.insertCommand = new ActionCommand((short)1028,
								  Command.SCREEN,1 );
      }
      return this.insertCommand;
	}
	
    public final ActionCommand getCloseCommand()
	{
      if (this.closeCommand == null)
      {
		  this.closeCommand = new ActionCommand((short)1029,
								  Command.SCREEN,1 );
      }
      return this.closeCommand;
	}
	
	public final ActionCommand getFinishCommand()
	{
      if (this.finishCommand == null)
      {
		  this.finishCommand = new ActionCommand((short)1139,
								  Command.SCREEN,1 );
      }
      return this.finishCommand;
	}
	
	public final ActionCommand getOptionsCommand()
	{
      if (this.optionsCommand == null)
      {
		  this.optionsCommand = new ActionCommand((short)1140,
								  Command.SCREEN,1 );
      }
      return this.optionsCommand;
	}
    
    /** The names EntryListForm uses for the paging commands and Back. */
    public final ActionCommand cmdFirst()
    {
      // Returns the cached instance rather than building one, so cmdFirst() and
      // getFirstPageCommand() give the same object; the other paging aliases below work the same
      // way.
      return getFirstPageCommand();
    }

    public final ActionCommand cmdPrev()
    {
      return getPreviousPageCommand();
    }

    public final ActionCommand cmdNext()
    {
      return getNextPageCommand();
    }

    public final ActionCommand cmdLast()
    {
      return getLastPageCommand();
    }

    public final ActionCommand cmdBack()
    {
      return getBackCommand();
    }

    /** The names FormPage uses for OK and for its Next/Previous view commands. */
    public final ActionCommand okCommand()
    {
      // okCommand() and getOkCommand() return one object, which is distinct from the one
      // getDefaultCommand builds.
      return getOkCommand();
    }

    public final ActionCommand nextCommand()
    {
      return getNextCommand();
    }

    public final ActionCommand previousCommand()
    {
      return getPreviousCommand();
    }

    /** The names PageController uses for Mark all and Unmark all. */
    public final ActionCommand getSelectAllCommand()
    {
      // getSelectAllCommand, selectAllCommand and getMarkAllCommand all return the one mark-all
      // instance.
      return getMarkAllCommand();
    }

    public final ActionCommand getDeselectAllCommand()
    {
      return getUnmarkAllCommand();
    }

    // Other names callers use for the getters above.

    public final ActionCommand selectAllCommand() { return getMarkAllCommand(); }

    /**
     * Returns the same object as getUnmarkAllCommand and getDeselectAllCommand.
     */
    public final ActionCommand resetCommand() { return getUnmarkAllCommand(); }

	/**
	 * Only drops references; objects already handed out are not changed. After this, each affected
	 * getter builds a new ActionCommand, so a caller still holding an old one no longer gets a
	 * reference match with what the getters return.
	 */
	public final void clearAll()
	{
	   this.finishCommand = null;
		this.optionsCommand = null;
	   this.previousPageCommand = null;
       this.firstPageCommand = null;
       this.nextPageCommand = null;
       this.backCommand = null;
       this.selectCommand = null;
       this.lastPageCommand = null;
       this.loadCommand = null;
       this.secondaryBackCommand = null;
       this.aboutCommand = null;
       this.cancelCommand = null;
       this.okCommand = null;
       this.defaultCommand = null;
       this.searchCommand = null;
       this.nextCommand = null;
       this.previousCommand = null;
       this.retryCommand = null;
       this.stopCommand = null;
       this.markAllCommand = null;
       this.unmarkAllCommand = null;
       this.deleteCommand = null;
       this.closeCommand = null;
       this.insertCommand = null;
       this.editCommand = null;
    }
}
