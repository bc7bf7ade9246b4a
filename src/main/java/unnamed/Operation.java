/*
 * A base class for protocol tasks built on `ProtocolLink`. It holds an optional `StepTask`
 * listener, runs its work through `execute`, which calls `run`, and provides empty progress and
 * lifecycle hooks. Because `canAttach` returns true, `setListener` as shown always stores the
 * task.
 */
package unnamed;

public abstract class Operation extends ProtocolLink
{
    /**
     * Cleared by `close`.
     */
    public StepTask listener;
    // can attach task.
    public static boolean canAttach() throws Exception
    {
	return true;
    }
    
    // run task.
    public void run() throws Exception{}
    
    // set task.
    public final void setListener(final StepTask task) throws Exception
    {			
	// Uses string id 4000 from the string store as the exception message.
	if(!Operation.canAttach())
	    throw new Exception(
		    App.store.getString((short) 4000));	

	 listener = task;
	 return;	
    }
    
	
    public Operation(final boolean buffered, final boolean openState, final int bufferSize)
    {	
    	super(buffered, openState, bufferSize);
    }
    
  	public void start() throws Exception{} 
	
    /**
     * These hooks are final and empty, so subclasses can't override them and calling them has no
     * effect.
     */
    public final void setActive(final boolean enabled){}
    
    public final void reportProgress(final long done, final long total)
	{}
	
  
	public final void beginTransfer(final long total){}	  
	
	public final void reportSize(final long done, final long total){}
    
	public  final void reportPosition(final long done){}
 
	public Operation(final ConnectionWrapper origin, final boolean openState, 
			final int bufferSize)
    {    	
			super(origin, openState, bufferSize);
    } 

	public final void tick() throws AppException{}  
    
    // close task.
    public void close()
    {
	// The link is closed before the listener is dropped.
	super.close();
        	
	listener = null;        
    }
    
	
    public void execute() throws Exception
    {
		try
		{
	   		// Any exception from `run` is rethrown unchanged to the caller.
	   		run();
		}
		catch(Exception e)
		{
			throw e;
		}
    }
   
	/**
	 * Default does nothing; subclasses override it to react to errors.
	 */
	public void onError(final Exception e) throws Exception
    {
    }
}
