/*
 * Builds the file screens and passes parameters to them. createItem returns a FileBrowserScreen
 * and createAction a SaveFileForm for any id, since each switch has only a default branch.
 * sendMessage loads the screen with the given id, hands it the parameters and optionally navigates
 * there.
 */
package unnamed;

public final class MenuFactory
{

    public static boolean enabled = true;

    /**
     * The screen loaded for screenId must be a FileBrowserScreen or the cast fails. Navigation
     * runs only after the parameters are set.
     */
    public final void sendMessage(final int mode, final short kind, final short screenId,
            final short parentId, final short targetId, final String text,
            final String name, final String path, final String filter,
            final String data, final boolean navigate, final RecordCodec codec)
    {
        ((FileBrowserScreen) Navigator.loadScreen(screenId)).setParams(mode, kind, screenId,
                parentId, targetId, text, name, path, filter, data, codec);

        if (navigate)
        {
            MainMidlet.getInstance().registry.navigateTo(targetId, screenId);
        }

    }

    public final Page createAction(final short id)
    {
        Page page = null;

        switch (id)
        {
            default:
                page = new SaveFileForm(id);
            break;
        }

        return page;
    }

    public final Page createItem(final short id)
    {
        Page page = null;

        switch (id)
        {
            default:
                page = new FileBrowserScreen(id);
            break;
        }

        return page;
    }
    
    /** The names AppScreens uses: 0x224 is the file browser, 0x225 the save form. */
    public final Page createPage(final short id)
    {
        return createItem(id);
    }

    public final Page getPage(final short id)
    {
        return createAction(id);
    }

    /**
     * Only registers the IconStrings resources with the store; it shows nothing itself.
     */
    public final void showStartupScreen()
    {
        App.store.addResources(new IconStrings());
    }

}
