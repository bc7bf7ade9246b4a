/*
 * Supplies a fixed array of message strings to the Table base, each followed by its position in a
 * comment, so inserting or reordering entries shifts the position of every later string.
 */
package unnamed;

public final class StringTable extends Table {

    public final Object[] loadItems() {
        return new Object[]{
                    "Invalid sort mode: ", // 0
                    "String resource not found:", // 1
                    "Null domain", // 2
                    "Out of range value:", // 3
                    "Resource class not found:", // 4
                    "No comment", // 5
                    "Invalid date format", // 6
                    "Invalid date", // 7
                    ":Startup", // 8
                    ":Shutdown", // 9
                    "Operation as been canceled", // 10
                };
    }
}
