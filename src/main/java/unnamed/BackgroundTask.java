/*
 * Base for named jobs that carry type, target, timeout and priority values; subclasses supply
 * run(). start runs the task on a new thread. execute wraps it in a StepTask tied to a parent
 * Operation, and finish marks it done.
 */
package unnamed;

import java.util.Vector;

public abstract class BackgroundTask implements Runnable {
	public boolean background = false;
	private Thread thread;
	public short target;
	public short timeout;
	public String name;
	public boolean done = false;
	/**
	 * Operations registered through addListener. The Vector accepts the same one twice, and
	 * removeListener drops only the first match.
	 */
	private Vector listeners = new Vector();
	public String errorMessage;
	
	public short type;
	public short priority;
	public TaskCallback context;
	
	public BackgroundTask (String name, boolean background, short type, short target, short timeout, short priority) {
		new StringList();
		this.background = false;
		this.name = name;		
		this.background = background;
		this.type = type;
		this.target = target;
		this.priority = priority;
		this.timeout = timeout;
	}
	
	
	public final void removeListener (Operation operation)
	{
		listeners.removeElement(operation);
	}
	
	public final void addListener (Operation operation)
	{
		listeners.addElement(operation);
	}
	
	public final void start() throws Exception
	{
		thread = new Thread (this);
		thread.start();
	}
	
	public void finish (BackgroundTask2 nav, BluetoothChat ref) throws Exception
	{
		this.done = true;
		thread = null;
		errorMessage = null;
	}
	
	public abstract void run();
	
	public final StepTask execute(Operation parent, boolean renderOnStart) 
			throws Exception
	{
		StepTask step = new StepTask(this, context, renderOnStart);
		step.job = parent;
		parent.setListener(step);
		
		// A background task returns while the step may still be running; otherwise the step runs
		// on the caller's thread and has run by the time execute returns.
		if (background) {
			step.startThread();
		} else {
			step.run();
		}
		
		return step;
	}
}
