package unnamed;

/**
 * A list model that a SortedRecordEnumerator loads: ListModel2 and its kin register under this
 * name.
 */
public interface Focusable extends Loader {
}
