package unnamed;

/**
 * Shared static switch that starts false.
 */
public final class Flags {

	/**
	 * Global flag, off by default.
	 */
	public static boolean enabled =
		false;
}
