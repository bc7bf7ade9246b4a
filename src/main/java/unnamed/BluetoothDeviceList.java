package unnamed;

import javax.microedition.lcdui.Image;

/**
 * List of DeviceInfo entries, labelled and looked up by name.
 */
public final class BluetoothDeviceList extends ListBase
{
   /**
    * The icon depends on the device state; any state other than done or idle gets the third icon.
    */
   public final Image getIcon( Object entry ) {
      if(((DeviceInfo)entry).kind==DeviceInfo.STATE_DONE)
         return ImageLoader.getCachedImage((short)1125);
      if(((DeviceInfo)entry).kind==DeviceInfo.STATE_IDLE)
         return ImageLoader.getCachedImage((short)1126);
      return ImageLoader.getCachedImage((short)1124);
   }

   public final String getLabel( Object entry ) {
      return ((DeviceInfo)entry).name;
   }

   /**
    * Linear scan that returns the first exact name match, or null when none matches.
    */
   public final Object findByKey( String key ) throws Exception {
      for(int i=0;i<super.getItemCount2();i++) {
         if(((DeviceInfo)super.getItem(i)).name.equals(key)) 
            return (DeviceInfo)super.getItem(i);
      }
      return null;
   }

   public final void disposeItem( Object item ) {
      ((DeviceInfo)item).clear();
   }

   /**
    * Rebuilds the rows from the entries (XmppAccount adds, updates and clears gateways; the
    * gateway choice reloads through this). When the rows changed (a name, or an icon: the state),
    * the views showing the list are told: the Gateways view (AccountSettingsScreen.process)
    * reloads its choice and commands, which calls this again with the same rows.
    */
   public final void refresh( BackgroundTask2 parent ) throws Exception {
      StringList before = new StringList(super.items);
      java.util.Vector icons = (java.util.Vector) super.images.clone();
      rebuild(false);
      if (!before.equalsList(super.items) || !icons.equals(super.images)) {
         showList(parent);
      }
   }

   public BluetoothDeviceList() {
      super(false,null);
   }
}
