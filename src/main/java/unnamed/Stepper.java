package unnamed;

/**
 * The work a BackgroundTask2 runs in place of its own execute: run2 does the step, and isDone is
 * called after it, whether it failed or not.
 */
public interface Stepper
{
  public void run2(BackgroundTask2 task) throws Exception;

  public boolean isDone() throws Exception;
}
