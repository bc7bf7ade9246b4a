package unnamed;

public abstract class ResourceTable
{
  public String path;

  public short baseId;

  public Object[] items;

  /**
   * Other names the tables use for path, set with it before the items are built. pathPrefix is
   * the path of the table built last.
   */
  public String basePath, imageRoot;

  public static String pathPrefix;

  public abstract Object[] createItems();

  /**
   * reload runs here, before any subclass field initialisers.
   */
  public ResourceTable(short baseId, String path)
  {
    this.baseId = baseId;
    this.path = path;
    this.basePath = path;
    this.imageRoot = path;
    ResourceTable.pathPrefix = path;
    reload();
  }

  public final void reload()
  {
    clearItems();
    this.items = createItems();
  }

  public final Object getItem(short id)
  {
    // Index is id - baseId: baseId 9000 and id 9003 read items[3]. Ids outside the table give
    // null.
    if ((id < this.baseId) || (id >= this.baseId + this.items.length))
    {
      return null;
    }

    return this.items[(id - this.baseId)];
  }

  public final void setItem(short id, Object item)
  {
    this.items[(id - this.baseId)] = item;
  }

  public final void clearItems()
  {
    this.items = null;
  }
}
