/*
 * Abstract descriptor that keeps a set of public display and sizing values copied from its
 * constructor. Subclasses implement three hooks: an enabled check, a test against a string, and an
 * action applied to a ConnectionTask2.
 */
package unnamed;

public abstract class BaseDescriptor {
    public String title;
    public String subtitle;
    public int kind;
    public short code;
    public short group;
    public short rank;
    public String label;
    public int count;
    public short width;
    public short height;
    public short flags;
    public short offset;
    public short limit;

    public abstract boolean isEnabled() throws Exception;

    public abstract boolean matches(String value) throws Exception;

    public abstract void apply(ConnectionTask2 task) throws Exception;

    /**
     * Subclasses pass all twenty arguments in this order. Note that flags comes seventh, ahead of
     * label, unlike the field order above.
     */
    public BaseDescriptor(String title, String subtitle, int kind, short code, short group, short rank, short flags, String label, int count, short width,
            short height, short unused1, short unused2, short unused3, short unused4, short unused5, short offset, short unused6, short unused7, short limit) {
        this.title = title;
        this.subtitle = subtitle;
        this.kind = kind;
        this.code = code;
        this.group = group;
        this.label = label;
        this.rank = rank;
        this.count = count;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.offset = offset;
        this.limit = limit;
    }
}
