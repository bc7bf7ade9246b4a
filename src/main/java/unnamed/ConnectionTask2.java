/*
 * Base for a connection task driven by a progress Event. start checks isReady, binds the event and
 * calls onOpen, and the notify methods forward progress, errors and failures to the subclass
 * hooks. The final progress helpers pass transfer counts and cancellation checks on to the bound
 * event. openConnection and openUrl remember the URL they open so that describeError can name it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * event is assigned only in start(). The progress methods (setActive ... tick) dereference it, so
 * they must not run before start().
 */
public abstract class ConnectionTask2 extends ProtocolLink
{
    public boolean running = false;
    public boolean closed2 = false;
    public boolean started = false;
    public String description;
    /**
     * When set, describeError reports this in place of path.
     */
    public String target;
    public int retryCount = 3;
    /**
     * Text placed before the bracketed location in describeError; null adds nothing.
     */
    public String prefix;
    public Event event;

    public abstract boolean isReady() throws Exception;

    public abstract void onOpen(Event session) throws Exception;

    public abstract void onProgress(int step, int retries, int wait) throws Exception;

    public abstract void onError(Exception ex, int error, int retries, int wait) throws Exception;

    public abstract void onFailure(Exception ex, int retries) throws Exception;

    public final void setActive(final boolean enabled)
    {
        // A null form is allowed; then the busy state is left unchanged.
        final TaskProgressScreen displayable = event.getForm();
        if (displayable != null)
        {
            displayable.setBusy(enabled);
        }
    }

    public final void beginTransfer(final long total)
    {
        event.setMaximum(total);
    }

    public final void reportProgress(final long done, final long total)
    {
        event.setProgress(done, total);
    }

    public final void reportSize(final long done, final long total)
    {
        event.setByteProgress(done, total);
    }

    public final void reportPosition(final long done)
    {
        event.setSentBytes(done);
    }

    /**
     * Delegates to event.checkCancelled, whose AppException propagates to abort the running work.
     */
    public final void tick() throws AppException
    {
        event.checkCancelled();
    }

    public ConnectionTask2(final ConnectionWrapper origin, final boolean openState, final int bufferSize)
    {
        super(origin, openState, bufferSize);
    }

    public ConnectionTask2(final boolean buffered, final boolean openState, final int bufferSize)
    {
        super(buffered, openState, bufferSize);
    }

    /**
     * Clears the strings that describeError uses before the base class closes.
     */
    public void close()
    {
        target = null;
        prefix = null;
        super.close();
    }

    /**
     * When isReady is false, the exception carries string 4000 from the store and event stays
     * unbound, so onOpen is not called.
     */
    public final void start(final Event session) throws Exception
    {
        if (!isReady())
            throw new Exception(App.store.getString((short) 4000));

        event = session;
        onOpen(session);
    }

    public final void notifyProgress(final int step, final int retries, final int wait) throws Exception
    {
        onProgress(step, retries, wait);
    }

    public final void notifyError(final Exception ex, final int error, final int retries, final int wait) throws Exception
    {
        onError(ex, error, retries, wait);
    }

    public final void notifyFailure(final Exception ex, final int retries) throws Exception
    {
        onFailure(ex, retries);
    }

    /**
     * The built URL is kept in path so describeError can report it. Any mode other than -1 is
     * passed as the second argument of Connector.open.
     */
    public final Connection openConnection(final String scheme, final String user, final String password, final String host, final Integer port, final String path, final String query, final int mode) throws Exception
    {
        this.path = buildUrl(scheme, user, password, host, port, path, query);
        return (mode != -1) ? Connector.open(this.path, mode) : Connector.open(this.path);
    }

    /**
     * Opens url as given, with no building step; mode -1 selects the one-argument Connector.open,
     * as in openConnection.
     */
    public final Connection openUrl(final String url, final int mode) throws Exception
    {
        path = url;
        return (mode != -1) ? Connector.open(path, mode) : Connector.open(path);
    }

    public final void disconnect() throws IOException
    {
        // path is cleared only after close3 returns; if close3 throws, path keeps the old URL.
        buffer.close3();
        path = null;
    }

    public final String describeError(final Exception e)
    {
        String error = target != null ? target : path;
        error = (error != null) ? error : "?";
        String text = prefix != null ? prefix : "";
        return new StringBuffer().append(text).append("[").append(error).append("]:").append(e.getMessage()).toString();
    }

}
