/*
 * Lists message containers for a ConversationManager in two layers: items3 holds every container,
 * and the inherited items2 holds only those that pass isVisible, from which the screen rows are
 * built. Each change to items3 or to the filter leads to rebuild, which refills items2 from items3
 * and redraws. Labels append counters taken from the owner's field lists or from the container's
 * own list model, and icons are chosen by container type. Several one-line methods only give other
 * names to the methods below.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MessageContainerList extends ListBase implements Focusable
{

    private ConversationManager owner2;
    public boolean filterEnabled = false;
    /**
     * Owns the containers: removeItem and dispose release them, while rebuild only detaches them
     * from items2.
     */
    public Vector items3 = new Vector();

    /**
     * Unlike ListBase.load, this neither queries an owner nor rebuilds; it only shows the current
     * rows.
     */
    public final void load(final BackgroundTask2 loader) throws Exception
    {
        showList(loader);
    }

    /**
     * The suffix depends on type. HISTORY appends extraFieldList's getItemCount2 and getItemCount
     * as "(a/b)", STATUS appends fieldList's getItemCount2, and a type outside the six tested in
     * the inner branch appends its list model's count. Within those six, a private container that
     * is not edited gets no suffix, and the rest show level over count; for example level 2 with
     * five items gives "name (2/5)".
     */
    public final String getLabel(final Object entry) throws Exception
    {
        final MessageContainer item = (MessageContainer) entry;
        final StringBuffer line = new StringBuffer(item.getDisplayText());
        if (item.type == MessageContainer.TYPE_HISTORY)
        {
            line.append(" (");
            line.append(owner2.extraFieldList.getItemCount2());
            line.append("/");
            line.append(owner2.extraFieldList.getItemCount());
            line.append(")");
        }
        else
        {
            if (item.type == MessageContainer.TYPE_STATUS)
            {
                line.append(" (");
                line.append(owner2.fieldList.getItemCount2());
                line.append(")");
            }
            else
            {
                if (item.type != MessageContainer.ROLE_NONE_CODE && item.type != MessageContainer.TYPE_ACTION && item.type != MessageContainer.TYPE_SYSTEM && item.type != MessageContainer.TYPE_PRIVATE && item.type != MessageContainer.TYPE_NORMAL && item.type != MessageContainer.TYPE_ERROR)
                {
                    line.append(" (");
                    line.append(item.listModel.getItemCount2());
                    line.append(")");
                }
                else
                {
                    if ((item.type == MessageContainer.TYPE_PRIVATE && item.edited) || item.type != MessageContainer.TYPE_PRIVATE)
                    {
                        line.append(" (");
                        line.append(item.listModel.level);
                        line.append("/");
                        line.append(item.listModel.getItemCount2());
                        line.append(")");
                    }
                }
            }
        }

        return line.toString();
    }

    /**
     * Each tested type maps to one cached image, and a type matching none of the tests keeps null
     * here. The final test below can then replace the chosen icon.
     */
    public final Image getIcon(final Object entry)
    {
        Image icon = null;
        final MessageContainer item = (MessageContainer) entry;

        if (item.type == MessageContainer.ROLE_NONE_CODE)
        {
            icon = ImageLoader.getCachedImage((short) 12283);
        }
        else
        {
            if (item.type == MessageContainer.ROLE_MODERATOR)
            {
                icon = ImageLoader.getCachedImage((short) 12282);
            }
            else
            {
                if (item.type == MessageContainer.ROLE_PARTICIPANT)
                {
                    icon = ImageLoader.getCachedImage((short) 12284);
                }
                else
                {
                    if (item.type == MessageContainer.TYPE_ACTION)
                    {
                        icon = ImageLoader.getCachedImage((short) 12360);
                    }
                    else
                    {
                        if (item.type == MessageContainer.TYPE_SYSTEM)
                        {
                            icon = ImageLoader.getCachedImage((short) 12362);
                        }
                        else
                        {
                            if (item.type == MessageContainer.TYPE_ERROR)
                            {
                                icon = ImageLoader.getCachedImage((short) 12361);
                            }
                            else
                            {
                                if (item.type == MessageContainer.TYPE_STATUS)
                                {
                                    icon = ImageLoader.getCachedImage((short) 12285);
                                }
                                else
                                {
                                    if (item.type == MessageContainer.TYPE_HISTORY)
                                    {
                                        icon = ImageLoader.getCachedImage((short) 12286);
                                    }
                                    else
                                    {
                                        if (item.type == MessageContainer.TYPE_PRIVATE)
                                        {
                                            if (item.edited)
                                            {
                                                icon = ImageLoader.getCachedImage((short) 12496);
                                            }
                                            else
                                            {
                                                icon = ImageLoader.getCachedImage((short) 12497);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Entries with unread history get the unread marker instead
        if ((item.type == MessageContainer.ROLE_NONE_CODE || item.type == MessageContainer.TYPE_ACTION || item.type == MessageContainer.TYPE_SYSTEM || item.type == MessageContainer.TYPE_PRIVATE || item.type == MessageContainer.TYPE_NORMAL || item.type == MessageContainer.TYPE_ERROR)
        && ((item.type == MessageContainer.TYPE_PRIVATE && item.edited) || item.type != MessageContainer.TYPE_PRIVATE) && item.listModel.level != 0)
        {
            // The condition matches exactly the containers that get the level/count suffix in
            // getLabel, taken only when that level is non-zero.
            icon = ImageLoader.getCachedImage((short) 12498);
        }

        return icon;
    }

    /**
     * Searches only the visible containers in items2, so a hidden one is not found; the first
     * match by id wins, and null means none matched.
     */
    public final Object findByName(final String id) throws Exception
    {
        MessageContainer entry = null;

        for (int i = 0; i < super.getItemCount2(); i++)
        {
            MessageContainer test;
            if ((test = (MessageContainer) super.getItem(i)).id.equals(id))
            {
                entry = test;
                break;
            }
        }

        return entry;
    }

    /**
     * Called by ListBase for objects in items2; it releases the container itself.
     */
    public final void disposeItem(final Object item)
    {
        ((MessageContainer) item).release();
    }

    /**
     * Fast path: when the container has a row, its text and icon are replaced in place, and with a
     * style present the page refreshes that one row. A container that has a row but is now hidden
     * is left unchanged. A null label keeps the old row text. A container without a row, or any
     * case where style is null, falls through to a full rebuild.
     */
    public final void updateItem(final MessageContainer item, final boolean setIcon) throws Exception
    {
        int index;

        if ((index = super.indexOf(item)) != -1)
        {
            if (!isVisible(item))
            {
                return;
            }

            String text;
            if ((text = getLabel(item)) != null)
            {
                super.setItem(index, text, getIcon(item));
            }

            if (style != null)
            {
                // Skips the page update when index is not below getCount2.
                if (index < getCount2())
                {
                    ((ListPage) style).updateItem(index, ListPage.ACTION_SET);
                }
                return;
            }
        }

        rebuild(setIcon);
    }

    public final void rebuild(final boolean showSelection) throws Exception
    {
        // false keeps the containers alive, since items3 still refers to them.
        super.clearItems(false);

        for (int i = 0; i < items3.size(); i++)
        {
            MessageContainer item = (MessageContainer) items3.elementAt(i);
            if ((isVisible(item)))
            {
                super.addItem(item, false, -1);
            }
        }

        super.rebuild(showSelection);
    }

    /**
     * Counts edited containers among the visible ones only.
     */
    private int countChecked()
    {
        int count = 0;
        MessageContainer item;

        for (int i = 0; i < super.getItemCount2(); i++)
        {
            item = (MessageContainer) super.getItem(i);
            if (item.edited)
            {
                count++;
            }
        }

        return count;
    }

    // The names ConversationManager uses for addItem, getItem2, getItemCount, getItemCount2, updateItem, rebuild and removeItem.
    public final void addEntry(final MessageContainer item, final boolean showSelection, final BackgroundTask2 loader) throws Exception
    {
        addItem(item, showSelection, loader);
    }

    public final MessageContainer get2(final int id) throws Exception
    {
        return getItem2(id);
    }

    /**
     * Counts all of items3, hidden containers included, whereas countActive counts only the
     * visible ones.
     */
    public final int size() throws Exception
    {
        return getItemCount();
    }

    public final int countActive()
    {
        return super.getItemCount2();
    }

    public final void update(final MessageContainer item, final boolean setIcon) throws Exception
    {
        updateItem(item, setIcon);
    }

    public final void refresh(final boolean showSelection) throws Exception
    {
        rebuild(showSelection);
    }

    public final void remove(final MessageContainer item) throws Exception
    {
        removeItem(item);
    }

    public MessageContainerList(final ConversationManager owner, final int id)
    {
        super(false, null);
        owner2 = owner;
    }

    /**
     * Without showSelection, the container is stored but the rows are not rebuilt, so it appears
     * only at the next rebuild.
     */
    public final void addItem(final MessageContainer item, final boolean showSelection, final BackgroundTask2 loader) throws Exception
    {
        items3.addElement(item);
        if (showSelection)
        {
            rebuild(false);
            showList(loader);
        }

    }

    /**
     * Returns 0 after dispose has set items3 to null.
     */
    public final int getItemCount() throws Exception
    {
        if (items3 != null)
        {
            return items3.size();
        }
        return 0;
    }

    public final MessageContainer getItem2(final int id) throws Exception
    {
        return (MessageContainer) items3.elementAt(id);
    }

    /**
     * A private container is first passed to owner2.syncField. Then its first occurrence is
     * removed, it is released and the rows are rebuilt, so the container must not be used after
     * this call.
     */
    public final void removeItem(final MessageContainer item) throws Exception
    {
        if (item.type == MessageContainer.TYPE_PRIVATE)
            owner2.syncField(false, item, null);

        items3.removeElement(item);
        item.release();
        rebuild(true);
    }

    /**
     * Rebuilds with selection, then shows the list again.
     */
    public final void setFilterEnabled(final boolean on) throws Exception
    {
        filterEnabled = on;
        rebuild(true);
        showList(null);
    }

    // With the filter on, private entries that are not own are hidden
    private boolean isVisible(final MessageContainer item)
    {
        boolean show = true;

        if (item.type == MessageContainer.TYPE_PRIVATE && filterEnabled && !item.edited)
        {
            show = false;
        }

        return show;
    }

    /**
     * Releases every container in items3, then lets ListBase dispose what remains in items2.
     */
    public final void dispose()
    {
        if (items3 != null)
        {
            for (int i = 0; i < items3.size(); i++)
            {
                ((MessageContainer) items3.elementAt(i)).release();
            }
        }

        items3 = null;
        owner2 = null;
        super.dispose();
    }

}
