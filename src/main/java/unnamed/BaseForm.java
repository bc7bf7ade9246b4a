/*
 * Abstract LazyTable subclass whose only constructor passes (short) 0 and null upward.
 */
package unnamed;

public abstract class BaseForm extends LazyTable {

    public BaseForm() {
        super((short) 0, null);
    }
}
