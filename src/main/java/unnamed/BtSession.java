/*
 * Attachment of Bluetooth type that holds a service link plus optional inbound and outbound
 * connections for one remote device. Every constructor marks the object as Bluetooth type and
 * active. One derives the display name from an existing link, one carries a ready payload with no
 * link, and one builds a new link from a device and owner. closeAll shuts the outbound connection,
 * then the inbound one, and finally drops all links through releaseLinks, while shutdown only
 * drops references after the superclass shutdown.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

public final class BtSession
        extends Attachment {
    public BluetoothServiceInfo link;
    public Transfer inbound;
    public Session outbound;

    public BtSession(BluetoothServiceInfo link) throws IOException {

        // The superclass needs the name before link is stored, so it is resolved from the link's
        // own fields.
        super(BluetoothServiceInfo.resolveName(link.attribute, link.device, link.record, link.name), null, -1, null, null, null);
        type = Attachment.TYPE_BLUETOOTH;
        this.link = link;
        active = true;
    }

    public BtSession(String name, int size, String mimeType, String bluetoothAddress, byte[] payload) {
        super(name, null, size, mimeType, bluetoothAddress, payload);
        type = Attachment.TYPE_BLUETOOTH;
        active = true;
    }

    public BtSession(String name, RemoteDevice device, Attribute owner) throws IOException {

        super(name, null, -1, null, null, null);
        type = Attachment.TYPE_BLUETOOTH;
        link = new BluetoothServiceInfo(device, null, null, owner, name);
        active = true;
    }

    public final void reconnect(String serviceName, RemoteDevice device, Attribute owner) throws IOException {
        link = new BluetoothServiceInfo(device, null, null, owner, serviceName);
    }

    public final void releaseLinks() {

        if (link != null) {
            link.clear();
            link = null;
        }

        if (inbound != null) {
            inbound.reset();
        }

        outbound = null;
        inbound = null;
    }

    public final void closeAll() throws Exception {

        // The outbound close steps are nested in finally blocks, so outbound release and the whole
        // inbound block still run when an earlier close throws.
        try {
            if (outbound != null) {

                outbound.active = false;
                try {
                    outbound.connection.closeStream();
                } finally {
                    try {
                        outbound.connection.closeInput();
                    } finally {
                        outbound.connection.release();
                        outbound = null;
                    }
                }
            }
        } finally {
            if (inbound != null) {
                inbound.active = false;
                inbound.connection.closeStream();
                inbound.connection.closeInput();
                inbound.connection.release();
                inbound = null;
            }

            // If the inbound closes succeeded, inbound is already null and releaseLinks only
            // clears link; if one threw, releaseLinks still resets and drops inbound before the
            // exception propagates.
            releaseLinks();
        }
    }

    public final void shutdown() {

        super.shutdown();
        if (link != null) {
            link.clear();
            link = null;
        }
        inbound = null;
        outbound = null;
    }
}
