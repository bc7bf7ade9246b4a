package unnamed;

/**
 * Base task whose input callbacks are final no-ops. Subclasses override run, start, close and
 * onError instead.
 */
public abstract class Operation extends ProtocolLink
{
    public StepTask listener;
    // can attach task.
    public static boolean canAttach() throws Exception
    {
	return true;
    }
    
    // run task.
    public void run() throws Exception{}
    
    // set task.
    public final void setListener(final StepTask _dg) throws Exception
    {			
	// canAttach always returns true, so this exception is never thrown as written.
	if(!Operation.canAttach())
	    throw new Exception(
		    App.store.getString((short) 4000));	

	 listener = _dg;
	 return;	
    }
    
	
    public Operation(final boolean _case, final boolean _bool_lit_true, final int _cnt)
    {	
    	super(_case, _bool_lit_true, _cnt);
    }
    
  	public void start() throws Exception{} 
	
    public final void setActive(final boolean _is_open_link){}
    
    public final void reportProgress(final long _avm_id, final long _i)
	{}
	
  
	public final void beginTransfer(final long _cnt){}	  
	
	public final void reportSize(final long _ct, final long _dt){}
    
	public  final void reportPosition(final long _cnt){}
 
	public Operation(final ConnectionWrapper _spec, final boolean _carry, 
			final int _indent)
    {    	
			super(_spec, _carry, _indent);
    } 

	public final void tick() throws AppException{}  
    
    // close task.
    public void close()
    {
	super.close();
        	
	// The listener is dropped only after the base close has run.
	listener = null;        
    }
    
	
    /**
     * Exceptions from run reach the caller unchanged.
     */
    public void execute() throws Exception
    {
		try
		{
	   		run();
		}
		catch(Exception _task_t)
		{
			throw _task_t;
		}
    }
   
	public void onError(final Exception handler) throws Exception
    {
    }
}
