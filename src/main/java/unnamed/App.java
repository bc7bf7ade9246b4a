package unnamed;

import java.util.TimeZone;

/**
 * Global holder: the resource tables, the shared flags and values, and the current environment.
 * AppEnvironment is its one concrete kind; AppEnvironment.open installs it as instance.
 */
public abstract class App
{
  /** Every resource table (strings and image paths), looked up by id. */
  public static ResourceSet store;

  /** The current environment, set by AppEnvironment.open and cleared by shutdown. */
  public static App instance;

  public static String appName;

  public static String lineSeparator = "\n";

  public static TimeZone timeZone = TimeZone.getDefault();

  public static final Boolean TRUE = new Boolean(true);

  public static final Boolean FALSE = new Boolean(false);

  public App(String name)
  {
    App.appName = name;
  }

  public static void setInstance(App app)
  {
    App.instance = app;
  }

  public static MainMidlet getInstance()
  {
    return MainMidlet.getInstance();
  }

  public static String getSplashText()
  {
    return MainMidlet.getSplashText();
  }

  /**
   * An unknown id gives GMT, as TimeZone.getTimeZone does.
   */
  public static void setTimeZone(String id)
  {
    App.timeZone = TimeZone.getTimeZone(id);
  }

  /**
   * "free/total" bytes of the heap; collects garbage first when asked.
   */
  public static String memoryInfo(boolean collect)
  {
    Runtime runtime = Runtime.getRuntime();
    if (collect) {
      System.gc();
    }
    return runtime.freeMemory() + "/" + runtime.totalMemory();
  }

  /**
   * Releases the resource tables and forgets the environment, so a later start builds both anew.
   */
  public void shutdown()
  {
    if (App.store != null) {
      App.store.clearSources();
    }
    App.store = null;
    App.instance = null;
  }
}
