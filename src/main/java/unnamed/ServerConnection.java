/*
 * Accepts incoming stream connections on a notifier and hands each one to a session created by the
 * subclass. openNotifier must run before run, which loops until done is set: it accepts a
 * connection, wraps it with createSession and passes it to execute. finish ends the base task and
 * then closes the notifier.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public abstract class ServerConnection extends BackgroundTask
{
    
    public StreamConnectionNotifier notifier;

    public abstract ConnectionTask createSession(final StreamConnection connection) throws Exception;


    public final void openNotifier(final String endpoint) throws Exception
    {
        // The URL must name a server endpoint, since the opened result is cast to
        // StreamConnectionNotifier.
        super.errorMessage = endpoint;
        notifier = (StreamConnectionNotifier) Connector.open(super.errorMessage);
    }

    public ServerConnection(final String class1, final boolean addressScheme, final short principalType, final short capabilities, final short readBufferSize, final short bufferSize)
    {
        super(class1, addressScheme, principalType, capabilities, readBufferSize, bufferSize);
    }
    

    public final void finish(final BackgroundTask2 worker, final BluetoothChat lis) throws Exception
    {
        super.finish(worker, lis);
        notifier.close();
        // After this, both run and a second finish would dereference null.
        notifier = null;
    }
    

    public final void run()
    {
        StreamConnection connection;
        ConnectionTask session;

        super.done = false;

        while (!super.done)
        {
            connection = null;
            session = null;

            // Failures while accepting or starting a session are ignored; the loop keeps listening
            try
            {
                session = createSession(connection = notifier.acceptAndOpen());
                execute(session, true);
            }
            catch (final Exception e)
            {
                // connection is null when acceptAndOpen itself failed. Otherwise the accepted
                // connection is closed, and any error from close is dropped.
                if (connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (final Exception closeError)
                    {
                    }
                }
            }
        }
    }

}
