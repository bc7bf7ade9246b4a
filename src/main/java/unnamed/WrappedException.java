/*
 * Carries only the wrapped exception's message, not the exception itself as its cause.
 */
package unnamed;

public final class WrappedException extends Exception {
	public WrappedException(Exception e) {
		super(e.getMessage());
	}
}
