package unnamed;

/**
 * A text table at id 0 whose subclass builds its items in loadItems.
 */
public abstract class Table extends DefaultBaseEntry {

    public abstract Object[] loadItems();

    public final Object[] createItems() {
        return loadItems();
    }
}
