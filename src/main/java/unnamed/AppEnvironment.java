/*
 * Holds the application's environment: it ties the running MainMidlet to the App singleton, loads
 * and saves a set of boolean preferences through a shared static AppSettings store, and assembles
 * a plain-text device report. open() must run first, since it builds the instance, registers it
 * with App.setInstance and fills the static flags from the store. save() writes four of those
 * flags back, and shutdown() closes the store and clears it. buildSystemReport() reads descriptor
 * properties through App.instance, so it also depends on open() having run.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class AppEnvironment extends App {
  public MainMidlet midlet;
  public static String userIdentifierKey = "user-identifier";
  public static String userPasswordKey = "user-password";
  public static String userEmailKey = "user-email";
  public static String unknownValue = "?";
  public static String lineSepCrKey = "line-sep-cr";
  public static String highMemoryModeKey = "high-memory-mode";
  public static String timeZoneKey = "time-zone";
  public static String pagableListMaxItemKey = "pagable-list-max-item";
  public static int maxPagableItems = 1000;
  public static int defaultPageWidth = 800;
  public static int defaultPageHeight = 1000;
  /**
   * Only the default used when the store has no value for highMemoryModeKey; the loaded value goes
   * into highMemoryModeEnabled.
   */
  public static boolean highMemoryMode = true;
  public static int defaultRetryCount = 20;
  public static String logLevelKey = "log-level";
  public static String logTypeKey = "log-type";
  public static int defaultLogLevel = 0;
  /**
   * Shared by the screens through this static field; null until a constructor runs with openStore
   * true, and again after shutdown(), which save() checks before writing.
   */
  public static AppSettings settingsStore = null;
  public boolean initialized = false;
  public static boolean highMemoryModeEnabled = false;
  public static boolean timeZoneEnabled = false;
  public static boolean lineSepCrEnabled = false;
  public static boolean pagableListEnabled = false;

  public final void shutdown() {
    if(AppEnvironment.settingsStore != null) {
      AppEnvironment.settingsStore.close();
    }
    // Cleared even when it was already null, so later save() calls skip writing instead of using a
    // closed store.
    AppEnvironment.settingsStore = null;
    super.shutdown();
  }

  public final String getVersion() {
    // Reads the MIDlet-Version attribute of the application descriptor; getAppProperty returns
    // null when the attribute is not defined.
    return this.midlet.getAppProperty("MIDlet-Version");
  }

  private final String getProfile() {
    return this.midlet.getAppProperty("MicroEdition-Profile");
  }

  private final String getConfiguration() {
    return this.midlet.getAppProperty("MicroEdition-Configuration");
  }

  private AppEnvironment(String name, boolean openStore, MainMidlet midlet)
      throws RecordStoreException {
    super(name);
    this.midlet = midlet;
    // Only when openStore is true is the static store replaced; otherwise any store set by an
    // earlier call is kept.
    if(openStore) {
      AppEnvironment.settingsStore = new AppSettings(midlet);
    }
  }

  public final static AppEnvironment open(String name, boolean openStore,
      MainMidlet midlet) throws RecordStoreException {
    AppEnvironment environment = new AppEnvironment(name, openStore, midlet);
    // Registered before the reads below, so App.instance already points at this environment while
    // the flags load.
    App.setInstance(environment);
    // Each flag is read with its class default as fallback, so on a first run
    // highMemoryModeEnabled becomes true because highMemoryMode is true. These reads dereference
    // settingsStore, which the constructor only sets when openStore is true.
    highMemoryModeEnabled = AppEnvironment.settingsStore.
                            getBoolean
                                (highMemoryModeKey,
                                 new Boolean(highMemoryMode));
    // timeZoneEnabled and lineSepCrEnabled are keyed by RecordStoreHelper.SORT_KEY and CACHE_KEY,
    // not by timeZoneKey or lineSepCrKey; save() writes them back under those same keys.
    timeZoneEnabled = AppEnvironment.settingsStore.
                      getBoolean(RecordStoreHelper.SORT_KEY,
                                 new Boolean(RecordStoreHelper.sortEnabled));
    lineSepCrEnabled = AppEnvironment.settingsStore.
                       getBoolean(RecordStoreHelper.CACHE_KEY,
                                  new Boolean(RecordStoreHelper.cacheEnabled));
    pagableListEnabled = AppEnvironment.settingsStore.
                         getBoolean
                         (RecordStoreHelper.KEEP_UPDATED_KEY,
                          new Boolean(RecordStoreHelper.keepUpdated));
    // The separator follows the stored lineSepCrKey value, not lineSepCrEnabled; with nothing
    // stored the default App.TRUE gives "\r\n".
    if(AppEnvironment.settingsStore.getBoolean(lineSepCrKey,
        App.TRUE)) {
      App.lineSeparator = "\r\n";
    } else {
      App.lineSeparator = "\n";
    }
    return environment;
  }

  /**
   * Writes the four flags under the keys open() reads them from, then persists the store.
   */
  public final static void save() throws Exception {
    if(AppEnvironment.settingsStore != null) {
      AppEnvironment.settingsStore.
          putBoolean(highMemoryModeKey,
                     new Boolean(highMemoryModeEnabled));
      AppEnvironment.settingsStore.putBoolean(RecordStoreHelper.SORT_KEY,
          new Boolean(timeZoneEnabled));
      AppEnvironment.settingsStore.putBoolean(RecordStoreHelper.CACHE_KEY,
          new Boolean(lineSepCrEnabled));
      AppEnvironment.settingsStore.
          putBoolean(RecordStoreHelper.KEEP_UPDATED_KEY, new
                     Boolean(pagableListEnabled));
      AppEnvironment.settingsStore.save(false);
    }
  }

  /**
   * Builds the report by string concatenation, one labelled line per item, each ended with
   * App.lineSeparator; absent system properties show as "NA", except Bluetooth, which shows "?".
   * The App.instance casts need open() to have run.
   */
  public static String buildSystemReport() {
    String report = "";
    report = report + App.lineSeparator;
    report = report + ("MEMORY:" + App.memoryInfo(true) + App.lineSeparator);
    String props;
    if((props =
        System.getProperty("microedition.platform")) !=
        null) {
      report = report + ("PLATFORM: " + props + App.lineSeparator);
    }
    report = report +
             ("CONFIGURATION:" + ((AppEnvironment) App.instance).getConfiguration() +
              App.lineSeparator);
    report = report +
             ("PROFILE:" + ((AppEnvironment) App.instance).getProfile() + App.lineSeparator);
    String tzid =
        App.timeZone.getID();
    report = report +
             ("TIME ZONE:" +
              tzid + App.lineSeparator);
    String host;
    if((host =
        System.getProperty("microedition.hostname")) == null) {
      host = "NA";
    }
    String version =
        "NA";
    // The finally block appends the IP line whether or not getVersion throws; on an exception the
    // brackets hold the exception message instead of "NA".
    try {
      version = MainMidlet.getVersion();
    } catch(Exception ex) {
      version = ex.getMessage();
    } finally {
      report = report + ("IP:" + host + "[" + version + "]" + App.lineSeparator);
    }
    report = report + (App.lineSeparator + "*** OPTIONALS PACKAGES ***" + App.lineSeparator);
    String pim;
    if((pim
        = System.getProperty("microedition.pim.version")) == null) {
      pim = "NA";
    }
    report = report +
             ("PIM:" + pim + App.lineSeparator);
    String b;
    if((b
        = System.getProperty("bluetooth.api.version")) == null) {
      b = "?";
    }
    report = report +
             ("BLUETOOTH:" + b + App.lineSeparator);
    String ws;
    if((ws
        = System.getProperty("microedition.xml.version")) == null) {
      ws = "NA";
    }
    report = report +
             ("WEB SERVICES:" + ws + App.lineSeparator);
    String m;
    if((m
        = System.getProperty("microedition.media.version")) == null) {
      m = "NA";
    }
    report = report +
             ("MEDIA:" + m + App.lineSeparator);
    // Audio and video lines appear only when the media API version property exists, each with two
    // O/X marks. For audio the first mark is always O, so a device reporting
    // supports.audio.capture as "true" gives "** AUDIO:O/O".
    if(System.getProperty("microedition.media.version") != null) {
      report = report + ("** AUDIO:");
      report = report + ("O/");
      if((System.getProperty("supports.audio.capture") != null) &&
          (System.getProperty("supports.audio.capture").
           equals("true"))) {
        report = report + ("O");
      } else {
        report = report + ("X");
      }

      report = report + (App.lineSeparator);

      report = report + ("** VIDEO SNAPSHOT:");
      report = report + ("O/");
      if(System.getProperty("video.snapshot.encodings") != null) {
        report = report + ("O");
      } else {
        report = report + ("X");
      }

      report = report + (App.lineSeparator);

      report = report + ("** VIDEO:");
      if(System.getProperty("video.encodings") != null) {
        report = report + ("O/");
      } else {
        report = report + ("X/");
      }
      if(System.getProperty("supports.video.capture") != null && System.getProperty("supports.video.capture").equals("true")) {
        report = report + "O";
      } else {
        report = report + "X";
      }
    }
    // Appended in both cases: it ends the video line, or adds a blank line when the media property
    // is absent.
    report = report + App.lineSeparator;
    String smsc;
    if((smsc
        = System.getProperty("wireless.messaging.sms.smsc")) == null) {
      smsc = "NA";
    }
    report = report + "WIRELESS[SMS]:" + smsc + App.lineSeparator;
    String mmsc;
    if((mmsc
        = System.getProperty("wireless.messaging.mms.mmsc")) == null) {
      mmsc = "NA";
    }
    report = report + "WIRELESS[MMS]:" + mmsc + App.lineSeparator;

    report = report + App.lineSeparator + "*** OPTIONALS TOOLS ***" + App.lineSeparator;
    // Each tool name is listed only when the matching MainMidlet field is non-null.
    MainMidlet midlet = MainMidlet.getInstance();
    if(midlet.navigator != null) {
      report = report + ("BLUETOOTH" + App.lineSeparator);
    }
    if(midlet.controller != null) {
      report = report + ("PDA" + App.lineSeparator);
    }
    if(midlet.dataStore != null) {
      report = report + ("WMA" + App.lineSeparator);
    }
    if(midlet.worker != null) {
      report = report + ("MULTIMEDIA" + App.lineSeparator);
    }
    return report;
  }
}
