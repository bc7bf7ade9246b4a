package unnamed;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Explorer of a Bluetooth chat: finds the remote devices that offer the chat's SPP service (an
 * inquiry, then a service search for its UUID and service name), keeps the services found, holds
 * the frame the chat posts for its next send and runs the scheduled exploration.
 * The descriptor fields hold: title the service UUID, subtitle the application name, kind the
 * attribute id that carries the remote user's identifier, code/group/rank/flags the alert pages
 * shown when the schedule starts/stops, an exploration succeeds and data has been sent, label the
 * notification setting key, count the number of devices kept, width the remote users page.
 */
public final class NotificationTask extends BaseDescriptor implements DiscoveryListener
{
  public BluetoothChat chat;

  // BluetoothChat.keyPrefix + application name: the service name, and the key the chat finds it by.
  public String key;

  // The frame type (Message.TYPE_*) and message posted for the next send; -1 when none.
  public int eventType = -1;
  public SelectionHolder eventMessage;

  // BluetoothServiceEntry of each service found by the last exploration.
  public Vector services = new Vector();

  private Vector devices = new Vector();
  private Vector records = new Vector();
  private boolean searching = false;
  private TaskTimer timer;

  public NotificationTask(String uuid, String appName, int attributeId, String notifyKey, short scheduledAlertId, short unscheduledAlertId, short exploredAlertId, short sentAlertId, int maxDevices, short usersScreenId, BluetoothChat chat)
  {
    super(uuid, appName, attributeId, scheduledAlertId, unscheduledAlertId, exploredAlertId, sentAlertId, notifyKey, maxDevices, usersScreenId,
        (short) -1, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) -1, (short) 0, (short) 0, (short) -1);
    this.chat = chat;
    this.key = BluetoothChat.keyPrefix + appName;
  }

  /**
   * Bluetooth is usable when the local device can be read.
   */
  public final boolean isEnabled() throws Exception
  {
    try {
      LocalDevice.getLocalDevice();
      return true;
    } catch (BluetoothStateException e) {
      return false;
    }
  }

  public final boolean matches(String value) throws Exception
  {
    return key.equals(value);
  }

  /**
   * Progress of an SPP link: its remote user's entry is drawn again.
   */
  public final void apply(ConnectionTask2 task) throws Exception
  {
    Contact contact;
    if ((contact = chat.getStore().findEntry(task.target)) != null) {
      chat.getStore().updateEntry(contact, ListPage.ACTION_SET);
    }
  }

  /**
   * Posts the frame type and message the next send writes.
   */
  public final synchronized void postEvent(int type, SelectionHolder message)
  {
    eventType = type;
    eventMessage = message;
  }

  /**
   * The service found for a remote user's identifier, or null when the last exploration did not
   * find it.
   */
  public final BluetoothServiceEntry findService(String name)
  {
    for (int i = 0; i < services.size(); i++) {
      BluetoothServiceEntry service = (BluetoothServiceEntry) services.elementAt(i);
      if (service.name.equals(name)) {
        return service;
      }
    }
    return null;
  }

  /**
   * Inquiry, then a service search on each device found; keeps the services whose name matches
   * and returns them.
   */
  public final synchronized Vector explore(BackgroundTask2 task) throws Exception
  {
    LocalDevice local;
    try {
      local = LocalDevice.getLocalDevice();
    } catch (BluetoothStateException e) {
      throw new Exception(App.store.getString((short) 8000));
    }
    DiscoveryAgent agent = local.getDiscoveryAgent();
    devices.removeAllElements();
    searching = true;
    agent.startInquiry(DiscoveryAgent.GIAC, this);
    while (searching) {
      wait();
    }
    services.removeAllElements();
    UUID[] uuids = new UUID[] { new UUID(title, false) };
    int[] attributes = new int[] { 0x0100, kind };
    for (int i = 0; i < devices.size() && services.size() < count; i++) {
      task.checkCancelled();
      RemoteDevice device = (RemoteDevice) devices.elementAt(i);
      records.removeAllElements();
      searching = true;
      agent.searchServices(attributes, uuids, device, this);
      while (searching) {
        wait();
      }
      for (int j = 0; j < records.size(); j++) {
        ServiceRecord record = (ServiceRecord) records.elementAt(j);
        DataElement name = record.getAttributeValue(0x0100);
        if (name != null && matches(name.getValue().toString().trim())) {
          services.addElement(new BluetoothServiceEntry(device, null, record, this, null));
        }
      }
    }
    return services;
  }

  /**
   * Runs the job now, then every period milliseconds until unschedule.
   */
  public final synchronized void schedule(BackgroundTask2 job, long period) throws Exception
  {
    unschedule();
    timer = new TaskTimer(new WorkerTask(job), null);
    timer.scheduleRepeating(0, period);
  }

  public final synchronized void unschedule() throws Exception
  {
    if (timer != null) {
      timer.cancelTask();
      timer.release();
      timer = null;
    }
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    if (!devices.contains(device)) {
      devices.addElement(device);
    }
  }

  public final synchronized void inquiryCompleted(int discType)
  {
    searching = false;
    notifyAll();
  }

  public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords)
  {
    for (int i = 0; i < serviceRecords.length; i++) {
      records.addElement(serviceRecords[i]);
    }
  }

  public final synchronized void serviceSearchCompleted(int transID, int respCode)
  {
    searching = false;
    notifyAll();
  }
}
