package unnamed;

public final class ChatController {

    public static boolean enabled = true;

    public ChatController() {
    }


    /**
     * Hands a new MediaStrings instance to the store.
     */
    public final void sendPing() {
        App.store.add(new MediaStrings());
    }


    /**
     * Creates the page for the given id.
     */
    public final Page newRecord(short nextState) {
        return new MediaCapturePage(nextState);
    }


    /** The name AppScreens uses for newRecord. */
    public final Page createPage(short nextState) {
        return newRecord(nextState);
    }


    /**
     * Reloads the page of a screen, fills it with the given values and navigates to it.
     */
    public final void updateRecord(int entryType, short screenId, short action, ScheduleEntry data,
                            String label, int idx1, short sizeHint1, short sizeHint2,
                            short sizeHint3, short sizeHint4, UiEventListener formId,
                            String value3) {
        MediaCapturePage page;
        // Clearing the cached entry first is what makes this a reload: the page filled below is
        // the one loadScreen returns after the clear.
        MainMidlet.getInstance().cache.putScreen(screenId, null);
        // Throws ClassCastException if the screen at screenId is not a MediaCapturePage.
        page = (MediaCapturePage) Navigator.loadScreen(screenId);
        page.onEventWithValue(action, idx1);
        page.onEventWithData(action, data);
        page.label = label;
        page.setSizeHints(sizeHint1, sizeHint2, sizeHint3, sizeHint4);
        page.recordId = entryType;
        page.listener = formId;
        // Navigation comes last, so the page is shown only after all of its fields are set.
        MainMidlet.getInstance().registry.navigateTo(action, screenId);
    }
}
