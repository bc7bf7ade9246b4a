package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Streaming XML writer. A start tag stays open, with pendingStart set, until content, a child or
 * the end tag arrives, so attributes and namespace declarations can still be added. namespacePairs
 * holds prefix/URI pairs, and namespaceCounts[d] is the number of pairs in scope at depth d.
 * elementNames uses three slots per depth: namespace, prefix and local name.
 */
public class XmlWriter
{
    private Writer writer;
    private boolean pendingStart;
    private int namespaceCounter;
    private int depth;
    private String[] elementNames;
    private int[] namespaceCounts;
    private String[] namespacePairs;
    private boolean[] hasChildren;
    private boolean unicodeOutput;
    
    public XmlWriter() {
        this.elementNames = new String[12];
        this.namespaceCounts = new int[4];
        this.namespacePairs = new String[8];
        this.hasChildren = new boolean[4];
    }
    
    /**
     * Closes an open start tag. It writes the xmlns declarations added for this element, then ">",
     * or " />" when b is true. depth is incremented here, so the element's content sits one level
     * deeper.
     */
    private final void closeStartTag(final boolean b) throws IOException {
        if (!this.pendingStart) {
            return;
        }
        ++this.depth;
        this.pendingStart = false;
        if (this.hasChildren.length <= this.depth) {
            final boolean[] hasChildren = new boolean[this.depth + 4];
            System.arraycopy(this.hasChildren, 0, hasChildren, 0, this.depth);
            this.hasChildren = hasChildren;
        }
        // A new level inherits the parent's indentation flag. text() clears it.
        this.hasChildren[this.depth] = this.hasChildren[this.depth - 1];
        int n = this.namespaceCounts[this.depth - 1];
        while (n < this.namespaceCounts[this.depth]) {
            this.writer.write(32);
            this.writer.write("xmlns");
            // An empty prefix is the default namespace, written as a plain xmlns.
            if (!"".equals(this.namespacePairs[n * 2])) {
                this.writer.write(58);
                this.writer.write(this.namespacePairs[n * 2]);
            }
            else if ("".equals(this.getName()) && !"".equals(this.namespacePairs[n * 2 + 1])) {
                throw new IllegalArgumentException("Namespace invalid");
            }
            this.writer.write("=\"");
            this.writeEscaped(this.namespacePairs[n * 2 + 1], 34);
            this.writer.write(34);
            ++n;
        }
        if (this.namespaceCounts.length <= this.depth + 1) {
            final int[] namespaceCounts = new int[this.depth + 8];
            System.arraycopy(this.namespaceCounts, 0, namespaceCounts, 0, this.depth + 1);
            this.namespaceCounts = namespaceCounts;
        }
        // The next level starts with the same declarations in scope as this one.
        this.namespaceCounts[this.depth + 1] = this.namespaceCounts[this.depth];
        this.writer.write(b ? " />" : ">");
    }
    
    /**
     * Escapes s either as text (i == -1) or as an attribute value delimited by the quote character
     * i. In attributes, tab, LF and CR become character references so that XML attribute
     * normalization does not turn them into spaces.
     */
    private final void writeEscaped(final String s, final int i) throws IOException {
        for (int j = 0; j < s.length(); ++j) {
            final int n = s.charAt(j);
            switch (n) {
                case 9:
                case 10:
                case 13: {
                    if (i == -1) {
                        this.writer.write((char)n);
                        continue;
                    }
                    this.writer.write(new StringBuffer().append("&#").append(n).append(';').toString());
                    continue;
                }
                case 60: {
                    this.writer.write("&lt;");
                    continue;
                }
                case 62: {
                    this.writer.write("&gt;");
                    continue;
                }
                case 38: {
                    this.writer.write("&amp;");
                    continue;
                }
                case 34:
                case 39: {
                    // Only the quote that delimits the value is escaped. The other quote falls
                    // through and is written as is.
                    if (n == i) {
                        this.writer.write((n == 34) ? "&quot;" : "&apos;");
                        continue;
                    }
                    break;
                }
            }
            // Control characters and '@' become numeric references. Unless the output is a Unicode
            // encoding, everything from 127 up does too; for example, 'é' (233) becomes "&#233;".
            if (n < 32 || n == 64 || (n >= 127 && !this.unicodeOutput)) {
                this.writer.write(new StringBuffer().append("&#").append(n).append(";").toString());
            }
            else {
                this.writer.write((char)n);
            }
        }
    }
    
    /**
     * Finds the prefix bound to URI s, starting from the newest declaration. b allows the empty
     * default prefix; attributes pass false because an unprefixed attribute has no namespace. A
     * match is skipped when a later declaration rebinds the same prefix. When nothing matches and
     * b2 is set, it declares a new prefix "n0", "n1", and so on, skipping any already in scope.
     */
    private final String lookupPrefix(final String s, final boolean b, final boolean b2) throws IOException {
        // count * 2 - 2 is the index of the last pair's prefix slot.
        for (int i = this.namespaceCounts[this.depth + 1] * 2 - 2; i >= 0; i -= 2) {
            if (this.namespacePairs[i + 1].equals(s) && (b || !this.namespacePairs[i].equals(""))) {
                String string = this.namespacePairs[i];
                int n = i + 2;
                while (n < this.namespaceCounts[this.depth + 1] * 2) {
                    if (this.namespacePairs[n].equals(string)) {
                        string = null;
                        break;
                    }
                    ++n;
                }
                if (string != null) {
                    return string;
                }
            }
        }
        if (!b2) {
            return null;
        }
        String string2;
        if ("".equals(s)) {
            string2 = "";
        }
        else {
            do {
                string2 = new StringBuffer().append("n").append(this.namespaceCounter++).toString();
                for (int n2 = this.namespaceCounts[this.depth + 1] * 2 - 2; n2 >= 0; n2 -= 2) {
                    if (string2.equals(this.namespacePairs[n2])) {
                        string2 = null;
                        break;
                    }
                }
            } while (string2 == null);
        }
        // namespace() closes an open start tag first. Clearing pendingStart for that call keeps
        // the new declaration on the tag still being written.
        final boolean pendingStart = this.pendingStart;
        this.pendingStart = false;
        this.namespace(string2, s);
        this.pendingStart = pendingStart;
        return string2;
    }
    
    /**
     * Declares prefix st for URI s on the open or next start tag. Null is treated as "". Nothing
     * is added when the prefix already resolves to this URI.
     */
    public final void namespace(String st, String s) throws IOException {
        this.closeStartTag(false);
        if (st == null) {
            st = "";
        }
        if (s == null) {
            s = "";
        }
        if (st.equals(this.lookupPrefix(s, true, false))) {
            return;
        }
        // A pair starts at count * 2. For example, with 3 pairs in scope the new pair takes slots
        // 6 and 7. The post-increment reserves the pair.
        int n = this.namespaceCounts[this.depth + 1]++ << 1;
        if (this.namespacePairs.length < n + 1) {
            final String[] namespacePairs = new String[this.namespacePairs.length + 16];
            System.arraycopy(this.namespacePairs, 0, namespacePairs, 0, n);
            this.namespacePairs = namespacePairs;
        }
        this.namespacePairs[n++] = st;
        this.namespacePairs[n] = s;
    }
    
    /**
     * Resets all state for a new document. Pair 0 is the empty default binding and pair 1 binds
     * "xml" to its fixed URI, so depths 0 and 1 both start with 2 pairs.
     */
    public final void setOutput(final Writer writer) {
        this.writer = writer;
        this.namespaceCounts[0] = 2;
        this.namespaceCounts[1] = 2;
        this.namespacePairs[0] = "";
        this.namespacePairs[1] = "";
        this.namespacePairs[2] = "xml";
        this.namespacePairs[3] = "http://www.w3.org/XML/1998/namespace";
        this.pendingStart = false;
        this.namespaceCounter = 0;
        this.depth = 0;
        this.unicodeOutput = false;
    }
    
    /**
     * A null encoding uses the platform default. Any encoding whose name starts with "utf" stops
     * numeric escaping of characters from 127 up.
     */
    public final void setOutputStream(final OutputStream outputStream, final String s) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException();
        }
        this.setOutput((s == null) ? new OutputStreamWriter(outputStream) : new OutputStreamWriter(outputStream, s));
        if (s != null && s.toLowerCase().startsWith("utf")) {
            this.unicodeOutput = true;
        }
    }
    
    /**
     * Writes "<prefix:name" and leaves the tag open for attributes. s is the namespace URI; null
     * skips the prefix lookup and uses no prefix.
     */
    public XmlWriter startTag(final String s, final String st) throws IOException {
        this.closeStartTag(false);
        // Starts a new indented line unless text was written at this level, because indentation
        // would then change the mixed content.
        if (this.hasChildren[this.depth]) {
            this.writer.write("\r\n");
            int i = 0;
            while (i < this.depth) {
                this.writer.write("  ");
                ++i;
            }
        }
        if (this.elementNames.length < this.depth * 3 + 3) {
            final String[] elementNames = new String[this.elementNames.length + 12];
            System.arraycopy(this.elementNames, 0, elementNames, 0, this.depth * 3);
            this.elementNames = elementNames;
        }
        final String lookupPrefix = (s == null) ? "" : this.lookupPrefix(s, true, true);
        // An element in the empty namespace may not come with a non-empty default namespace
        // declared for it.
        if ("".equals(s)) {
            for (int j = this.namespaceCounts[this.depth]; j < this.namespaceCounts[this.depth + 1]; ++j) {
                if ("".equals(this.namespacePairs[j * 2]) && !"".equals(this.namespacePairs[j * 2 + 1])) {
                    throw new IllegalArgumentException("Namespace is not expeted");
                }
            }
        }
        this.elementNames[this.depth * 3 + 2] = st;
        this.elementNames[this.depth * 3 + 1] = lookupPrefix;
        this.elementNames[this.depth * 3] = s;
        this.writer.write(60);
        if (!"".equals(lookupPrefix)) {
            this.writer.write(lookupPrefix);
            this.writer.write(58);
        }
        this.writer.write(st);
        this.pendingStart = true;
        return this;
    }
    
    /**
     * Valid only while a start tag is open. A non-empty namespace is resolved to a non-empty
     * prefix, declaring one if needed.
     */
    public XmlWriter attribute(String emptyStr, final String s, final String s2) throws IOException {
        if (!this.pendingStart) {
            throw new IllegalArgumentException("Attribute has bad position");
        }
        if (emptyStr == null) {
            emptyStr = "";
        }
        final String lookupPrefix = "".equals(emptyStr) ? "" : this.lookupPrefix(emptyStr, false, true);
        this.writer.write(32);
        if (!"".equals(lookupPrefix)) {
            this.writer.write(lookupPrefix);
            this.writer.write(58);
        }
        this.writer.write(s);
        this.writer.write(61);
        // Double quotes are used unless the value contains one; for example, say "x" is written as
        // 'say "x"'.
        final int n = (s2.indexOf(34) == -1) ? 34 : 39;
        this.writer.write(n);
        this.writeEscaped(s2, n);
        this.writer.write(n);
        return this;
    }
    
    public void flush() throws IOException {
        this.closeStartTag(false);
        this.writer.flush();
    }
    
    /**
     * The namespace and name must match the innermost open element. An element with no content is
     * closed as " />".
     */
    public XmlWriter endTag(final String s, final String s2) throws IOException {
        if (!this.pendingStart) {
            // Once the start tag is closed, depth points at the child level. This steps back to
            // the element's own level.
            --this.depth;
        }
        if ((s != null || this.elementNames[this.depth * 3] == null) && (s == null || s.equals(this.elementNames[this.depth * 3])) && this.elementNames[this.depth * 3 + 2].equals(s2)) {
            if (this.pendingStart) {
                this.closeStartTag(true);
                --this.depth;
            }
            else {
                if (this.hasChildren[this.depth + 1]) {
                    this.writer.write("\r\n");
                    int i = 0;
                    while (i < this.depth) {
                        this.writer.write("  ");
                        ++i;
                    }
                }
                this.writer.write("</");
                final String s3;
                if (!"".equals(s3 = this.elementNames[this.depth * 3 + 1])) {
                    this.writer.write(s3);
                    this.writer.write(58);
                }
                this.writer.write(s2);
                this.writer.write(62);
            }
            // Drops the declarations made inside the element just closed.
            this.namespaceCounts[this.depth + 1] = this.namespaceCounts[this.depth];
            return this;
        }
        throw new IllegalArgumentException(new StringBuffer().append("</{").append(s).append("}").append(s2).append("> is not well placed").toString());
    }
    
    public final String getName() {
        return (this.getDepth() == 0) ? null : this.elementNames[this.getDepth() * 3 - 3];
    }
    
    /**
     * An open start tag counts one level deeper, because closeStartTag has not yet incremented
     * depth.
     */
    public final int getDepth() {
        return this.pendingStart ? (this.depth + 1) : this.depth;
    }
    
    /**
     * Text turns off indentation at this level so that no whitespace is added around it.
     */
    public XmlWriter text(final String s) throws IOException {
        this.closeStartTag(false);
        this.hasChildren[this.depth] = false;
        this.writeEscaped(s, -1);
        return this;
    }
    
    /**
     * str is written as given, with no escaping.
     */
    public final void comment(final String str) throws IOException {
        this.closeStartTag(false);
        this.writer.write("<!--");
        this.writer.write(str);
        this.writer.write("-->");
    }
}
