/*
 * Contract for adding texts with values at an index, counting them, adding and removing LongRange
 * listeners, storing named booleans, setting a title key and busy state, and opening screens.
 */
package unnamed;

public interface StateHolder {
    public void addItem(String text, int value, int index);

    public int getCount();

    public void addListener(LongRange range);

    public void removeListener(LongRange range);

    public void refresh();

    public void putBoolean(String message, boolean flag);

    public void setTitleKey(short key);

    public void setBusy(boolean flag);

    public void openScreen(BackgroundTask2 controller,
            String screenState, short sub, short state, Object params,
            short kind, boolean refresh, boolean updateHistory);

    public short getKind();

}
