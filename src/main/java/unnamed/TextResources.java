/*
 * createItems returns eleven fixed English strings in a fixed order: error-message prefixes,
 * startup and shutdown markers, and a cancellation notice.
 */
package unnamed;

public final class TextResources extends MessageTable
{
  public final Object[] createItems()
  {
    return new Object[] { "Invalid sort mode: ", "String resource not found:", "Null domain", "Out of range value:",
        "Resource class not found:", "No comment", "Invalid date format", "Invalid date", ":Startup",
        ":Shutdown", "Operation as been canceled" };
  }
}
