package unnamed;

/**
 * Contract only, with no behaviour here; listeners are added and removed by LongRange.
 */
public interface StateHolder {
    public void putBoolean(String key, int first, int second);

    public int getCount();

    public void addListener(LongRange range);

    public void removeListener(LongRange range);

    public void refresh();

    public void setSynced(String key, boolean flag);

    public void setTitleKey(short key);

    public void setBusy(boolean flag);

    public void openScreen(Navigator controller,
            String screenState, short sub, short state, Object params,
            short kind, boolean refresh, boolean updateHistory);

    public short getKind();

}
