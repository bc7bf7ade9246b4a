package unnamed;

/**
 * Holds one public string that callers read and replace directly.
 */
public final class StringHolder
{
    public String value;
    
    static {
        new StringHolder();
    }
    
    public StringHolder(final String value, final String value2) {
        this.value = value;
    }
    
    public StringHolder() {
    }
}
