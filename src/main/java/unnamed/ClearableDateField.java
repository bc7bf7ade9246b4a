package unnamed;


import javax.microedition.lcdui.DateField;

/**
 * A date field whose value is copied to and from an owner binder. While no owner is set, detach
 * and attach do nothing.
 */
public final class ClearableDateField extends DateField implements Closeable
{
    private FieldBinder owner;
    
    public ClearableDateField(final String label, final int mode) {
        super(label, mode);
    }
    
    public final String getText() {
        return this.owner.validate(this);
    }
    
    /**
     * Copies this field's value into the owner binder when the form hides.
     */
    public final void detach() {
        if (this.owner != null) {
            this.owner.readFromItem(this);
        }
    }
    
    public final void attach() {
        if (this.owner != null) {
            this.owner.writeToItem(this);
        }
    }
    
    public final void close() {
        this.release();
    }
    
    /**
     * Empty means no date is set. A set date of any value is not empty.
     */
    public final boolean isEmpty() {
        return super.getDate() == null;
    }
    
    private void release() {
        this.owner.reset();
        this.owner = null;
    }

    /**
     * Closeable, under its own names: requestRefresh is detach, requestUpdate is attach.
     */
    public final void requestRefresh() {
        detach();
    }

    public final void requestUpdate() {
        attach();
    }
}
