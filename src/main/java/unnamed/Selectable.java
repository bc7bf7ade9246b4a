package unnamed;

/**
 * Item holding a set of flags.
 */
public interface Selectable {
	void reset();
	/**
	 * The array length is left to each implementation.
	 */
	boolean[] getFlags();
}
