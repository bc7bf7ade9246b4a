package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;

/**
 * The Bluetooth manager (MainMidlet.navigator): holds the chat's SPP services (handlers), its
 * explorers and its remote users lists; registers a service and serves its incoming links, runs
 * the explorations and writes the frames to remote users. Every job runs as an Event whose step is
 * this manager; the job's args name what it does.
 */
public final class BluetoothManager implements Stepper
{
  // Bluetooth is offered only where the JSR-82 API is present.
  public static boolean enabled;

  static {
    try {
      Class.forName("javax.bluetooth.LocalDevice");
      enabled = true;
    } catch (Throwable e) {
      enabled = false;
    }
  }

  private static int JOB_CONNECT = 0;
  private static int JOB_DISCONNECT = 1;
  private static int JOB_EXPLORE = 2;
  private static int JOB_SEND = 3;

  private StreamConnectionSource[] handlers = new StreamConnectionSource[0];
  private NotificationTask[] explorers = new NotificationTask[0];
  private Hashtable lists = new Hashtable();

  // The local user's identifier; a service record carries it when its handler has none.
  public String account;

  public BluetoothManager(ProgressForm progress) throws Exception
  {
    if (progress != null) {
      progress.updateProgress(null);
    }
  }

  /**
   * The Bluetooth texts (ids 8000 on). The program holds them in one language only.
   */
  public static void useFrench()
  {
    App.store.addSource(new BluetoothStrings());
  }

  public static void useEnglish()
  {
    App.store.addSource(new BluetoothStrings());
  }

  public final void setHandlers(StreamConnectionSource[] handlers)
  {
    this.handlers = handlers;
  }

  public final StreamConnectionSource[] getHandlers()
  {
    return handlers;
  }

  public final void register(NotificationTask[] explorers)
  {
    this.explorers = explorers;
  }

  public final void unregister(String account)
  {
    this.account = account;
  }

  /**
   * The service registered under key (its name, e.g. "IM_" + application name).
   */
  public final StreamConnectionSource lookup(String key)
  {
    for (int i = 0; i < handlers.length; i++) {
      if (handlers[i] != null && key.equals(handlers[i].name)) {
        return handlers[i];
      }
    }
    return null;
  }

  /**
   * The remote users list of key's chat at slot, created on first use.
   */
  public final ServiceList lookup(String key, int slot)
  {
    String id = key + ":" + slot;
    ServiceList list = (ServiceList) lists.get(id);
    if (list == null) {
      list = new BluetoothUserList(key, null, key);
      lists.put(id, list);
    }
    return list;
  }

  public final NotificationTask find(String key) throws Exception
  {
    for (int i = 0; i < explorers.length; i++) {
      if (explorers[i] != null && explorers[i].matches(key)) {
        return explorers[i];
      }
    }
    return null;
  }

  /**
   * Connects (registers the SPP service and serves its links) or disconnects key's service, on
   * the progress page from pageId to nextId. A disconnect hands keepState to the chat's onExit.
   */
  public final void open(BluetoothChat chat, short pageId, short nextId, String key, String errorTitle, boolean connect, boolean keepState, boolean unused1, boolean unused2) throws Exception
  {
    StreamConnectionSource handler = lookup(key);
    Event job = newJob(new Object[] { new Integer(connect ? JOB_CONNECT : JOB_DISCONNECT), errorTitle, chat, handler, new Boolean(keepState) }, true);
    if (connect) {
      job.report(App.store.getString(handler.timeout), pageId, nextId, null, handler.type, false, false);
    } else {
      job.report(App.store.getString(handler.priority), pageId, nextId, null, handler.target, false, false);
    }
  }

  /**
   * Sends the frame posted on key's explorer to each target (a Vector of the list's contacts), in
   * the background. report shows a failure in an alert.
   */
  public final void send(Vector targets, String key, int slot, String errorTitle, String text, TaskListener listener, boolean report, int dataLimit) throws Exception
  {
    NotificationTask explorer = find(key);
    newJob(new Object[] { new Integer(JOB_SEND), errorTitle, explorer, lookup(key, slot), new Integer(dataLimit), targets, new Integer(explorer.eventType), explorer.eventMessage, text, listener, new Boolean(report) }, false).startThread();
  }

  /**
   * As above, on the progress page from pageId to nextId, then the sent alert.
   */
  public final void send(Vector targets, String key, int slot, short pageId, short nextId, String errorTitle, String text, TaskListener listener, short titleId, short sentAlertId, int dataLimit) throws Exception
  {
    NotificationTask explorer = find(key);
    Event job = newJob(new Object[] { new Integer(JOB_SEND), errorTitle, explorer, lookup(key, slot), new Integer(dataLimit), targets, new Integer(explorer.eventType), explorer.eventMessage, text, listener, App.FALSE }, true);
    job.report(text, pageId, nextId, null, sentAlertId, true, true);
  }

  /**
   * Schedules the exploration of key's chat every explorer period (setting, in seconds).
   */
  public final void send(short pageId, short nextId, BluetoothChat chat, String key, int slot, int unused, boolean requiresSync, String errorTitle, int dataLimit) throws Exception
  {
    NotificationTask explorer = find(key);
    Event job = newJob(new Object[] { new Integer(JOB_EXPLORE), errorTitle, explorer, lookup(key, slot), new Integer(dataLimit) }, false);
    int period = AppEnvironment.settingsStore.getInteger(chat.explorerPeriodKey, new Integer(60)).intValue();
    explorer.schedule(job, period * 1000L);
    alert(pageId, explorer.code, nextId);
  }

  /**
   * Unschedules the exploration of key's chat.
   */
  public final void send(short pageId, short nextId, BluetoothChat chat, String key, boolean requiresSync) throws Exception
  {
    NotificationTask explorer = find(key);
    explorer.unschedule();
    alert(pageId, explorer.group, nextId);
  }

  /**
   * The alert on the way from pageId to nextId; on the same page it is shown over the page, which
   * stays as it is (a navigation would enter the page again and then release it).
   */
  private static void alert(short pageId, short alertId, short nextId)
  {
    if (pageId == -1) {
      return;
    }
    Navigator registry = MainMidlet.getInstance().registry;
    if (pageId == nextId) {
      registry.coreAlertNavigate((Alert) Navigator.loadScreen(alertId).getDisplayable(), Navigator.loadScreen(pageId).getDisplayable(), null, false);
    } else {
      registry.navigateAlertTo(pageId, alertId, nextId);
    }
  }

  /**
   * Explores now, on the progress page from and back to pageId.
   */
  public final void send(String key, int slot, short pageId, String errorTitle, int dataLimit) throws Exception
  {
    NotificationTask explorer = find(key);
    Event job = newJob(new Object[] { new Integer(JOB_EXPLORE), errorTitle, explorer, lookup(key, slot), new Integer(dataLimit) }, true);
    job.report(null, pageId, pageId, null, explorer.rank, false, true);
  }

  private Event newJob(Object[] args, boolean progress)
  {
    Event job = new Event(this);
    if (progress) {
      // Page 6: the progress page with the transfer gauge, which a link's data transfer reports to.
      job.callback = (TaskProgressScreen) Navigator.loadScreen((short) 6);
    } else {
      // A job without a progress page reports nothing (its links test active before their callback).
      job.active = false;
    }
    job.setArgs(args);
    return job;
  }

  /**
   * A failure is thrown on with the job's error title in front; a send also tells its listener.
   */
  public final void run2(BackgroundTask2 task) throws Exception
  {
    Object[] args = task.args;
    int kind = ((Integer) args[0]).intValue();
    try {
      if (kind == JOB_CONNECT) {
        connect((BluetoothChat) args[2], (StreamConnectionSource) args[3], task);
      } else if (kind == JOB_DISCONNECT) {
        disconnect((BluetoothChat) args[2], (StreamConnectionSource) args[3], task, ((Boolean) args[4]).booleanValue());
      } else if (kind == JOB_EXPLORE) {
        explore((Event) task, (String) args[1], (NotificationTask) args[2], (ServiceList) args[3], ((Integer) args[4]).intValue());
      } else {
        sendAll((Event) task, (String) args[1], (NotificationTask) args[2], (ServiceList) args[3], ((Integer) args[4]).intValue(), (Vector) args[5], ((Integer) args[6]).intValue(), (SelectionHolder) args[7], (String) args[8], (TaskListener) args[9]);
      }
    } catch (AppException e) {
      throw e;
    } catch (Exception e) {
      Exception error = new Exception(args[1] + e.getMessage());
      if (kind == JOB_SEND) {
        ((TaskListener) args[9]).onError(task, error);
        if (((Boolean) args[10]).booleanValue()) {
          MainMidlet.getInstance().registry.showError(MainMidlet.getInstance().registry.getCurrentScreenId(), error, null);
        }
      }
      throw error;
    }
  }

  public final boolean isDone() throws Exception
  {
    return true;
  }

  private static LocalDevice localDevice() throws Exception
  {
    try {
      return LocalDevice.getLocalDevice();
    } catch (BluetoothStateException e) {
      throw new Exception(App.store.getString((short) 8000));
    }
  }

  /**
   * Registers the service (UUID in label, service name in name, the identifier in hint at the
   * attribute flags2) and serves its incoming links.
   */
  private void connect(BluetoothChat chat, StreamConnectionSource handler, BackgroundTask2 task) throws Exception
  {
    LocalDevice local = localDevice();
    local.setDiscoverable(DiscoveryAgent.GIAC);
    handler.openNotifier("btspp://localhost:" + handler.label + ";name=" + handler.name + ";authenticate=false;encrypt=false");
    ServiceRecord record = local.getRecord(handler.notifier);
    record.setAttributeValue(handler.flags2, new DataElement(DataElement.STRING, handler.hint != null ? handler.hint : account));
    handler.start();
    // Connected: the menus offer Disconnect and the status text shows (the chat's hasStatus).
    chat.hasStatus = true;
    chat.attachFrame(handler, task);
    chat.start();
  }

  private void disconnect(BluetoothChat chat, StreamConnectionSource handler, BackgroundTask2 task, boolean keepState) throws Exception
  {
    chat.onDisconnect(task);
    handler.finish(task, chat);
    chat.hasStatus = false;
    chat.onExit(task, keepState);
    chat.stop();
  }

  /**
   * Finds the remote users, then sends each one the local profile and asks for theirs.
   */
  private void explore(Event job, String errorTitle, NotificationTask explorer, ServiceList list, int dataLimit) throws Exception
  {
    Vector services = explorer.explore(job);
    for (int i = 0; i < services.size(); i++) {
      BluetoothServiceEntry service = (BluetoothServiceEntry) services.elementAt(i);
      sendFrame(job, errorTitle, null, explorer, list, service.name, profile(explorer.chat, service.name, true), service, explorer.chat, dataLimit);
    }
    list.refresh2(job);
  }

  private void sendAll(Event job, String errorTitle, NotificationTask explorer, ServiceList list, int dataLimit, Vector targets, int type, SelectionHolder message, String text, TaskListener listener) throws Exception
  {
    BluetoothChat chat = explorer.chat;
    for (int i = 0; i < targets.size(); i++) {
      job.checkCancelled();
      String jid = ((Contact) targets.elementAt(i)).jid;
      Message frame;
      if (type == Message.TYPE_TEXT) {
        frame = new Message(type, new Object[] { chat.getHistoryKey(), jid, new Integer(chat.sessionState.getContactStatus(jid, true)), chat.sessionState.getContactTitle(jid) });
      } else {
        frame = new Message(type, new Object[] { chat.getHistoryKey(), jid, message });
      }
      sendFrame(job, errorTitle, text, explorer, list, jid, frame, explorer.findService(jid), listener, dataLimit);
    }
    listener.onComplete(job);
  }

  /**
   * Writes one frame to a remote user: on the user's open link, or on a link that shares the
   * user's incoming one, or else on a new link to the service found by the last exploration,
   * which the chat then registers with a reader for the replies.
   */
  private void sendFrame(Event job, String errorTitle, String text, NotificationTask explorer, ServiceList list, String jid, Message frame, BluetoothServiceEntry service, TaskListener listener, int dataLimit) throws Exception
  {
    BluetoothChat chat = explorer.chat;
    BluetoothEntry entry = (BluetoothEntry) list.findEntry(jid);
    boolean fresh = entry == null || (entry.connection == null && entry.client == null);
    SppConnection link;
    if (fresh) {
      if (service == null) {
        throw new Exception(App.store.getString((short) 12451));
      }
      link = new SppConnection(dataLimit);
      link.buffer.setKeepOpen(true);
    } else {
      Object[] slot = new Object[1];
      ((BluetoothUserList) list).assignSlot(slot, entry, 0, dataLimit);
      link = (SppConnection) slot[0];
      // An open link is not started again; it reports to this job.
      link.event = job;
    }
    link.configure(explorer, service != null ? service.record : null, jid, null, null, link.retryCount);
    link.setNames(errorTitle, text);
    listener.onStart(link);
    try {
      if (fresh) {
        job.setListener(link);
        job.close();
        chat.connectWithRetry(link, jid);
      }
      Message.send(chat, link.buffer, frame);
    } finally {
      listener.onStop(link);
    }
  }

  /**
   * The local profile frame for target: presence, status text, group and photo of the profile
   * record; reply asks the remote user for theirs.
   */
  private static Message profile(BluetoothChat chat, String target, boolean reply) throws Exception
  {
    VCardViewScreen profile = (VCardViewScreen) MainMidlet.getInstance().connections.getConnection(AppScreens.PROFILE_KEY, -1, true, -1);
    RecordBuffer record = profile.createBuffer();
    profile.getRecord(profile.getItemCount(null), record);
    String group = VCardViewScreen.readString(FormState.SLOT_EXTRA, record);
    String imageName = VCardViewScreen.readName(record);
    byte[] image = VCardViewScreen.readBytes(record);
    MainMidlet.getInstance().connections.closeConnection(profile);
    record.closeQuietly();
    return new Message(Message.TYPE_FILE, new Object[] { chat.getHistoryKey(), target, new Integer(chat.sessionState.getContactStatus(target, true)), chat.sessionState.getContactTitle(target), group, imageName, image, new Boolean(reply) });
  }
}
