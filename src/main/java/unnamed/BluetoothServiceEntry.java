package unnamed;

import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothServiceEntry
{
  /**
   * A value from the record wins. fallback is used only when rec is null. If the record lacks the
   * attribute, defaultValue is kept.
   */
  public static String resolveName(BaseDescriptor attr, RemoteDevice dev, ServiceRecord rec, String fallback)
    throws IOException
  {
    int id = attr.kind;
    // false lets the device return a cached name without querying the remote device.
    String devName = dev.getFriendlyName(false);
    String label = devName + ServiceLabelProvider.SEPARATOR + attr.subtitle;
    String serviceName = attr.subtitle;
    if (rec != null)
    {
      DataElement elem;
      if ((elem = rec.getAttributeValue(id)) != null)
      {
        Object obj = elem.getValue();
        serviceName = obj.toString();
      }
    }
    else if (fallback != null)
    {
      serviceName = fallback;
    }
    return serviceName;
  }
  
  public RemoteDevice device;
  public ServiceRecord record;
  public BaseDescriptor attribute;
  public String name;
  
  public BluetoothServiceEntry(RemoteDevice device, DeviceClass devClass, ServiceRecord record, BaseDescriptor attr, String fallbackName)
    throws IOException
  {
    init(device, devClass, record, attr, fallbackName);
  }
  
  private void init(RemoteDevice device, DeviceClass devClass, ServiceRecord record, BaseDescriptor attr, String fallbackName)
    throws IOException
  {
    this.device = device;
    this.record = record;
    this.attribute = attr;
    name = resolveName(attr, device, record, fallbackName);
  }
  
  /**
   * Drops the references but keeps name.
   */
  public final void clear()
  {
    device = null;
    record = null;
    attribute = null;
  }
}
