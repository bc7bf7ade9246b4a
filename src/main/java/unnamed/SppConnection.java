/*
 * Wraps a Bluetooth serial-port link built on ConnectionTask2. configure supplies the
 * ServiceRecord, retry count, descriptor and target. onOpen connects only while the buffer's
 * shared flag is off and then sets it, so later opens reuse the streams. connect builds a btspp
 * URL from the record and retries, reporting progress and checking cancellation through the event
 * task. onFailure tears the streams down unless the buffer is keepOpen.
 */
package unnamed;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;

 public final class SppConnection extends ConnectionTask2 {

    private BaseDescriptor descriptor;
    public ServiceRecord serviceRecord;


	private void reportError(Exception aEx, int aAttempt, int baseDelay, int ei) throws Exception {
			// Reports nothing only when aAttempt is baseDelay-1 and ei is 0. For example, 2, 3 and
			// 0 stay silent, but 2, 3 and 1 set closed2 and report the described error.
			if (aAttempt == baseDelay-1 && ei == 0) {} else {
		super.closed2=true;
		event.getCallback().putBoolean(super.describeError(aEx), false);
	}}

    public final boolean isReady() throws Exception {

	 	return true;
	}


    public final void onOpen(Event event) throws Exception { if (!super.buffer.sharedFlag) {this.connect();super.buffer.setSharedFlag(true);}
	}


    public final void onProgress(int allowed, int count, int total) throws Exception {
	    this.reportProgress(allowed, count);
	 }


    public final void onError(Exception e, int bcount, int message, int e3) throws Exception {
	    this.reportError(e, bcount, message, e3);

	        }


    public final void onFailure(Exception baseS, int nm) throws Exception {
		if (!super.buffer.keepOpen) {
		if (event.getCallback() != null) event.getCallback().addItem(App.store.getString((short)4034), -1, -1);
		}
		// keepOpen leaves the streams and the shared flag untouched, so the next onOpen will not
		// reconnect.
		if (!super.buffer.keepOpen) {super.buffer.closeInputStream();super.buffer.closeOutputStream();super.buffer.close3();super.buffer.setSharedFlag(false);}
	 }

  public SppConnection(int bufferSize) {
	super(true, false, bufferSize);

	}

  public SppConnection(ConnectionWrapper origin, int bufferSize) {
	super(origin, false,	 bufferSize
 );

	}

    public final void close() {

		// Each step has its own try block, so one failing close does not skip the rest.
		try {

			this.serviceRecord = null;
			super.buffer.closeInputStream();
		} catch (Exception ignored) {}
		try { super.buffer.closeOutputStream(); } catch (Exception ignored) {}
		try { super.buffer.close3(); } catch (Exception ignored) {}
		try { super.close(); } catch (Exception ignored) {}


  }

    /**
     * et becomes the target shown in progress lines, and errorsBefore becomes the attempt limit.
     */
    public final void configure(BaseDescriptor descriptor, ServiceRecord cr, String et, String er, String e, int errorsBefore){	this.serviceRecord = cr;this.retryCount = errorsBefore;this.descriptor = descriptor;super.target = et;
 }


    public final void setNames(String eventType, String message) { super.prefix = eventType; super.description = message; }

   private void connect() throws Exception {

        // A missing record fails at once, before any attempt is made or any message is shown.
        if (this.serviceRecord == null) {
            throw new Exception(App.store.getString((short)4000)+":ServiceRecord is null");
		}
		int i = 1;

		event.showMessage(App.store.getString((short)8003)+serviceRecord.getHostDevice().getFriendlyName(true), 0);

		// Attempts run from 1 to retryCount. With a retryCount of 0 the loop never runs, so
		// nothing opens and nothing is thrown.
		while (i <= this.retryCount) {

			event.setProgress(i, this.retryCount);
			// Throws AppException when the task has a pending cancel, which ends the attempts.
			event.checkCancelled();
			try {
			// the channel number is the second value of the second protocol descriptor
            DataElement lu = this.serviceRecord.getAttributeValue(0x0004);
			Enumeration attrs1 = (Enumeration) lu.getValue();
			attrs1.nextElement();
			DataElement prot = (DataElement)attrs1.nextElement();
			DataElement port = null;
			Enumeration attrs2 = (Enumeration) prot.getValue();
			attrs2.nextElement();
			port = (DataElement)attrs2.nextElement();
			long lPort = port.getLong();
			StringBuffer sRemoteDevice = new StringBuffer(256);
            sRemoteDevice.append("btspp");
            sRemoteDevice.append("://");
            sRemoteDevice.append(this.serviceRecord.getHostDevice().getBluetoothAddress());
            sRemoteDevice.append(":");
            sRemoteDevice.append(lPort);
            sRemoteDevice.append(";authenticate=false");
            sRemoteDevice.append(";encrypt=false");
            sRemoteDevice.append(";master=false");
			String address = sRemoteDevice.toString();

           super.buffer.connection=(StreamConnection)super.openUrl(address, -1);


		   	super.buffer.openInputStream2();super.buffer.openOutputStream2();
			break;
			}
    		catch (Exception e) {

			// Half-opened streams are closed before the next attempt.
			try { super.buffer.closeInputStream();super.buffer.closeOutputStream();super.buffer.close3(); } catch (Exception closeEx) {}
			i++;
			// With a retryCount of 3, the third failure makes i equal 4, and that failure is
			// rethrown.
			if (i == this.retryCount+1) { throw e; }
			}
	} }

 private void reportProgress(int counter, int errorMessage) throws Exception {
        // The line is added only while the event task is active. descriptor.apply runs either way.
        if (this.event != null && this.event.active) {
            this.event.getCallback().addItem(this.description + " [" + this.target + "]", counter, -1);
        }
		descriptor.apply(this);
    }

}
