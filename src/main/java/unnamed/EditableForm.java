package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Form whose Closeable items are told when the form is shown, hidden or released.
 */
public final class EditableForm extends ScreenBase
{
    public FormPage page;
    public String title;
    
    public EditableForm(final String title, final FormPage page) {
        super(title);
        this.title = title;
        this.page = page;
    }
    
    /**
     * The title is resolved from the string store and cached.
     */
    public EditableForm(final short n, final FormPage page) {
        super(n);
        this.title = App.store.getString(n);
        this.page = page;
    }
    
    /**
     * Deletes index 0 until empty, because each delete shifts the remaining items down.
     */
    public final void clearItems() {
        while (super.size() != 0) {
            super.delete(0);
        }
    }
    
    /**
     * Closes every Closeable item before removing all items, then drops the page.
     */
    public final void releaseItems() {
        int n = 0;
        while (n < super.size()) {
            final Item value;
            if ((value = super.get(n)) instanceof Closeable) {
                ((Closeable)value).close();
            }
            ++n;
        }
        this.clearItems();
        this.page = null;
    }
    
    /**
     * Null texts are skipped.
     */
    public final void collectTexts(final StringList list) {
        int n = 0;
        while (n < super.size()) {
            final Item value;
            if ((value = super.get(n)) instanceof Closeable) {
                final String text;
                if ((text = ((Closeable)value).getText()) != null) {
                    list.add(text);
                }
            }
            ++n;
        }
    }
    
    public final void onShow() {
        int n = 0;
        while (n < super.size()) {
            final Item value;
            if ((value = super.get(n)) instanceof Closeable) {
                ((Closeable)value).requestUpdate();
            }
            ++n;
        }
    }
    
    public final void onHide() {
        int n = 0;
        while (n < super.size()) {
            final Item value;
            if ((value = super.get(n)) instanceof Closeable) {
                ((Closeable)value).requestRefresh();
            }
            ++n;
        }
    }
    
    /**
     * Removes only the first item identical (==) to item.
     */
    public final void removeItem(final Item item) {
        int n = 0;
        while (n < super.size()) {
            if (super.get(n) == item) {
                super.delete(n);
                break;
            }
            ++n;
        }
    }
    
    /**
     * Items are compared with ==, not equals.
     */
    public final boolean containsItem(final Item item) {
        int n = 0;
        while (n < super.size()) {
            if (super.get(n) == item) {
                return true;
            }
            ++n;
        }
        return false;
    }
    
    public final int indexOfItem(final Item item) {
        int n = 0;
        while (n < super.size()) {
            if (super.get(n) == item) {
                return n;
            }
            ++n;
        }
        return -1;
    }
    
    /**
     * Unlike setCachedTitle, this leaves the title field unchanged.
     */
    public final void setTitle(final String title) {
        super.setTitle(title);
    }
    
    public final void setCachedTitle(final String title) {
        super.setTitle(title);
        this.title = title;
    }
    
    public final void focusItem(final Item item, final MainMidlet mainMidlet) {
        super.focusItem(item, mainMidlet);
    }
}
