package unnamed;

/**
 * A list model that a SortedRecordEnumerator loads: ListBase and its kin register under this
 * name.
 */
public interface Focusable extends Loader {
}
