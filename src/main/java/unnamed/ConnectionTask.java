/*
 * Wraps a stream connection in an Operation. start opens the input and output streams once and
 * sets the buffer's shared flag so a later start skips the reopen. execute hands control to run(),
 * onError closes input and connection unless keepOpen is set, and close tears down each part in
 * turn.
 */
package unnamed;

import javax.microedition.io.StreamConnection;

public abstract class ConnectionTask extends Operation {

    public ConnectionTask(BackgroundTask p, StreamConnection c, boolean h, int s) {
        super(true, h, s);

        // The raw connection goes straight into the buffer here, while the other constructor hands
        // its wrapper to the superclass.
        this.buffer.connection = c;
    }

    public ConnectionTask(BackgroundTask p, ConnectionWrapper c, boolean h, int s) {
        super(c, h, s);
    }

    /**
     * Closes input, then output, then the connection, then super.close(). An exception in one
     * step is dropped and the later steps still run.
     */
    @Override
    public void close() {
        try {
            this.buffer.closeInputStream();
        } catch (Exception e) { }
        try {
            this.buffer.closeOutputStream();
        } catch (Exception e) { }
        try {
            this.buffer.close3();
        } catch (Exception e) { }
        try {
            super.close();
        } catch (Exception e) { }
    }

    @Override
    public final void start() throws Exception {
        // onError clears this flag when it closes the streams, so the next start opens them again.
        if (!this.buffer.sharedFlag) {
            this.buffer.openInputStream2();
            this.buffer.openOutputStream2();
            this.buffer.setSharedFlag(true);
        }
    }

    @Override
    public final void execute() throws Exception {
        run();
    }

    @Override
    public final void onError(Exception e) throws Exception {
        if (!this.buffer.keepOpen) {
            this.buffer.closeInputStream();
            this.buffer.close3();
            this.buffer.setSharedFlag(false);
        }
    }

}
