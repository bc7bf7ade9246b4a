/*
 * Holds a contact entry for a Bluetooth peer: the service parameters used to reach it plus up to
 * two links, a ConnectionTask2 and a ConnectionTask. Every constructor marks the entry UNAVAILABLE
 * for chat and sets blocked. onUnload closes both links' buffers and then calls onLoad, which
 * drops the service parameters. clear runs the base clear and drops the same fields without
 * closing anything.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

 public final class BluetoothEntry extends Contact {

	public BluetoothServiceEntry connParams;
  	public ConnectionTask2 connection;
  	public ConnectionTask client;

	public BluetoothEntry(BluetoothServiceEntry connParams1) throws IOException {
		 // The contact name is resolved from the parts of the service entry rather than taken from
		 // it directly.
		 super(BluetoothServiceEntry.resolveName(connParams1.attribute, connParams1.device, connParams1.record, connParams1.name), null, -1, null, null, null);
		 this.chatAvailability = Contact.UNAVAILABLE;
		 this.connParams = connParams1;
		 this.blocked = true;
		 }

	public BluetoothEntry(String jid, int priority, String group, String imageMime, byte[] imageData) {
		 super(jid, null, priority, group, imageMime, imageData);
		 this.chatAvailability = Contact.UNAVAILABLE;
		 this.blocked = true;
		 }

	public BluetoothEntry(String url, RemoteDevice dev, BaseDescriptor e) throws IOException {
		super(url, null, -1, null, null, null);
		 this.chatAvailability = Contact.UNAVAILABLE;
		connParams =new BluetoothServiceEntry(dev, null, null,e, url);
		 this.blocked = true;

		}

	public final void reconfigure(String url1,RemoteDevice r1, BaseDescriptor d) throws IOException {
		connParams =new BluetoothServiceEntry(r1, null, null,d,url1);
		}

	public final void onLoad() {

		if (this.connParams != null) {this.connParams.clear(); this.connParams = null;}
		if (this.connection != null) {this.connection.close();}
		this.client = null;
		this.connection = null;
	}

	/**
	 * Both links are closed through their buffers. They are nulled before
	 * onLoad, so onLoad skips its close call.
	 */
	public final void onUnload() throws Exception {
		try {
			// The nested finally blocks make the output close and close3 run even when an earlier
			// close throws.
			if (this.client != null) {
				this.client.open = false;
				try {
					this.client.buffer.closeInputStream();
				} finally {
					try {
						this.client.buffer.closeOutputStream();
					} finally {
						this.client.buffer.close3();
						this.client = null;
					}
				}
			}
		} finally {
			// Runs even if the client teardown throws, so the connection is still closed.
			if (this.connection != null) {
				this.connection.open = false;
				this.connection.buffer.closeInputStream();
				this.connection.buffer.closeOutputStream();
				this.connection.buffer.close3();
				this.connection = null;
			}
			onLoad();
		}
	}

	public final void clear(){
	    super.clear();

		if (this.connParams != null) {this.connParams.clear(); this.connParams = null;}
		this.connection = null;
		this.client = null;

		}
}
