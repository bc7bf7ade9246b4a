/*
 * Keeps a contact list of Bluetooth peers, each a BluetoothEntry that pairs a service descriptor
 * (connParams) with up to two link objects: a ConnectionTask client and a ConnectionTask2
 * connection. start adds or refreshes an entry when a link comes up. The lookup methods later find
 * that entry again, either by comparing the RemoteDevice behind a connection with each stored
 * descriptor's device or by matching the client object itself. assignSlot puts the entry's
 * SppConnection into a caller's buffer slot, creating it once and reusing it afterwards.
 */
package unnamed;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connection;

public final class BluetoothUserList extends ServiceList
{
    /**
     * Set at construction; nothing in this class changes it.
     */
    private String deviceName;
 
    public final String getDeviceName()
    {
        return deviceName;
    }

    public final int getSelectedIndex()
    {
        return super.getSelectedIndex();
    }

    public final void dispose()
    {
        super.dispose();
    }
    
    public final Object getItem(final int i)
    {
        return super.getEntry(i);
    }

    public final Object getDeviceInfo(final Object params)
    {
        return((BluetoothEntry) params).connParams;
    }
    

    /**
     * Linear search that returns the first entry whose descriptor's device equals the device of
     * the given BluetoothServiceEntry. When none matches, a fresh BluetoothEntry is built from the
     * descriptor but not added to the list, so two calls for an unknown device yield two distinct
     * objects.
     */
    public final Object findOrCreate(final Object params) throws Exception
    {
        BluetoothEntry entry = null;

        final BluetoothServiceEntry svcEntry = (BluetoothServiceEntry) params;

        BluetoothServiceEntry svcParams;

        for (int i = 0; i < super.size(); i++)
        {
            BluetoothEntry test;

            // Entries without a descriptor (connParams null) are skipped rather than dereferenced.
            if (((svcParams = (test = (BluetoothEntry) super.getEntry(i)).connParams) != null) && svcParams.device.equals(svcEntry.device))
            {
                entry = test;
                break;
            }
        }

        if (entry == null)
        {
            entry = new BluetoothEntry(svcEntry);
        }

        return entry;
    }

    
    /**
     * The entry owns its SppConnection. The first call creates it, opens its buffer and stores it
     * in dev.connection, and later calls only copy that same object into buffers[nslots]. When the
     * entry already has a client, the new connection is built on the client's buffer, so both use
     * one buffer.
     */
    public final void assignSlot(final Object[] buffers, final Object entry, final int nslots, final int nentry) throws Exception
    {
        final BluetoothEntry dev = (BluetoothEntry) entry;

        if (dev.connection == null)
        {
            if (dev.client == null)
            {
                buffers[nslots] = new SppConnection(nentry);
                ((SppConnection) buffers[nslots]).buffer.open(true);
            }
            else
            {
                buffers[nslots] = new SppConnection(dev.client.buffer, nentry);
                ((SppConnection) buffers[nslots]).buffer.open(true);
            }
            dev.connection = (SppConnection) buffers[nslots];
        }
        else
        {
            buffers[nslots] = (SppConnection) dev.connection;
        }
    }
    
    
    public BluetoothUserList(final String devName, final SortedRecordEnumerator parent, final String key)
    {
        super(parent, null, key);
        deviceName = devName;
    }

    public final Contact makeEntry(final String jid, final String displayName, final int priority, final String group, final String imageMime, final byte[] imageData)
    {
        return new BluetoothEntry(jid, priority, group, imageMime, imageData);
    }

    /**
     * Returns the client of the first entry whose device matches the remote end of conn. It
     * returns null when no entry matches or when the matching entry has no client.
     */
    public final ConnectionTask openConnection(final Connection conn) throws Exception
    {
        ConnectionTask client = null;
        final RemoteDevice device = RemoteDevice.getRemoteDevice(conn);
        BluetoothEntry entry;
        BluetoothServiceEntry connParams;

        for (int i = 0; i < super.size(); i++)
        {
            if (((connParams = (entry = (BluetoothEntry) super.getEntry(i)).connParams) != null) && connParams.device.equals(device))
            {
                client = entry.client;
                break;
            }
        }

        return client;
    }

    /**
     * Same device search as openConnection, but it returns the matching entry's connection instead
     * of its client.
     */
    public final ConnectionTask2 createHandler(final Connection conn) throws Exception
    {
        ConnectionTask2 session = null;
        BluetoothServiceEntry connParams;
        final RemoteDevice device = RemoteDevice.getRemoteDevice(conn);
        BluetoothEntry entry;
        for (int i = 0; i < super.size(); i++)
        {
            if (((connParams = (entry = (BluetoothEntry) super.getEntry(i)).connParams) != null) && connParams.device.equals(device))
            {
                session = entry.connection;
                break;
            }
        }

        return session;
    }
    
    /**
     * Matches by object identity on the client field, not by device, so a null argument finds the
     * first entry without a client.
     */
    public final Contact createEntry(final Operation client) throws Exception
    {
        BluetoothEntry entry = null;

        for (int i = 0; i < super.size(); i++)
        {
            BluetoothEntry test;
            if ((test = (BluetoothEntry) super.getEntry(i)).client == client)
            {
                entry = test;
                break;
            }
        }

        return entry;
    }
    
    /**
     * Finds the entry by devName. A new entry is added as UNAVAILABLE with chatAvailability taken
     * from sentStatus. An existing entry is reset to UNAVAILABLE, gets a descriptor only if it had
     * none, and takes recvStatus instead.
     */
    public final void start(final int sentStatus, final int recvStatus, final String devName, final ConnectionTask2 session, final ConnectionTask controller, final Object params) throws Exception
    {
        BluetoothEntry entry = null;
        // The remote device comes from session when present, otherwise from controller, so at
        // least one of them must be non-null.
        final RemoteDevice remote = (session != null) ? RemoteDevice.getRemoteDevice(session.buffer.connection) : RemoteDevice.getRemoteDevice(controller.buffer.connection);
        if ((entry = (BluetoothEntry) super.findEntry(devName)) == null)
        {
            entry = new BluetoothEntry(devName, remote, (BaseDescriptor) params);
            super.addEntry(entry, Contact.UNAVAILABLE, null);
            entry.chatAvailability = sentStatus;
        }
        else
        {
            if (entry.connParams == null)
            {
                entry.reconfigure(devName, remote, (BaseDescriptor) params);
            }

            super.setStatus(entry, Contact.UNAVAILABLE, null);
            
            entry.chatAvailability = recvStatus;
        }

        // A non-null controller wins: when both are given, only entry.client is set and
        // entry.connection keeps its previous value.
        if (controller != null)
        {
            entry.client = controller;
        }
        else
        {
            if (session != null)
            {
                entry.connection = session;
            }
        }

    }

}
