package unnamed;

/**
 * Start and stop hooks; either may throw.
 */
public abstract interface Lifecycle
{
  public abstract void start()
    throws Exception;
  
  public abstract void stop()
    throws Exception;
}
