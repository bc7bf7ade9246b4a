package unnamed;

import java.io.IOException;

/**
 * Holds one wrapper per schema entry, in schema order, sharing the session's reader and writer.
 */
public final class ItemGroup extends StorageSession
{
  public FieldSpec[] items;
  public ItemWrapper[] wrappers;
  /**
   * Starts at 0, so setWritable applies only the first wrapper until resetLastIndex runs.
   */
  public int lastIndex;
  
  public ItemGroup(FieldSpec[] schema, int bufferSize)
  {
    super(bufferSize);
    items = schema;
    wrappers = new ItemWrapper[items.length];
    for (int i = 0; i < items.length; i++) {
      wrappers[i] = new ItemWrapper(items[i]);
    }
  }
  
  public final void resetLastIndex()
  {
    lastIndex = (lastIndex = items.length - 1);
  }
  
  public final void openStore()
    throws IOException
  {
    for (int i = 0; i < wrappers.length; i++) {
      wrappers[i].write(writer);
    }
  }
  
  public final void setWritable(boolean writing)
    throws IOException
  {
    // The bound is inclusive: wrappers 0 to lastIndex are applied.
    for (int i = 0; i <= lastIndex; i++) {
      wrappers[i].apply(reader, writing);
    }
  }
  
  public final void writeItem(int index, boolean writing)
    throws IOException
  {
    wrappers[index].apply(reader, writing);
  }
  
  public final String toString()
  {
    String result = "";
    // Each text is followed by ';', so two items give "a;b;".
    for (int i = 0; i < items.length; i++)
    {
      String current = wrappers[i].getText();
      String str = result + current;
      result = str + ";";
    }
    return result;
  }
  
  public final void clearStates()
  {
    for (int i = 0; i < wrappers.length; i++) {
      wrappers[i].clearState();
    }
  }
  
  public final void closeAll()
  {
    for (int i = 0; i < wrappers.length; i++) {
      wrappers[i].close();
    }
    // wrappers is null after this, so the group must not be used again.
    wrappers = null;
    super.closeAll();
  }
}
