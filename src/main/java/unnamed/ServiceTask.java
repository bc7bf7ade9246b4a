/*
 * Holds one Bluetooth service record, connection and label worker, and acts as the callback for
 * their task. Success marks the task stopped and cancel marks it active; both clear the worker's
 * pending work and detach its parent. Errors show the exception message in an alert screen.
 */
package unnamed;

import javax.bluetooth.ServiceRecord;

public final class ServiceTask implements TaskCallback
{
    public static int STATE_IDLE = 0;
    public static int STATE_ACTIVE = 1;
    public static int STATE_STOPPED = 2;
    
    public ServiceRecord serviceRecord;
    public StreamConnectionSource connection;
    public ServiceLabelProvider worker;
    public int state = STATE_IDLE;

    public final void onSuccess() throws Exception {
        state = STATE_STOPPED;
        if(worker != null) 
        {
            worker.clearPending();
            worker.setParent(null);
        }
    }

    public final void onCancel() throws Exception {
        state = STATE_ACTIVE;
        if(worker != null) 
        {
            worker.clearPending();
            worker.setParent(null);
        }
    }

    public final void onError(Operation op, Exception ex) throws Exception {
        ImAlert alert = (ImAlert) Navigator.loadScreen((short) 3);
        alert.setString(ex.getMessage());
        MainMidlet.getInstance().registry.coreAlertNavigate(alert, MainMidlet.getInstance().display.getCurrent(), null, false);
    }

    /**
     * Drops the record, connection and worker references but leaves state unchanged.
     */
    public final void reset() {
        serviceRecord = null;
        connection = null;
        worker = null;
    }
}
