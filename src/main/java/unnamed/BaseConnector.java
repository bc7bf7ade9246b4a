/*
 * Abstract Server subclass that records a title, URL and timeout, and leaves subclasses to turn an
 * accepted StreamConnection into a Session through createSession.
 */
package unnamed;

import javax.microedition.io.StreamConnection;

public abstract class BaseConnector extends Server {

    public String title;

    public String url;

    public int timeout;

    public BaseConnector(boolean responder, String title, String url, String id, 
    int scheduleTime, short messageTextId, short errorMessageId,
    short progressLabelId, short progressMessageId) {
        super(id, responder, messageTextId, errorMessageId, progressLabelId, progressMessageId);
        
        this.title = title;
        this.url = url;
        // The timeout field takes the scheduleTime argument, while the id, the responder flag and
        // the message ids go only to the Server constructor.
        this.timeout = scheduleTime;
    }

    public abstract Session createSession(StreamConnection connection) throws Exception;

}
