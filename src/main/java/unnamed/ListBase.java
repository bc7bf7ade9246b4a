/*
 * Keeps an object list (items2) in step with the rows of its ListScreen. Each object becomes a row
 * through the subclass's getLabel and getIcon, and disposeItem frees objects when they are
 * dropped. When attached to a SortedRecordEnumerator, the list registers as its listener.
 * refreshView runs the owner's query when needed, passes the results to applyState and rebuilds
 * the rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class ListBase extends ListScreen implements Focusable
{

    /**
     * Bound at most once, by the second constructor or by attach, and unregistered in dispose.
     */
    private SortedRecordEnumerator owner;
    public Vector items2 = new Vector();
    public String title;

    public void load(final BackgroundTask2 loader) throws Exception
    {
        refreshView(loader, true);
        super.showList(loader);
    }

    /**
     * Does nothing here, so refreshView rebuilds from items2 unchanged unless a subclass overrides
     * this.
     */
    public void applyState(final SortableList stateList, final int[] weights, final BackgroundTask2 loader) throws Exception
    {
    }

    public abstract String getLabel(Object p0) throws Exception;

    public abstract Image getIcon(Object p0) throws Exception;

    public abstract void disposeItem(Object p0);

    public ListBase(final boolean load, final String title)
    {
        super(load);
        this.title = title;
    }

    public ListBase(final String title, final SortedRecordEnumerator owner)
    {
        super(false);
        this.title = title;
        if (owner != null)
        {
            this.owner = owner;
            this.owner.addListener(this);
        }
    }

    public final int getItemCount2()
    {
        return items2.size();
    }

    public final void clearItems(final boolean destroy)
    {
        if (destroy)
        {
            for (int i = 0; i < items2.size(); i++)
            {
                disposeItem(items2.elementAt(i));
            }
        }

        items2.removeAllElements();
    }

    /**
     * Objects whose label is null stay in items2 but get no row, and from then on row indexes no
     * longer match items2 indexes.
     */
    public void rebuild(final boolean showSelection) throws Exception
    {
        super.clear();

        for (int i = 0; i < items2.size(); i++)
        {
            String text;
            if ((text = getLabel(items2.elementAt(i))) != null)
            {
                super.appendItem(text, getIcon(items2.elementAt(i)));
            }
        }

        if (showSelection)
        {
            super.showList(null);
        }

    }

    /**
     * index -1 appends; any other index inserts at that position. Unlike rebuild, a null label is
     * passed to the view as it is.
     */
    public final void addItem(final Object item, final boolean showSelection, final int index) throws Exception
    {
        if (index == -1)
        {
            items2.addElement(item);
            if (showSelection)
            {
                super.appendItem(getLabel(item), getIcon(item));
            }
        }
        else
        {
            items2.insertElementAt(item, index);
            if (showSelection)
            {
                super.insertItem(getLabel(item), getIcon(item), index);
            }
        }
    }

    public Object getItem(final int index)
    {
        return items2.elementAt(index);
    }

    /**
     * With showSelection, the row and image at the same index are removed too, which assumes the
     * rows line up with items2.
     */
    public final void removeItem(final int index, final boolean destroy, final boolean showSelection)
    {
        if (destroy)
        {
            disposeItem(items2.elementAt(index));
        }

        items2.removeElementAt(index);
        if (showSelection)
        {
            super.items.removeAt(index);
            images.removeElementAt(index);
        }
    }

    public final int indexOf(final Object item)
    {
        return items2.indexOf(item);
    }

    /**
     * Every remaining item is disposed and the listener removed. Afterwards items2 is null, so the
     * other methods here must not be called.
     */
    public void dispose()
    {
        if (items2 != null)
        {
            for (int i = 0; i < items2.size(); i++)
            {
                disposeItem(items2.elementAt(i));
            }
            items2.removeAllElements();
        }

        items2 = null;
        title = null;
        if (owner != null)
        {
            owner.removeListener(this);
        }

        owner = null;
        super.dispose();
    }

    /**
     * Clears the rows and the objects without calling disposeItem, unlike clearItems(true) and
     * dispose.
     */
    public final void clear()
    {
        super.clear();
        items2.removeAllElements();
    }

    public final void attach(final SortedRecordEnumerator owner)
    {
        if (this.owner == null && owner != null)
        {
            this.owner = owner;
            this.owner.addListener(this);
        }

    }

    /**
     * force reruns the query; otherwise it runs only while owner has no results. owner must be
     * bound, or this throws NullPointerException.
     */
    public final void refreshView(final BackgroundTask2 loader, final boolean force) throws Exception
    {
        if (force || owner.results == null)
            owner.executeOnce(loader);

        applyState(owner.results, owner.resultIndexes, loader);
        rebuild(true);
    }

    /**
     * The name FormScreen uses for notifyListeners: the views showing this list rebuild.
     */
    public final void commit(final BackgroundTask2 loader) throws Exception
    {
        notifyListeners(loader);
    }
}
