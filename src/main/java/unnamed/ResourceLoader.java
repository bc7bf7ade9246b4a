/*
 * Reads an ImSession's input stream through a PacketReader and sends commands back on the same
 * session. load parses as UTF-8 with relaxed parsing, and falls back to the raw byte stream when
 * that encoding is unsupported. The parser is created on the first load and reused until close
 * drops it. save runs each command through the session's filter and CommandMessage.handleCommand,
 * and sends any reply through source.connect. writeRecord builds and sends a TYPE_ABORT_RESULT
 * command.
 */
package unnamed;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class ResourceLoader {

    public ImSession source;

    public PacketReader parser;

    public CommandMessage document;


    /**
     * Creates a loader reading from the given session.
     *
     * @param source the session whose input stream is read
     */
    public ResourceLoader(ImSession source, ProgressForm progress) throws Exception {
        super();
        this.source = source;
        if (progress != null) {
            progress.updateProgress(null);
        }
    }


    /**
     * Reads the session's input stream, as UTF-8 where supported.
     *
     * @return always null
     */
    public final synchronized CommandMessage load() throws Exception {
        InputStreamReader src;
        try {
            // Creating the reader throws UnsupportedEncodingException where UTF-8 is missing, and
            // the byte-stream path below then handles the input.
            src = new InputStreamReader(source.getInputStream(), "UTF-8");
            // The parser's flags are fixed when it is first created, so a parser made on one path
            // keeps them if it is reused on the other.
            if (parser == null) {
                parser = new PacketReader(this, true, false, false);
            }
            parser.xmlReader.relaxed = true;
            parser.xmlReader.parse(src);
        } catch (UnsupportedEncodingException unsupported) {
            if (parser == null) {
                parser = new PacketReader(this, false, false, false);
            }
            parser.xmlReader.parse(source.getInputStream(), null);
        }
        // Runs after either parse path.
        parser.readStream();
        return null;
    }


    /**
     * mode sets relaxed parsing, and parser.open is called only when mode is true.
     */
    public final synchronized CommandMessage loadWithMode(boolean mode) throws Exception {
        if (parser == null) {
            parser = new PacketReader(this, false, false, true);
        }
        parser.xmlReader.relaxed = mode;
        parser.xmlReader.parse(source.getInputStream(), null);
        if (mode) {
            parser.open();
        }
        return null;
    }


    /**
     * Releases the source and closes the parser.
     */
    public final void close() {
        source = null;
        if (parser != null) {
            parser.close();
        }
        parser = null;
    }


    public final synchronized void save(CommandMessage cmd) {
        CommandMessage local;
        try {
            // A command the session filters is dropped without being handled.
            if (source.filterPacket(cmd)) {
                return;
            }
            // A null reply from handleCommand means there is nothing to send back.
            local = CommandMessage.handleCommand(source.account, cmd, source.getResponseTask());
            cmd.dispose();
            if (local == null) {
                return;
            }
            try {
                source.connect(false, null, local, false);
            } finally {
                cmd.dispose();
            }
        } catch (Exception e) {
            // Failures are shown through the registry with id -1 and are not rethrown.
            MainMidlet.getInstance().registry.showError((short) -1, e, null);
        }
    }


    public final void writeRecord(String category, int id, String value,
                                     String code, String type, int part) throws Exception {
        CommandMessage cmd;
        cmd = null;
        try {
            // The arguments are the session's history key, type, category, id, value, code and
            // part, followed by two nulls.
            cmd = new CommandMessage(CommandMessage.TYPE_ABORT_RESULT, new Object[]{
                    source.account.getHistoryKey(), type, category, new Integer(id), value, code,
                    new Integer(part), null, null});
            source.connect(false, null, cmd, false);
        } finally {
            cmd.dispose();
        }
    }
}
