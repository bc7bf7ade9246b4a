/*
 * Abstract base for tasks built on Connection2. Subclasses override execute, onStart and onError,
 * whose bodies here are empty, and runSafely calls execute and passes any exception straight on to
 * the caller. A listener can be attached through setListener, which first asks the static
 * isAllowed check, and reset clears the listener together with the superclass state.
 */
package unnamed;

public abstract class AbstractTask extends Connection2 {
    
    public Listener listener;

    /**
     * By default true is returned.
     */
    public static boolean isAllowed() throws Exception {
        return true;
    }

    public void execute() throws Exception {

    }

    public AbstractTask(boolean enableBusyIcon, boolean enableHelpIcon, int timeout) {
        super(enableBusyIcon, enableHelpIcon, timeout);
   }

    public AbstractTask(Transport transport, boolean polling, int baseTime) {
        super(transport, polling, baseTime);
    }

    public final void setEnabled(boolean value) {

    }
    
    public final void setRange(long start, long end) {
        
    }
    
    public final void setStart(long start) {
        
    }
    
    public final void setWindow(long start, long end) {
        
    }
    
    public final void setLimit(long end) {
        
    }    
    
    public final void checkCancelled() throws AbortException {
        
    }
    
    /**
     * The superclass state is reset first, then the listener is dropped so a reused task keeps no
     * listener from its previous use.
     */
    public void reset() {
        super.reset();
        listener = null;
    }

    /**
     * The call binds to AbstractTask.isAllowed, which returns true, so the listener is stored.
     * Otherwise an Exception is thrown whose message is looked up in Environment.resources by id.
     */
    public final void setListener(Listener listener) throws Exception {
        if (isAllowed()) {
            this.listener = listener;
        } else {
            throw new Exception(Environment.resources.getString((short) 4000));
        }
    }

    public void onStart() throws Exception {
        
    }
    
    public void runSafely() throws Exception {
        try {
            execute();

        } catch (Exception e) {
            throw e;
        }
    }

    public void onError(Exception e) throws Exception {
        
    }
    
}
