package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Cache of ActionCommand descriptors, one per getter. Each is built on first request and the same
 * instance is returned until clearAll drops it. The three constructor arguments are fixed per
 * getter and used as they stand here.
 */
public final class ColumnTypes
{

	/**
	 * Null means not built yet, or dropped by clearAll; the matching getter rebuilds it on the
	 * next call.
	 */
	private ActionCommand int2ArrayType;
    private ActionCommand int2VectorType;
    private ActionCommand int4ArrayType;
    private ActionCommand int8ArrayType;
    private ActionCommand int8Type;
    private ActionCommand regprocType;
    private ActionCommand pointArrayType;
    private ActionCommand pointType;
    private ActionCommand dateType;
    private ActionCommand timeType;
    private ActionCommand intervalType;
    private ActionCommand timestampType;
    private ActionCommand numericArrayType;
    private ActionCommand numericType;
    private ActionCommand timetzType;
    private ActionCommand timestamptzType;
    private ActionCommand uuidType;
    private ActionCommand regtypeType;
    private ActionCommand oidType;
    private ActionCommand tidType;
    private ActionCommand byteaType;
    private ActionCommand nameType;
    private ActionCommand charType;
    private ActionCommand bpcharType;
    private ActionCommand varcharType;
    private ActionCommand int8RangeType;
    private ActionCommand recordType;
    
    /**
     * On one thread, repeated calls return the same object, so results can be compared by
     * reference between clearAll calls.
     */
    public final ActionCommand getInt2ArrayType()
	{
      if (this.int2ArrayType == null)
      {
		  this.int2ArrayType = new ActionCommand((short)1043, Command.SCREEN,4 );
      }
      return this.int2ArrayType;
	}
    
    public final ActionCommand getInt2VectorType()
	{
      if (this.int2VectorType == null)
      {
		  this.int2VectorType = new ActionCommand((short)1042, Command.SCREEN,4 );
      }
      return this.int2VectorType;
	}
	
	public final ActionCommand getInt4ArrayType()
	{
      if (this.int4ArrayType == null)
      {
		  this.int4ArrayType = new ActionCommand((short)1041, Command.SCREEN,4 );
      }
      return this.int4ArrayType;
	}
	
    public final ActionCommand getInt8ArrayType()
	{
      if (this.int8ArrayType == null)
      {
		  // The three arguments together define the descriptor. Changing any of them changes every
		  // caller that shares this cached instance.
		  this.int8ArrayType = new ActionCommand((short)1011, Command.BACK,1 );
      }
      return this.int8ArrayType;
	}
	

    public final ActionCommand getInt8Type()
	{
      if (this.int8Type == null)
      {
		  this.int8Type = new ActionCommand((short)1036, Command.OK,1 );
      }
      return this.int8Type;
	}
	
	
    public final ActionCommand getRegprocType()
	{
      if (this.regprocType == null)
      {
		  this.regprocType = new ActionCommand((short)1039, Command.SCREEN,1 );
      }
      return this.regprocType;
	}
	
	
    public final ActionCommand getPointArrayType()
	{
      if (this.pointArrayType == null)
      {
		  this.pointArrayType = new ActionCommand((short)1044, Command.SCREEN,1 );
      }
      return this.pointArrayType;
	}
	
    
    public final ActionCommand getPointType()
	{
      if (this.pointType == null)
      {
	    this.pointType = new ActionCommand((short)1011, Command.BACK,2 );
      }
      return this.pointType;
	}
	
	
    public final ActionCommand getDateType()
	{
      if (this.dateType == null)
      {
	    this.dateType = new ActionCommand((short)1113, Command.SCREEN,5 );
      }
      return this.dateType;
	}
	
	
    public final ActionCommand getTimeType()
	{
      if (this.timeType == null)
      {
	    this.timeType = new ActionCommand((short)1017, Command.OK,1 );
      }
      return this.timeType;
	}
	
    public final ActionCommand getIntervalType()
	{
      if (this.intervalType == null)
      {
	    this.intervalType = new ActionCommand((short)1018, Command.SCREEN,1 );
      }
      return this.intervalType;
	}
	

	public final ActionCommand getTimestampType()
	{
      if (this.timestampType == null)
      {
		  this.timestampType = new ActionCommand((short)1010, Command.CANCEL,1 );
      }
      return this.timestampType;
	}
	
	public final ActionCommand getNumericArrayType()
	{
      if (this.numericArrayType == null)
      {
		  this.numericArrayType = new ActionCommand((short)1009, Command.OK,1 );
      }
      return this.numericArrayType;
	}

	
    public final ActionCommand getNumericType()
	{
      if (this.numericType == null)
      {
		  // A separate field and a separate instance from numericArrayType, although both are
		  // built with the same first argument.
		  this.numericType = new ActionCommand((short)1009,
								  Command.SCREEN,2 );
      }
      return this.numericType;
	}
	
	public final ActionCommand getTimetzType()
	{
      if (this.timetzType == null)
      {
		  this.timetzType = new ActionCommand((short)1030,
								  Command.SCREEN,2 );
      }
      return this.timetzType;
	}
	
	public final ActionCommand getTimestamptzType()
	{
      if (this.timestamptzType == null)
      {
		  this.timestamptzType = new ActionCommand((short)1019,
								  Command.SCREEN,2 );
      }
      return this.timestamptzType;
	}
		
	public final ActionCommand getUuidType()
	{
      if (this.uuidType == null)
      {
		  this.uuidType = new ActionCommand((short)1020,
								  Command.SCREEN,2 );
      }
      return this.uuidType;
	}
	
	public final ActionCommand getRegtypeType()
	{
      if (this.regtypeType == null)
      {
		  this.regtypeType = new ActionCommand((short)1022, Command.SCREEN,6);
      }
      return this.regtypeType;
	}
	
	public final ActionCommand getOidType()
	{
      if (this.oidType == null)
      {
		  this.oidType = new ActionCommand((short)1021, Command.SCREEN,6);
      }
      return this.oidType;
	}
	
    public final ActionCommand getTidType()
	{
      if (this.tidType == null)
      {
		  this.tidType = new ActionCommand((short)1023, Command.SCREEN,
								  1);
      }
      return this.tidType;
	}
	
	public final ActionCommand getByteaType()
	{
      if (this.byteaType == null)
      {
		  this.byteaType = new ActionCommand((short)1024,
								  Command.SCREEN,1 );
      }
      return this.byteaType;
	}
	
    public final ActionCommand getNameType()
	{
      if (this.nameType == null)
      {
		  this.nameType = new ActionCommand((short)1025,
								  Command.SCREEN,1 );
      }
      return this.nameType;
	}
	
	public final ActionCommand getCharType()
	{
      if (this.charType == null)
      {
		  this.charType = new ActionCommand((short)1026,
								  Command.SCREEN,1 );
      }
      return this.charType;
	}
	
public final ActionCommand getBpcharType()
	{
      if (this.bpcharType == null)
      {
		  this.bpcharType = new ActionCommand((short)1028,
								  Command.SCREEN,1 );
      }
      return this.bpcharType;
	}
	
    public final ActionCommand getVarcharType()
	{
      if (this.varcharType == null)
      {
		  this.varcharType = new ActionCommand((short)1029,
								  Command.SCREEN,1 );
      }
      return this.varcharType;
	}
	
	public final ActionCommand getInt8RangeType()
	{
      if (this.int8RangeType == null)
      {
		  this.int8RangeType = new ActionCommand((short)1139,
								  Command.SCREEN,1 );
      }
      return this.int8RangeType;
	}
	
	public final ActionCommand getRecordType()
	{
      if (this.recordType == null)
      {
		  this.recordType = new ActionCommand((short)1140,
								  Command.SCREEN,1 );
      }
      return this.recordType;
	}
    
    // Named getters: each returns the cached command of the type getter it names (label id, type).

    /** 1009 "OK", OK. */
    public final ActionCommand getOkCommand()
    {
      return getNumericArrayType();
    }

    /** 1010 "Cancel", CANCEL. */
    public final ActionCommand getCancelCommand()
    {
      return getTimestampType();
    }

    /** 1011 "Back", BACK, priority 1. */
    public final ActionCommand getBackCommand()
    {
      return getInt8ArrayType();
    }

    /** 1017 "Save", OK. */
    public final ActionCommand getSaveCommand()
    {
      return getTimeType();
    }

    /** 1018 "Clear". */
    public final ActionCommand getClearCommand()
    {
      return getIntervalType();
    }

    /** 1019 "Next": next view of a multi-view form. */
    public final ActionCommand getNextCommand()
    {
      return getTimestamptzType();
    }

    /** 1020 "Previous": previous view of a multi-view form. */
    public final ActionCommand getPreviousCommand()
    {
      return getUuidType();
    }

    /** 1021 "Stop", STOP. */
    public final ActionCommand getStopCommand()
    {
      return getOidType();
    }

    /** 1022 "Retry", STOP. */
    public final ActionCommand getRetryCommand()
    {
      return getRegtypeType();
    }

    /** 1023 "Mark all". */
    public final ActionCommand getMarkAllCommand()
    {
      return getTidType();
    }

    /** 1024 "Unmark all". */
    public final ActionCommand getUnmarkAllCommand()
    {
      return getByteaType();
    }

    /** 1025 "Delete". */
    public final ActionCommand getDeleteCommand()
    {
      return getNameType();
    }

    /** 1026 "Edit". */
    public final ActionCommand getEditCommand()
    {
      return getCharType();
    }

    /** 1028 "Insert". */
    public final ActionCommand getInsertCommand()
    {
      return getBpcharType();
    }

    /** 1029 "Close". */
    public final ActionCommand getCloseCommand()
    {
      return getVarcharType();
    }

    /** 1030 "Search". */
    public final ActionCommand getSearchCommand()
    {
      return getTimetzType();
    }

    /** 1036 "Select", OK. */
    public final ActionCommand getSelectCommand()
    {
      return getInt8Type();
    }

    /** 1039 "Load". */
    public final ActionCommand getLoadCommand()
    {
      return getRegprocType();
    }

    /** 1041 "First page". */
    public final ActionCommand getFirstPageCommand()
    {
      return getInt4ArrayType();
    }

    /** 1042 "Previous page". */
    public final ActionCommand getPreviousPageCommand()
    {
      return getInt2VectorType();
    }

    /** 1043 "Next page". */
    public final ActionCommand getNextPageCommand()
    {
      return getInt2ArrayType();
    }

    /** 1044 "Last page". */
    public final ActionCommand getLastPageCommand()
    {
      return getPointArrayType();
    }

    /** The names EntryListForm uses for the paging commands and Back. */
    public final ActionCommand cmdFirst()
    {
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
      return getMarkAllCommand();
    }

    public final ActionCommand getDeselectAllCommand()
    {
      return getUnmarkAllCommand();
    }

    /** 1113 "About". */
    public final ActionCommand getAboutCommand()
    {
      return getDateType();
    }

    /** 1009 "OK", SCREEN. */
    public final ActionCommand getDefaultCommand()
    {
      return getNumericType();
    }

    /** 1139 "Finish". */
    public final ActionCommand getFinishCommand()
    {
      return getInt8RangeType();
    }

    /** 1140 "Options". */
    public final ActionCommand getOptionsCommand()
    {
      return getRecordType();
    }

    // Other names callers use for the getters above.

    public final ActionCommand selectAllCommand() { return getMarkAllCommand(); }

    public final ActionCommand resetCommand() { return getUnmarkAllCommand(); }

	/**
	 * Lets each cleared getter build a fresh object on its next call. References handed out
	 * earlier stay valid but are no longer identical to the new instances.
	 */
	public final void clearAll()
	{
	   this.int8RangeType = null;
		this.recordType = null;
	   this.int2VectorType = null;
       this.int4ArrayType = null;
       this.int2ArrayType = null;
       this.int8ArrayType = null;
       this.int8Type = null;
       this.pointArrayType = null;
       this.regprocType = null;
       this.pointType = null;
       this.dateType = null;
       this.timestampType = null;
       this.numericArrayType = null;
       this.numericType = null;
       this.timetzType = null;
       this.timestamptzType = null;
       this.uuidType = null;
       this.regtypeType = null;
       this.oidType = null;
       this.tidType = null;
       this.byteaType = null;
       this.nameType = null;
       this.varcharType = null;
       this.bpcharType = null;
       this.charType = null;
    }
}
