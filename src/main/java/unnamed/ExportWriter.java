package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes XML through XmlWriter while remembering the key of the last opened tag, so endTag can
 * close with that key when none is given. open binds the stream and must run before flush, which
 * flushes both the writer and the raw stream. writeEntry, writeFile and writeSimple each emit a
 * whole element, and null values are skipped rather than written.
 */
public final class ExportWriter extends XmlWriter
{

    private String currentKey;
    public OutputStream output;

    public final void resetKey()
    {
        this.currentKey = null;
    }

    public final void open(final OutputStream out, final String encoding) throws IOException
    {
        super.setOutputStream(out, encoding);
        output = out;
        currentKey = null;
    }

    /**
     * A null value writes no attribute and returns null instead of the writer, so callers must not
     * chain on the result.
     */
    public final XmlWriter attribute(final String name, final String key, final String val) throws IOException
    {
        return (val != null) ? super.attribute(name, key, val) : null;
    }

    public final XmlWriter startTag(final String name, final String currentKey) throws IOException
    {
        final XmlWriter writer = super.startTag(name, currentKey);
        // Recorded after the tag is written; a later endTag with a null key closes under this key.
        this.currentKey = currentKey;
        return writer;
    }

    public final XmlWriter text(final String text) throws IOException
    {
        return super.text(text);
    }

    public final XmlWriter endTag(final String name, final String key) throws IOException
    {
        // In both branches currentKey is then cleared, so a second endTag with a null key passes
        // null to the base.
        final XmlWriter writer = (key != null) ? super.endTag(name, key) : super.endTag(name, currentKey);
        currentKey = null;
        return writer;
    }

    
    /**
     * A null value writes nothing, not even an empty element.
     */
    public final void writeEntry(final String tag, final String key, final String value) throws IOException
    {
        if (value != null)
        {
            this.startTag(tag, key);
            super.text(value);
            this.endTag(tag, key);
        }
    }
    
    public final void writeFile(final String tag, final String key, final String attrName, final String attrKey, final String attrValue) throws IOException
    {
        startTag(tag, key);
        attribute(attrName, attrKey, attrValue);
        endTag(tag, key);
    }

    /**
     * Opens and closes an element with a null name, using only key.
     */
    public final void writeSimple(final String key) throws IOException
    {
        startTag(null, key);
        endTag(null, key);
    }

    public final void flush() throws IOException
    {
        super.flush();
        output.flush();
    }


    /**
     * FileTransferSession's names: attributeValue = writeEntry, element = writeFile.
     */
    public final void attributeValue(final String tag, final String key, final String value) throws IOException
    {
        writeEntry(tag, key, value);
    }

    public final void element(final String tag, final String key, final String attrName, final String attrKey, final String attrValue) throws IOException
    {
        writeFile(tag, key, attrName, attrKey, attrValue);
    }
}
