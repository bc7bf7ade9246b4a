package unnamed;

import javax.microedition.io.StreamConnection;

/**
 * Operation over a stream connection whose input and output are opened together.
 */
public abstract class ConnectionTask extends Operation {

    public ConnectionTask(BackgroundTask p, StreamConnection c, boolean h, int s) {
        super(true, h, s);

        this.connection.streamConnection = c;
    }

    public ConnectionTask(BackgroundTask p, ConnectionWrapper c, boolean h, int s) {
        super(c, h, s);
    }

    /**
     * Closes input, then output, then the connection. Any exception silently skips the remaining
     * steps, including super.close().
     */
    @Override
    public void close() {
        try {
            this.connection.closeInput();
            this.connection.closeOutput();
            this.connection.closeConnection();

            super.close();
        } catch (Exception e) { }
    }

    @Override
    public final void start() throws Exception {
        // The opened flag prevents opening the streams twice.
        if (!this.connection.opened) {
            this.connection.openInput();
            this.connection.openOutput();
            this.connection.setOpened(true);
        }
    }

    @Override
    public final void execute() throws Exception {
        run();
    }

    @Override
    public final void onError(Exception e) throws Exception {
        // With keepOpen false, opened is cleared so the next start() opens input and output again.
        if (!this.connection.keepOpen) {
            this.connection.closeInput();
            this.connection.closeConnection();
            this.connection.setOpened(false);
        }
    }

}
