/*
 * Gives subclasses a no-argument constructor that builds the ResourceTable base with zero and
 * null.
 */
package unnamed;

public abstract class DefaultBaseEntry extends ResourceTable {
    public DefaultBaseEntry() {
        super((short) 0, null);
    }
}
