/*
 * Transfer that opens a Bluetooth serial-port (btspp) stream to the device of a discovered service
 * record. setup supplies the record, retry count, owner and address, and attach connects lazily,
 * trying up to retries times before the last error escapes. transfer only reports progress to the
 * queue and the owner. handleFailure and reset tear the connection down, and after handleFailure
 * the next attach reconnects.
 */
package unnamed;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;

public final class BtSppConnectTask
        extends Transfer {

    public ServiceRecord serviceRecord;
    private Attribute owner;

    private void retryOrFail(Exception error, int attempt, int maxAttempts, int total) throws Exception {

        // Silent only on the final attempt when total is zero: attempt 2 of 3 with total 0 shows
        // nothing, while attempt 0 of 3 marks the task closed and shows the described error.
        if (attempt == maxAttempts - 1 && total == 0) {
            ;
        } else {
            closed = true;
            stream.getQueue().showError(super.describeError(error), false);
        }
    }

    public final boolean isReady() throws Exception {
        return true;
    }

    public final void attach(Sink request) throws Exception {

        // After a successful connect the flag makes later attaches return at once, until
        // handleFailure clears it.
        if (!(connection.connected)) {
            connect();
            connection.setConnected(true);
        }
    }

    public final void transfer(int chunk, int totalChunks, int totalUnsent) throws Exception {
        reportProgress(chunk, totalChunks);
    }

    public final void handleError(Exception error, int attempt, int maxAttempts, int total) throws Exception {
        retryOrFail(error, attempt, maxAttempts, total);
    }

    public final void handleFailure(Exception error, int idle) throws Exception {

        // A done connection is left alone; otherwise the status is shown if a queue is attached,
        // and the connection is closed and marked unconnected so the next attach reconnects.
        if (!(connection.done) && stream.getQueue() != null) {
            stream.getQueue().showStatus(Environment.resources.getString((short) 4034), -1, -1);
        }

        if (!(connection.done)) {
            connection.closeStream();
            connection.closeInput();
            connection.release();
            connection.setConnected(false);
        }
    }

    public BtSppConnectTask(int retryCount) {
        super(true, false, retryCount);
    }

    public BtSppConnectTask(Transport transport, int retryCount) {
        super(transport, false, retryCount);
    }

    public final void reset() {

        // Each close step has its own try, so a failure in one still lets the remaining ones and
        // the superclass reset run; serviceRecord is cleared before any of them.
        try {
            serviceRecord = null;
            connection.closeStream();
        } catch (Exception e) {
        }
        try {
            connection.closeInput();
        } catch (Exception e) {
        }
        try {
            connection.release();
        } catch (Exception e) {
        }
        try {
            super.reset();
        } catch (Exception e) {
        }

    }

    /**
     * Must run before any transfer, since reportProgress calls owner, which is assigned only here.
     */
    public final void setup(Attribute owner, ServiceRecord serviceRecord, String address, String serviceName, String description, int retryCount) {

        this.serviceRecord = serviceRecord;
        retries = retryCount;
        this.owner = owner;
        super.address = address;
    }

    public final void setLabels(String address, String description) {
        super.label = address;
        super.description = description;
    }

    private void connect() throws Exception {

        if (serviceRecord == null) {
            throw new Exception(Environment.resources.getString((short) 4000) + ":ServiceRecord is null");
        }

        stream.setStatus((Environment.resources.getString((short) 8003) + serviceRecord.getHostDevice().getFriendlyName(true)), 0);
        // With retries of zero or less the loop body never runs and connect returns without
        // opening a stream.
        for (int attempt = 1; attempt <= retries; ++attempt) {

            stream.setProgress(attempt, retries);
            // checkStop lies outside the try, so a stop request raises AbortException at once
            // instead of being retried.
            stream.checkStop();
            try {
                // A record whose attribute value lacks this nested-list shape fails with a cast or
                // enumeration exception, which counts as a failed attempt.
                DataElement descriptorList = serviceRecord.getAttributeValue(4);
                Enumeration enumeration = (Enumeration) descriptorList.getValue();
                // the first element of each list is skipped
                enumeration.nextElement();
                DataElement el = (DataElement) enumeration.nextElement();
                enumeration = (Enumeration) el.getValue();
                enumeration.nextElement();
                el = (DataElement) enumeration.nextElement();
                long serviceChannel = el.getLong();

                StringBuffer connectionInfo = new StringBuffer(256);
                connectionInfo.append("btspp");
                connectionInfo.append("://");
                connectionInfo.append(serviceRecord.getHostDevice().getBluetoothAddress());
                connectionInfo.append(":");
                connectionInfo.append(serviceChannel);
                connectionInfo.append(";authenticate=false");
                connectionInfo.append(";encrypt=false");
                connectionInfo.append(";master=false");
                String url = connectionInfo.toString();
                connection.streamConnection = (StreamConnection) super.connect(url, -1);
                connection.openStreams();
                connection.startReading();
                return;
            } catch (Exception error) {
                // The partial connection is closed quietly before the next attempt; only the last
                // attempt's error is rethrown, so with retries 3 the first two failures are
                // swallowed.
                try { connection.closeStream(); connection.closeInput(); connection.release(); } catch (Exception closeError) {}
                if (attempt == retries) {
                    throw error;
                }
            }
        }

    }

    private void reportProgress(int completed, int total) throws Exception {

        if (stream != null && stream.attached) {
            stream.getQueue().showStatus((description) + (" [") + (address) + ("]"), completed, -1);
        }
        owner.onProgress(this);
    }
}
