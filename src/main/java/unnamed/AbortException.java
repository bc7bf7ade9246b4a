package unnamed;

public final class AbortException extends Exception {
    public AbortException() {
        super(Environment.resources.getString((short) 10));
    }
}
