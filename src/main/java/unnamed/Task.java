package unnamed;

/**
 * Unit of work run by the given executor; it may throw.
 */
public abstract interface Task
{
  void execute(BackgroundTask2 executor)
    throws Exception;
}
